/*
 * Builds a master-detail view whose editor opens in a dialog above the master content. The
 * constructor lets the parent class set up shared state first. It then builds the master and
 * editor parts through the inherited factory methods, hands them to the dialog layout, and adds
 * that layout to the parent component. After that, both resize events and each new editor model
 * re-run the layout's visibility decision, so loading a bean opens the dialog and clearing it
 * closes the dialog.
 */
package be.tallenex.vaadincommon.ui.components.masterdetail.dialog;

import be.tallenex.vaadincommon.data.HasUuid;
import be.tallenex.vaadincommon.ui.components.EditorView;
import be.tallenex.vaadincommon.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.ui.components.masterdetail.AbstractMasterDetailView;
import be.tallenex.vaadincommon.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;

import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasComponents;

public class MasterDetailWithDetailsInDialogView<T extends HasUuid, V extends EditorView<T> > extends AbstractMasterDetailView<T, V> {

    /**
     * The lambda looks up the editor view only when getBean is invoked, so the layout sees
     * whatever bean the editor holds at decision time, not one captured here.
     */
    private MasterDetailWithDetailsInDialogLayout<T> layout = new MasterDetailWithDetailsInDialogLayout<T>(() -> getEditorView().getBean());

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailWithDetailsInDialogView(final String viewRouteTemplate,
                                                                                                          final C parentComponent,
                                                                                                          final Class<T> typeClass,
                                                                                                          final GridAndEditorView<T, V> gridAndEditorView) {
        // Delegates with a freshly built default configuration.
        this(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration());
    }

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailWithDetailsInDialogView(final String viewRouteTemplate,
        final C parentComponent,
        final Class<T> typeClass,
        final GridAndEditorView<T, V> gridAndEditorView,
        final MasterDetailWithDetailsConfiguration configuration) {

        super(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, configuration);

        layout.setSizeFull();
        // The primary layout becomes the only child of the dialog layout; the editor goes into the
        // dialog instead.
        layout.setMasterComponent(createPrimaryLayout());

        layout.setDetailsComponent(createEditorLayout());

        parentComponent.add(layout);
    }

    @Override
    public void onResize(boolean smallDevice) {
        // The parent's resize handling runs first, then the dialog is reopened, resized or closed
        // for the new device size.
        super.onResize(smallDevice);
        this.layout.onResize(smallDevice);
    }

    @Override
    public void setEditorModel(DetailModel<T> model) {
        // The model is stored before the visibility check so the check reads the new bean. A model
        // carrying a bean opens the dialog; a model without one closes it.
        super.setEditorModel(model);
        this.layout.updateMasterAndDetailVisibility(isSmallDevice());
    }

    public void setDialogContentWidth(final int width) {
        this.layout.setDialogContentWidth(width);
    }
}
