/*
 * Shows the master component inline and the detail editor inside a dialog. On each resize or
 * explicit update it decides whether the dialog is closed, opened after maximize, or opened after
 * restore. The decision reads the current bean through the provider passed to the constructor.
 * setDetailsComponent should run before the dialog is first opened, so that the dialog has editor
 * content and footer buttons.
 */
package be.tallenex.vaadincommon.ui.components.masterdetail.dialog;

import be.tallenex.vaadincommon.data.HasUuid;
import be.tallenex.vaadincommon.ui.components.CommonDialog;
import be.tallenex.vaadincommon.ui.components.EditorView;
import be.tallenex.vaadincommon.ui.components.masterdetail.DetailBeanProvider;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

@CssImport("/generated/jar-resources/styles/masterdetail-view.css")
public class MasterDetailWithDetailsInDialogLayout<T extends HasUuid> extends VerticalLayout {

    private DetailBeanProvider<T> detailBeanProvider;

    private CommonDialog dialog;
    private EditorView<T> detailsComponent;

    public MasterDetailWithDetailsInDialogLayout(final DetailBeanProvider<T> detailBeanProvider) {
        this.detailBeanProvider = detailBeanProvider;
        this.setSizeFull();
        this.setSpacing(false);
        this.setPadding(false);
        this.addClassName("masterdetail-view");

        // The dialog is created once and reused for every bean; 600 is its starting content width
        // until setDialogContentWidth changes it.
        this.dialog = new CommonDialog("Details");
        this.dialog.setContentWidth(600);
    }

    public void setDialogContentWidth(final int width) {
        this.dialog.setContentWidth(width);
    }

    public void onResize(boolean smallDevice) {
        updateMasterAndDetailVisibility(smallDevice);
    }

    public void showMaster() {
        dialog.close();
    }

    public void showDetail() {
        dialog.maximize();
        dialog.open();
    }

    public void showMasterAndDetail() {
        dialog.restore();
        dialog.open();
    }

    /**
     * With a bean on a small device, the dialog opens maximized. With a bean on a larger screen,
     * it opens restored. With no bean, it closes and leaves only the master.
     */
    public void updateMasterAndDetailVisibility(boolean smallDevice) {
        if (detailBeanProvider.getBean() != null) {
            if (smallDevice) {
                showDetail();
            } else {
                showMasterAndDetail();
            }
        } else {
            showMaster();
        }
    }

    /**
     * Clears the earlier children first, so a second call replaces the master instead of stacking
     * another component under it.
     */
    public void setMasterComponent(final Component masterComponent) {
        this.removeAll();
        this.add(masterComponent);
    }

    public void setDetailsComponent(final EditorView<T> detailsComponent) {
        this.detailsComponent = detailsComponent;
        // The editor form becomes the dialog body and its buttons become the dialog footer.
        this.dialog.setContent(detailsComponent.getEditorComponent());
        this.dialog.setFooter(detailsComponent.getButtonsComponent());
    }
}
