/*
 * Builds dashboard KPI components that hold Double values, each paired with a formatter for
 * display and a calculator for the relative difference from a target. The typed factories pass
 * their own formatter and the same (value - target) / target difference to createKPIComponent,
 * which builds the component and calls update once before returning it. formatMinutes turns a
 * minute count into days, hours and minutes.
 */
package be.tallenex.vaadincommon.core.ui.components.dashboard;

import be.tallenex.vaadincommon.core.session.BrowserLocaleFormat;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.KPIComponent;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.KPIComponentValueProvider;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.KpiValueFormatter;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.TargetDiffCalculator;

public class DashboardComponentLibrary {

    public static KPIComponent<Double> createKPIComponentWithDurationInMinutesValue(final String name,
            final boolean inverseLabelColors,
            final KPIComponentValueProvider<Double> valueProvider) {
        // Durations are shown through formatMinutes. The difference is relative to the target: a
        // value of 90 against a target of 60 gives (90 - 60) / 60 = 0.5.
        return createKPIComponent(name, DashboardComponentLibrary::formatMinutes, (value, target) -> (value - target) / target, inverseLabelColors, valueProvider);
    }

    public static KPIComponent<Double> createKPIComponentWithAmountValue(final String name,
            final boolean inverseLabelColors,
            final KPIComponentValueProvider<Double> valueProvider) {
        // Amounts are formatted in the browser locale and shown with a euro sign.
        return createKPIComponent(name, value -> BrowserLocaleFormat.browserLocaleFormat().formatAmount(value, "€"), (value, target) -> (value - target) / target, inverseLabelColors, valueProvider);
    }

    public static KPIComponent<Double> createKPIComponentWithPercentageValue(final String name,
            final boolean inverseLabelColors,
            final KPIComponentValueProvider<Double> valueProvider) {
        // Values and targets are fractions and are shown times 100: 0.25 is formatted as 25%.
        return createKPIComponent(name, value -> BrowserLocaleFormat.browserLocaleFormat().formatAmount(value * 100.0) + "%", (value, target) -> (value - target) / target, inverseLabelColors, valueProvider);
    }

    public static KPIComponent<Double> createKPIComponentWithDoubleValue(final String name, final boolean inverseLabelColors,
            final KPIComponentValueProvider<Double> valueProvider) {
        // Plain numbers use the same locale formatting but add no unit.
        return createKPIComponent(name, value -> BrowserLocaleFormat.browserLocaleFormat().formatAmount(value), (value, target) -> (value - target) / target, inverseLabelColors, valueProvider);
    }

    public static KPIComponent createKPIComponent(String name,
            KpiValueFormatter<Double> valueFormatter,
            TargetDiffCalculator<Double> targetDiffCalculator,
            boolean inverseLabelColors, KPIComponentValueProvider<Double> valueProvider) {
        // The name, the formatter, the difference calculator, the label color flag and the value
        // provider all go unchanged to the component.
        var kpiComponent = new KPIComponent<>(name, valueFormatter, targetDiffCalculator, inverseLabelColors, valueProvider);
        // Calling update here means the returned component already shows the provider's values, so
        // callers need not refresh it first.
        kpiComponent.update();

        return kpiComponent;

    }

    public static String formatMinutes(double totalMinutes) {
        // Without this check every part would be empty, so zero would render as a blank string.
        if (totalMinutes == 0.0) {
            return "0m";
        }
        // The cast truncates, so 59.9 minutes counts as 59. For 1505 minutes the steps below give
        // 1 day, 1 hour and 5 minutes.
        long mins = (long)totalMinutes;

        long days = mins / (24 * 60); // 1440 minutes per day
        long hours = (mins % (24 * 60)) / 60; // Remaining hours after days are removed
        long minutes = mins % 60; // Remaining minutes after hours are removed

        // Build the formatted string using String::join and ternary operators
        String result = String.join(" ",
                days > 0 ? days + "d " : "",
                hours > 0 ? hours + "h" : "",
                minutes > 0 ? minutes + "m" : ""
        );

        // Remove a trailing space left by a missing minutes part
        return result.replaceAll(" $", "");
    }
}
