package be.tallenex.vaadincommon.core.ui.components.masterdetail.dialog;

import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.data.HasUuid;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailBeanProvider;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Master-detail layout that renders the details editor inside a {@link CommonDialog}.
 *
 * <p>When {@link #updateMasterAndDetailVisibility(boolean)} decides the layout should display a
 * detail on a small device, the dialog is opened in maximized mode and the navbar is hidden.
 */
@StyleSheet("context://styles/masterdetail-view.css")
public class MasterDetailWithDetailsInDialogLayout<T extends HasUuid> extends VerticalLayout {

    private DetailBeanProvider<T> detailBeanProvider;
    private CommonDialog dialog;

    private EditorView<T> detailsComponent;

    public MasterDetailWithDetailsInDialogLayout(MasterDetailWithDetailsConfiguration configuration,
                                                 DetailBeanProvider<T> detailBeanProvider) {
        this.detailBeanProvider = detailBeanProvider;
        setSizeFull();
        setSpacing(false);
        setPadding(false);
        addClassName("masterdetail-view");
        dialog = new CommonDialog("Details");
        dialog.setContentWidth(configuration.getDetailsDialogWidth());
        dialog.addDialogCloseActionListener(new ComponentEventListener<Dialog.DialogCloseActionEvent>() {
            @Override
            public void onComponentEvent(Dialog.DialogCloseActionEvent dialogCloseActionEvent) {
                // Registering a close-action listener stops Vaadin from closing the dialog itself
                // on Escape or an outside click, so closing is left to whatever onCancel does.
                // This needs setDetailsComponent to have been called before the user can close the
                // dialog.
                detailsComponent.onCancel();
            }
        });
        // The navbar may have been hidden for a small-device detail view, so leaving the view
        // restores it. Without this, the navbar would stay hidden on the next view.
        // A closing UI (session end) has no UI scope left, and no navbar to restore.
        addDetachListener(e -> { if (!e.getUI().isClosing()) UIContext.uiContext().showNavbar(); });
    }

    /**
     * Override the detail dialog's content width.
     *
     * @param width desired width
     */
    public void setDialogContentWidth(int width) {
        dialog.setContentWidth(width);
    }

    public void onResize(boolean smallDevice) {
        updateMasterAndDetailVisibility(smallDevice);
    }

    public void showMaster() {
        dialog.close();
    }

    public void showDetail() {
        // Maximize before opening, so the dialog appears full-screen from the first render instead
        // of resizing after it is shown.
        dialog.maximize();
        dialog.open();
    }

    public void showMasterAndDetail() {
        dialog.restore();
        dialog.open();
    }

    /**
     * Opens or closes the detail dialog according to the current selection. When a detail is
     * displayed on a small device the dialog is maximized and the navbar is hidden; on larger
     * devices the dialog is restored and the navbar shown. When only the master is displayed,
     * any open dialog is closed.
     *
     * @param smallDevice whether the current viewport is considered a small device
     */
    public void updateMasterAndDetailVisibility(boolean smallDevice) {
        // A null bean means nothing is selected, so only the master stays visible and the dialog
        // closes.
        if (detailBeanProvider.getBean() != null) {
            if (smallDevice) {
                showDetail();
                UIContext.uiContext().hideNavbar();
            } else {
                showMasterAndDetail();
                UIContext.uiContext().showNavbar();
            }
        } else {
            showMaster();
            UIContext.uiContext().showNavbar();
        }
    }

    public void setMasterComponent(Component masterComponent) {
        // The dialog is never added to this layout, so removeAll replaces only the previous master
        // component.
        removeAll();
        this.add(masterComponent);
    }

    public void setDetailsComponent(EditorView<T> detailsComponent) {
        this.detailsComponent = detailsComponent;
        // The editor and its buttons live in the dialog, not in this layout; the close listener
        // later calls this same detailsComponent.
        dialog.setContent(detailsComponent.getEditorComponent());
        dialog.setFooter(detailsComponent.getButtonsComponent());
    }
}
