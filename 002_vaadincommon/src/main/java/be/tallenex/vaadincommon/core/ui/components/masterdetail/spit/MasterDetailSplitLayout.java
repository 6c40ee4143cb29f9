/*
 * Switches a Vaadin SplitLayout between three states: master only (splitter at 100), detail only
 * (splitter at 0), and both sides with a draggable splitter. updateSplitter picks the state from
 * the DetailBeanProvider bean and the device size. The splitterVisible flag is true only in the
 * side-by-side state. It gates both saving a dragged position through the optional
 * SplitterPositionPersister and moving the splitter back to the default on reset. Without a
 * persister every split opens at 66 percent, and the navbar is shown again on detach from a UI
 * that is not closing.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.spit;

import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailBeanProvider;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.state.SplitterPositionPersister;

import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.splitlayout.SplitLayout;


@StyleSheet.Container({@StyleSheet("context://styles/masterdetail-view.css"), @StyleSheet("context://styles/vaadin-split-layout.css")})
public class MasterDetailSplitLayout<T> extends SplitLayout {

    // Master share in percent, used when nothing is remembered and after a reset; the detail gets
    // the other 34.
    public static final int DEFAULT_MASTER_PERCENTAGE = 66;

    private DetailBeanProvider<T> detailBeanProvider;

    // May be null; positions are then neither saved nor restored.
    private final SplitterPositionPersister splitterPositionPersister;
    private boolean splitterVisible;

    public MasterDetailSplitLayout(DetailBeanProvider<T> detailBeanProvider) {
        this(detailBeanProvider, null);
    }

    public MasterDetailSplitLayout(DetailBeanProvider<T> detailBeanProvider, SplitterPositionPersister splitterPositionPersister) {
        this.detailBeanProvider = detailBeanProvider;
        this.splitterPositionPersister = splitterPositionPersister;
        addClassName("masterdetail-view");
        // A closing UI (session end) has no UI scope left, and no navbar to restore.
        addDetachListener(detachEvent -> {
            if (!detachEvent.getUI().isClosing()) UIContext.uiContext().showNavbar(); });

        addSplitterDragEndListener(event -> {
            // Saves only in the side-by-side state and only a non-null position, so the 0 and 100
            // of the full-screen modes are never stored.
            if (splitterPositionPersister != null && splitterVisible && getSplitterPosition() != null) {
                splitterPositionPersister.remember(getSplitterPosition());
            }
        });
    }

    // The hidden-splitter class, styled by the sheets above, hides the handle; clearing the flag
    // stops later drag ends from being saved.
    public void hideSplitter() {
        splitterVisible = false;
        addClassName("hidden-splitter");
    }

    public void showSplitter() {
        splitterVisible = true;
        removeClassName("hidden-splitter");
    }

    /**
     * Show the master component full screen.
     */
    public void showMaster() {
        setSplitterPosition(100);
        hideSplitter();
    }

    /**
     * Show the detail component full screen.
     */
    public void showDetail() {
        setSplitterPosition(0);
        hideSplitter();
    }

    /**
     * Show the master and detail with a specific percentage size split.
     *
     * @param masterPercentageSize size of master in percentage
     */
    public void showMasterAndDetail(int masterPercentageSize) {
        setSplitterPosition(masterPercentageSize);
        showSplitter();
    }

    /**
     * Show the master and detail with the remembered percentage size split, or the default one if none is remembered.
     */
    public void showMasterAndDetail() {
        setSplitterPosition(rememberedMasterPercentage());
        showSplitter();
    }

    // The stored position is cleared in all states, but the visible splitter moves back to 66 only
    // when both sides are shown, so a full-screen master or detail stays at 100 or 0.
    public void resetSplitterPosition() {
        if (splitterPositionPersister != null) {
            splitterPositionPersister.reset();
        }
        if (splitterVisible) {
            setSplitterPosition(DEFAULT_MASTER_PERCENTAGE);
        }
    }

    public void onResize(boolean smallDevice) {
        updateSplitter(smallDevice);
    }

    // For example, with a selected bean a small device gets the detail full screen and no navbar,
    // and a wide device gets the remembered split, such as 66/34, with the navbar. With no bean
    // the master fills the screen.
    public void updateSplitter(boolean smallDevice) {
        if (detailBeanProvider.getBean() != null) {

            if (smallDevice) {
                showDetail();
                UIContext.uiContext()
                    .hideNavbar();
            } else {
                showMasterAndDetail();
                UIContext.uiContext()
                    .showNavbar();
            }
        } else {
            showMaster();
            UIContext.uiContext()
                .showNavbar();
        }
    }

    private double rememberedMasterPercentage() {
        // With no persister the result is 66; otherwise 66 is passed to positionOr as its
        // fallback.
        return splitterPositionPersister == null ? DEFAULT_MASTER_PERCENTAGE : splitterPositionPersister.positionOr(DEFAULT_MASTER_PERCENTAGE);
    }
}
