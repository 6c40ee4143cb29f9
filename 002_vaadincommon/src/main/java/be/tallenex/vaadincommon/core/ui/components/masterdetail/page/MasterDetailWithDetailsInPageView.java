package be.tallenex.vaadincommon.core.ui.components.masterdetail.page;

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
 * Uses a {@link MasterDetailWithDetailsInPageLayout} to create a master-detail view where the detail is shown in the same page as the overview.
 * <p> Either the master or the detail is shown. On small devices the navbar is hidden while the detail is shown.
 *
 * @param <O> overview class
 * @param <T> editor class
 * @param <V> editor view class
 */
public class MasterDetailWithDetailsInPageView<O extends HasUuid, T extends HasUuid, V extends EditorView<T>> extends AbstractMasterDetailView<O, T, V> {
    private MasterDetailWithDetailsInPageLayout<T> layout;

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailWithDetailsInPageView(ViewRoute viewRouteTemplate, C parentComponent, Class<O> typeClass, GridAndEditorView<O, T, V> gridAndEditorView, MasterDetailWithDetailsConfiguration configuration) {
        super(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, configuration);

        // The provider reads the editor's bean at call time, not construction time, so each
        // visibility update sees the current bean.
        layout = new MasterDetailWithDetailsInPageLayout<>(configuration, () -> getEditorView().getBean());
        layout.setSizeFull();

        // Master
        layout.setMasterComponent(createPrimaryLayout());

        EditorView<T> editorView = createEditorLayout();
        layout.setDetailsComponent(editorView);

        parentComponent.add(layout);
    }

    @Override
    public void onResize(boolean smallDevice) {
        super.onResize(smallDevice);
        // The layout is updated after super.onResize, so it acts on the resize after the base view
        // has handled it.
        layout.onResize(smallDevice);
    }

    @Override
    public void setEditorModel(DetailModel<T> model) {
        super.setEditorModel(model);
        // Re-evaluates master or detail after super.setEditorModel, so the check reads the bean as
        // that call leaves it.
        layout.updateMasterAndDetailVisibility(isSmallDevice());
    }
}
