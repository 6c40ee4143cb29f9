/*
 * Base for layouts that are paired with an editor view and that route navigation events through
 * it. On enter, it reads the detail object uuid from the route and passes it, or null, to the
 * subclass hook onBeforeEnter. On leave, it checks the editor for unsaved changes. If the editor
 * is dirty, navigation is postponed and a confirm dialog lists the labels of the changed fields.
 * Leaving clears the editor and continues, while cancelling stops the navigation and calls
 * restorePreviousSelection. If the editor is clean, it is cleared and navigation goes on.
 */
package be.tallenex.vaadincommon.core.views.crud;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.util.BeforeEventUtil;

import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public abstract class LayoutWithDetail<D extends EditorView, M> extends AbstractLayout<M> {

    private final D editorView;

    public LayoutWithDetail(D editorView) {
        this.editorView = editorView;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // The parent's handling runs first, then the subclass hook.
        super.beforeEnter(event);
        Optional<String> detailObjectUuid = BeforeEventUtil.getDetailObjectUuid(event);
        onBeforeEnter(detailObjectUuid.orElse(null), event);
    }

    /**
     * detailObjectUuid is null when the route carries no detail segment.
     */
    protected abstract void onBeforeEnter(String detailObjectUuid, BeforeEnterEvent event);

    /**
     * Called only after the user cancels leaving, so that the master view can point back at the
     * object still being edited.
     */
    protected void restorePreviousSelection() {
        // Do nothing, except for MasterDetailLayout
    }


    @Override
    public void beforeLeave(BeforeLeaveEvent event) {
        if (editorView.isDirty()) {
            // Postponing holds the navigation until action.proceed or action.cancel is called from
            // a dialog button; without it the route would change before the user answers.
            BeforeLeaveEvent.ContinueNavigationAction action = event.postpone();

            StringBuilder fields = new StringBuilder();
            // Duplicate labels are listed once, so two dirty fields both labelled "Name" give a
            // single list item. Components that are not HasLabel, or that have a null label, are
            // skipped.
            Set<String> seenLabels = new HashSet<>();

            for (Object c : editorView.getDirtyComponentList()) {
                if (c instanceof HasLabel hasLabel) {
                    String label = hasLabel.getLabel();
                    if (label != null && seenLabels.add(label)) {
                        fields.append("<li>" + label + "</li>");
                    }
                }
            }

            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setHeader(Translations.translate("dialog.unsaved-changes.title"));

            // If no dirty component had a label, a plain text message is shown instead of an empty
            // list.
            if (!fields.isEmpty()) {
                dialog.setText(new Html("<div>" + Translations.translate("dialog.unsaved-field-changes.text") + "<ul>" + fields + "</ul></div>"));
            } else {
                dialog.setText(Translations.translate("dialog.unsaved-changes.text"));
            }

            // The editor is cleared before the navigation continues.
            dialog.setConfirmButton(Translations.translate("dialog.unsaved-changes.button.leave"), event2 -> {
                editorView.clear();
                proceedNavigationAction((ConfirmDialog) event2.getSource(), action);
            });
            // The navigation is cancelled first, then the previous selection is restored.
            dialog.setCancelButton(Translations.translate("dialog.unsaved-changes.button.cancel"), event2 -> {
                cancelNavigationAction((ConfirmDialog) event2.getSource(), action);
                restorePreviousSelection();
            });
            dialog.open();
        } else {
            // Navigation was not postponed here, so it continues after the editor is cleared.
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
