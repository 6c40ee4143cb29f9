package be.tallenex.vaadincommon.core.ui.components.chart;

/**
 * Shared chart settings. COLOR_PALETTE gives series and slices their colours in order; it is
 * used whenever a chart has no custom colours.
 */
public class ChartUtils {

    public static final String[] COLOR_PALETTE = {
            "#008FFB", "#00E396", "#FEB019", "#FF4560", "#775DD0",
            "#3F51B5", "#546E7A", "#D4526E", "#8D5B4C", "#F86624"
    };

    private ChartUtils() {
    }
}
