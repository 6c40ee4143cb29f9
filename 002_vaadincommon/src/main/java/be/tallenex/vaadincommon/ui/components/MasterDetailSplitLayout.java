/*
 * Chooses how the primary (master) and secondary (detail) panes share the layout, based on whether
 * the provider returns a detail entity and whether the device is small. updateSplitter, also
 * reached through onResize, picks a show method, which sets the splitter position and adds or
 * removes the "hidden-splitter" class name.
 */
package be.tallenex.vaadincommon.ui.components;

import com.vaadin.flow.component.splitlayout.SplitLayout;

public class MasterDetailSplitLayout<T> extends SplitLayout {
    private DetailEntityProvider<T> detailEntityProvider;

    public MasterDetailSplitLayout(DetailEntityProvider<T> detailEntityProvider) {
        this.detailEntityProvider = detailEntityProvider;
    }


    public void hideSplitter() {
        addClassName("hidden-splitter");
    }

    public void showSplitter() {
        removeClassName("hidden-splitter");
    }

    /**
     * Position 100 gives the primary pane all the space; the 0 in showDetail gives it all to the
     * secondary pane.
     */
    public void showMaster() {
        this.setSplitterPosition(100d);
        hideSplitter();
    }

    public void showDetail() {
        this.setSplitterPosition(0d);
        hideSplitter();
    }

    public void showMasterAndDetail(int masterPercentageSize) {
        this.setSplitterPosition(masterPercentageSize);
        showSplitter();
    }

    public void onResize(boolean smallDevice) {
        updateSplitter(smallDevice);
    }

    public void updateSplitter(boolean smallDevice) {
        if (detailEntityProvider.getDetailEntity() != null) {
            if (smallDevice) {
                showDetail();
            } else {
                showMasterAndDetail(66);
            }

        } else {
            showMaster();
        }
    }

    public interface DetailEntityProvider<T> {
        T getDetailEntity();
    }
}
