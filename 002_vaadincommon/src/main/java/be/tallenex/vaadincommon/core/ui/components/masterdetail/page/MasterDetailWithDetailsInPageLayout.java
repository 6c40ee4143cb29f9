/*
 * Lays out a master component and an editor-based detail in one full-size horizontal row, but
 * shows only one of them at a time. The bean from the DetailBeanProvider decides which one: a
 * non-null bean shows the detail, null shows the master. The navbar is hidden only while the
 * detail is shown on a small device. setMasterComponent and setDetailsComponent fill the two
 * wrapper fields, and the show methods skip a wrapper that is still null, so they can run before
 * both parts are added. The navbar is shown again when the layout detaches from a UI that is not
 * closing.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.page;

import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.data.HasUuid;
import be.tallenex.vaadincommon.core.responsive.ResponsiveLayout;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.editor.EditorLayout;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailBeanProvider;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;
import java.util.Optional;

@StyleSheet("context://styles/masterdetail-view.css")
public class MasterDetailWithDetailsInPageLayout<T extends HasUuid> extends HorizontalLayout {
    /**
     * Read on every visibility update; whether the bean is null is the only thing that decides
     * which side is shown.
     */
    private final DetailBeanProvider<T> detailBeanProvider;
    private Component masterWrapper;
    private Component detailWrapper;

    public MasterDetailWithDetailsInPageLayout(MasterDetailWithDetailsConfiguration configuration, DetailBeanProvider<T> detailBeanProvider) {
        this.detailBeanProvider = detailBeanProvider;

        setSizeFull();
        setSpacing(false);
        setPadding(false);
        addClassName("masterdetail-view");

        // Restores the navbar on detach, since a small device showing the detail has it hidden.
        // A closing UI (session end) has no UI scope left, and no navbar to restore.
        addDetachListener(detachEvent -> {
            if (!detachEvent.getUI().isClosing()) UIContext.uiContext().showNavbar(); });
    }

    public void onResize(boolean smallDevice) {
        updateMasterAndDetailVisibility(smallDevice);
    }

    /**
     * Hides the detail and gives the master flex grow 1, so it can widen past its fixed width into
     * the space the hidden detail leaves.
     */
    public void showMaster() {
        if (masterWrapper != null) {
            masterWrapper.setVisible(true);
        }
        if (detailWrapper != null) {
            detailWrapper.setVisible(false);
        }

        if (masterWrapper != null) {
            setFlexGrow(1, masterWrapper);
        }
    }

    /**
     * Mirror of showMaster: hides the master and lets the detail grow to fill the row.
     */
    public void showDetail() {
        if (masterWrapper != null) {
            masterWrapper.setVisible(false);
        }
        if (detailWrapper != null) {
            detailWrapper.setVisible(true);
        }

        if (detailWrapper != null) {
            setFlexGrow(1, detailWrapper);
        }
    }

    /**
     * For example, a selected bean on a small device shows the detail and hides the navbar, the
     * same bean on a wide device shows the detail with the navbar, and a null bean shows the
     * master with the navbar on any device.
     */
    public void updateMasterAndDetailVisibility(boolean smallDevice) {
        if (detailBeanProvider.getBean() != null) {
            showDetail();

            if (smallDevice) {
                UIContext.uiContext()
                    .hideNavbar();
            } else {
                UIContext.uiContext()
                    .showNavbar();
            }
        } else {
            showMaster();
            UIContext.uiContext()
                .showNavbar();
        }
    }

    /**
     * Sets width and min-width from the custom property --master-detail-page-master-width, falling
     * back to 400px, so the flex row cannot shrink the master below it. Each call adds another
     * child, and only the last one is kept in masterWrapper.
     */
    public void setMasterComponent(Component masterComponent) {
        masterComponent.getElement()
            .getStyle()
            .set("width", "var(--master-detail-page-master-width, 400px)");
        masterComponent.getElement()
            .getStyle()
            .set("min-width", "var(--master-detail-page-master-width, 400px)");
        masterComponent.getElement()
            .getStyle()
            .set("height", "100%");
        masterWrapper = masterComponent;
        add(masterWrapper);

    }

    /**
     * Header and footer are chosen from the device size at the moment of this call, so a later
     * resize does not swap them.
     */
    public void setDetailsComponent(EditorView<T> editorView) {
        EditorLayout editorLayout = new EditorLayout();
        editorLayout.setContentComponent(editorView.getEditorComponent());

        if (ResponsiveLayout.isSmallDevice()) {
            // On a small device the header may be null and is only set when present; the
            // small-device buttons go in the footer. On a wide device only the page header is set,
            // with no footer.
            Optional.ofNullable(editorView.getSmallDevicePageHeaderComponent())
                .ifPresent(editorLayout::setHeaderComponent);
            editorLayout.setFooterComponent(editorView.getSmallDeviceButtonsComponent());
        } else {
            editorLayout.setHeaderComponent(editorView.getPageHeaderComponent());
        }
        detailWrapper = editorLayout.asComponent();
        // Starts hidden, so the master shows until a visibility update or showDetail runs.
        detailWrapper.setVisible(false);
        add(detailWrapper);
    }
}
