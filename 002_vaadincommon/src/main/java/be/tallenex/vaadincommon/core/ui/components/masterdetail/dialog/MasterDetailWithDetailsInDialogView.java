/*
 * Couples the inherited master-detail view with a layout that shows the detail editor in a dialog
 * instead of beside the master. The constructor builds that layout, gives it the primary layout as
 * master and the editor layout as dialog content, and adds it to the parent component. Resize
 * events and editor model changes are forwarded to the layout after the superclass has handled
 * them. The layout then opens, maximizes, restores or closes the dialog depending on whether the
 * editor currently holds a bean.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.dialog;

import be.tallenex.vaadincommon.core.data.HasUuid;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.AbstractMasterDetailView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.views.ViewRoute;

import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasComponents;

/**
 * Master-detail view whose detail editor is displayed inside a dialog.
 *
 * @param <O> master class
 * @param <T> detail class
 * @param <V> detail view class
 */
public class MasterDetailWithDetailsInDialogView<O extends HasUuid, T extends HasUuid, V extends EditorView<T>> extends AbstractMasterDetailView<O, T, V> {

    private MasterDetailWithDetailsInDialogLayout<T> layout;

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailWithDetailsInDialogView(ViewRoute viewRouteTemplate, C parentComponent,
                                                                  Class<O> typeClass, GridAndEditorView<O, T, V> gridAndEditorView) {
        this(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration());
    }

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailWithDetailsInDialogView(ViewRoute viewRouteTemplate, C parentComponent,
                                                                  Class<O> typeClass, GridAndEditorView<O, T, V> gridAndEditorView, MasterDetailWithDetailsConfiguration configuration) {
        super(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, configuration);
        // The provider is a lambda, so the layout reads the editor's bean each time it decides
        // visibility rather than a value captured here; a null bean means only the master is
        // shown.
        layout = new MasterDetailWithDetailsInDialogLayout<>(configuration, () -> getEditorView().getBean());
        layout.setSizeFull();
        layout.setMasterComponent(createPrimaryLayout());
        // The layout puts the editor component in the dialog body and the buttons component in its
        // footer, and keeps the editor so closing the dialog can call its cancel.
        layout.setDetailsComponent(createEditorLayout());
        parentComponent.add(layout);
    }

    @Override
    public void onResize(boolean smallDevice) {
        super.onResize(smallDevice);
        layout.onResize(smallDevice);
    }

    @Override
    public void setEditorModel(DetailModel<T> model) {
        super.setEditorModel(model);
        // Runs after the superclass has applied the model, so the bean provider is read
        // afterwards; for example, a bean present on a small device opens the dialog maximized and
        // hides the navbar.
        layout.updateMasterAndDetailVisibility(isSmallDevice());
    }

    /**
     * Override the detail dialog's content width.
     *
     * @param width desired dialog content width
     */
    public void setDialogContentWidth(int width) {
        layout.setDialogContentWidth(width);
    }
}
