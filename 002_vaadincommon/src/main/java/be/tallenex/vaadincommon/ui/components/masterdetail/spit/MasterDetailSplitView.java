/*
 * Builds a master-detail view that shows the master and the editor side by side in a split layout.
 * The constructor lets the parent class initialise first, then puts the primary layout on the left
 * and a wrapped editor on the right, and finally adds the split layout to the parent component.
 * Resize events and new editor models both re-run the splitter decision, so the editor side
 * appears only while a bean is loaded.
 */
package be.tallenex.vaadincommon.ui.components.masterdetail.spit;

import be.tallenex.vaadincommon.data.HasUuid;
import be.tallenex.vaadincommon.ui.components.EditorView;
import be.tallenex.vaadincommon.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.ui.components.editor.EditorLayout;
import be.tallenex.vaadincommon.ui.components.masterdetail.AbstractMasterDetailView;
import be.tallenex.vaadincommon.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;

import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasComponents;

public class MasterDetailSplitView<T extends HasUuid, V extends EditorView<T> > extends AbstractMasterDetailView<T, V> {

    /**
     * The lambda reads the editor's bean only when the split layout asks for it, so each decision
     * uses the current bean.
     */
    private MasterDetailSplitLayout<T> splitLayout = new MasterDetailSplitLayout<T>(() -> getEditorView().getBean());

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailSplitView(final String viewRouteTemplate,
                                                                                             final C parentComponent,
                                                                                             final Class<T> typeClass,
                                                                                             final GridAndEditorView<T, V> gridAndEditorView) {
        // Delegates with a freshly built default configuration.
        this(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration());
    }

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailSplitView(final String viewRouteTemplate,
                                                                                             final C parentComponent,
                                                                                             final Class<T> typeClass,
                                                                                             final GridAndEditorView<T, V> gridAndEditorView,
                                                                                             final MasterDetailWithDetailsConfiguration masterDetailWithDetailsConfiguration) {

        super(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, masterDetailWithDetailsConfiguration);

        splitLayout.setSizeFull();

        // The master must go to the primary side, because the splitter percentages in the split
        // layout measure that side.
        splitLayout.addToPrimary(createPrimaryLayout());

        EditorView<T> editorView = createEditorLayout();
        // The editor form and its buttons are placed in an EditorLayout as content and footer, and
        // the wrapper's component fills the secondary side.
        final EditorLayout editorLayout = new EditorLayout();
        editorLayout.setContentComponent(editorView.getEditorComponent());
        editorLayout.setFooterComponent(editorView.getButtonsComponent());
        splitLayout.addToSecondary(editorLayout.asComponent());

        // Added only after both sides are filled, so the parent receives a complete layout.
        parentComponent.add(splitLayout);
    }

    @Override
    public void onResize(final boolean smallDevice) {
        // The parent's resize handling runs first, then the splitter is moved for the new device
        // size.
        super.onResize(smallDevice);
        this.splitLayout.onResize(smallDevice);
    }

    @Override
    public void setEditorModel(final DetailModel<T> model) {
        // The model is stored first so the splitter check sees the new bean. A bean opens the
        // detail side, and no bean collapses the view to the master.
        super.setEditorModel(model);
        this.splitLayout.updateSplitter(isSmallDevice());
    }
}
