/*
 * Splits the screen between a master (primary) side and a detail (secondary) side, placing the
 * splitter by percentage and hiding its handle through a CSS class when only one side is shown.
 * The bean from the provider chooses the arrangement on each resize or update call.
 */
package be.tallenex.vaadincommon.ui.components.masterdetail.spit;

import be.tallenex.vaadincommon.ui.components.masterdetail.DetailBeanProvider;

import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.splitlayout.SplitLayout;

@CssImport("/generated/jar-resources/styles/masterdetail-view.css")
public class MasterDetailSplitLayout<T> extends SplitLayout {

    private DetailBeanProvider<T> detailBeanProvider;

    public MasterDetailSplitLayout(final DetailBeanProvider<T> detailBeanProvider) {
        this.detailBeanProvider = detailBeanProvider;
        this.addClassName("masterdetail-view");
    }

    public void hideSplitter() {
        this.addClassName("hidden-splitter");
    }

    public void showSplitter() {
        this.removeClassName("hidden-splitter");
    }

    public void showMaster() {
        // The position is the primary side's percentage, so 100 gives the master the full width
        // and 0 gives the detail the full width.
        this.setSplitterPosition(100);
        hideSplitter();
    }

    public void showDetail() {
        this.setSplitterPosition(0);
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
        if (detailBeanProvider.getBean() != null) {
            if (smallDevice) {
                showDetail();
            } else {
                // With 66, the master keeps about two thirds of the width and the detail gets the
                // remaining third, with the splitter visible for dragging.
                showMasterAndDetail(66);
            }
        } else {
            showMaster();
        }
    }

}
