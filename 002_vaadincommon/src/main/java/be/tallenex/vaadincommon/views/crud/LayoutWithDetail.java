/*
 * Layout paired with an EditorView that reads an optional detail object id from the route on entry
 * and guards leaving while the editor holds unsaved changes. On leave, a dirty editor postpones
 * navigation behind a translated confirm dialog: its leave button clears the editor and proceeds,
 * its cancel button keeps the user on the page. A clean editor is just cleared.
 */
package be.tallenex.vaadincommon.views.crud;

import be.tallenex.vaadincommon.i18n.CommonTranslations;
import be.tallenex.vaadincommon.ui.components.EditorView;
import be.tallenex.vaadincommon.util.BeforeEventUtil;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;

import java.util.Optional;

public abstract class LayoutWithDetail<D extends EditorView, M> extends AbstractLayout<M> {

    private final CommonTranslations translations = CommonTranslations.createCommonTranslations();
    private final D editorView;

    public LayoutWithDetail(D editorView) {
        this.editorView = editorView;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        Optional<String> detailObjectUuid = BeforeEventUtil.getDetailObjectUuid(event);
        // A missing id is passed on as null, so every onBeforeEnter implementation must handle
        // null.
        onBeforeEnter(detailObjectUuid.orElse(null), event);
    }

    protected abstract void onBeforeEnter(String detailObjectUuid, BeforeEnterEvent event);

    @Override
    public void beforeLeave(BeforeLeaveEvent event) {
        if (editorView.isDirty()) {
            // Postponing has to happen within this event; the returned action is the only handle
            // for resuming or abandoning the navigation later from the dialog listeners.
            BeforeLeaveEvent.ContinueNavigationAction action = event.postpone();
            ConfirmDialog dialog =
                    new ConfirmDialog(translations.get("dialog.unsaved-changes.title"),
                            translations.get("dialog.unsaved-changes.text"),
                            translations.get("dialog.unsaved-changes.button.leave"),
                            (ComponentEventListener<ConfirmDialog.ConfirmEvent>) e -> {
                                // The editor is cleared before proceeding, as on the clean path
                                // below, so changes are discarded whichever way the user leaves.
                                editorView.clear();
                                proceedNavigationAction(e.getSource(), action);
                            },
                            translations.get("dialog.unsaved-changes.button.cancel"),
                            (ComponentEventListener<ConfirmDialog.CancelEvent>) e -> cancelNavigationAction(e.getSource(),
                                    action)
                    );
            dialog.open();
        } else {
            editorView.clear();
        }
    }

    private void proceedNavigationAction(ConfirmDialog dialog, BeforeLeaveEvent.ContinueNavigationAction action) {
        dialog.close();
        action.proceed();
    }

    private void cancelNavigationAction(ConfirmDialog dialog, BeforeLeaveEvent.ContinueNavigationAction action) {
        dialog.close();
        action.cancel();
    }

    public D getEditorView() {
        return editorView;
    }
}
