/*
 * Builds a vertical dashboard that lazily creates a row of filters, a row of KPI components and a
 * column of charts. The year, quarter and month selects keep each other consistent: clearing the
 * year clears and disables the other two, and quarter and month clear each other. Every filter
 * change refreshes all registered KPIs and charts, then calls the single FilterChangeEvent
 * callback. Consumers then read the chosen period through getTimeRange or getChartTimeRange. The
 * year listener and getTimeRange use all three selects, so all three filter components must be
 * added before the filters are used.
 */
package be.tallenex.vaadincommon.core.ui.components.dashboard;

import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.ui.components.chart.BarChart;
import be.tallenex.vaadincommon.core.ui.components.chart.ChartDataProvider;
import be.tallenex.vaadincommon.core.ui.components.chart.ChartPanel;
import be.tallenex.vaadincommon.core.ui.components.chart.LineChart;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.KPIComponent;
import be.tallenex.vaadincommon.core.util.DateUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@StyleSheet("context://styles/dashboard-layout.css")
public class DashboardLayout extends VerticalLayout {
    private FlexLayout filterComponentsLayout;
    private VerticalLayout chartsLayout;
    /**
     * Guard raised while one listener clears another select in code, so the cleared select's
     * listener returns early and a single user change fires exactly one refresh.
     */
    private boolean ignoreTimeChange = false;
    private Select<Integer> yearSelect;
    private Select<Integer> quarterSelect;
    private Select<Integer> monthSelect;
    /**
     * Only one callback is held; addFilterChangeEvent replaces any earlier one.
     */
    private FilterChangeEvent filterChangeEvent;
    private FlexLayout kpiComponentLayout;
    /**
     * KPIs and charts registered through addKpiComponent and addChart; updateComponents refreshes
     * them in insertion order.
     */
    private final List<KPIComponent<?>> kpiComponents = new ArrayList<>();
    private final List<ChartPanel<?>> charts = new ArrayList<>();

    /**
     * Bounds of the year list, reused by both time-range methods when no year is selected.
     */
    private int startYear;
    private int endYear;

    public DashboardLayout() {
        addClassName("vc-p-l");
        getElement().getThemeList().add("spacing-l");
        setSizeFull();
        setPadding(false);
        setSpacing(false);
    }

    /**
     * Creates a new row on every call and does not store it; addKpiComponent keeps the first row
     * it creates in kpiComponentLayout.
     */
    public FlexLayout addNewKpiComponentLayout() {
        final FlexLayout kpiComponentsLayout = new FlexLayout();
        kpiComponentsLayout.addClassName("kpi-layout");
        this.add(kpiComponentsLayout);
        return kpiComponentsLayout;
    }

    /**
     * Each call replaces the stored filter row, so filter components added later go into the
     * newest row.
     */
    public FlexLayout addFilterComponentLayout() {
        filterComponentsLayout = new FlexLayout();
        filterComponentsLayout.addClassName("filter-layout");
        this.add(filterComponentsLayout);
        return filterComponentsLayout;
    }

    public VerticalLayout addChartsLayout() {
        chartsLayout = new VerticalLayout();
        chartsLayout.setPadding(false);
        this.add(chartsLayout);
        return chartsLayout;
    }

    public Select<Integer> addYearFilterComponent() {
        // Offers years from 2024 through the current year, with the current year preselected.
        return addYearFilterComponent(2024, LocalDate.now().getYear(), LocalDate.now().getYear());
    }

    public Select<Integer> addYearFilterComponent(int startYear, int endYear, int selectedYear) {

        this.startYear = startYear;
        this.endYear = endYear;
        ensureFilterComponentLayoutExists();
        List<Integer> years = new ArrayList<>();
        // The range is inclusive: startYear 2024 and endYear 2026 give 2024, 2025 and 2026. If
        // startYear is greater than endYear, the list is empty.
        for (int i = startYear; i <= endYear; i++) {
            years.add(i);
        }
        yearSelect = new Select<>();
        yearSelect.addClassName("filter-component");
        yearSelect.setItems(years.toArray(new Integer[0]));
        yearSelect.setValue(selectedYear);
        yearSelect.setWidth("100px");
        yearSelect.addValueChangeListener(event -> {
            // Without a year, quarter and month cannot form a period, so they are cleared under
            // the guard and disabled. Choosing a year again enables them.
            if (event.getValue() == null) {
                ignoreTimeChange = true;
                monthSelect.setValue(null);
                quarterSelect.setValue(null);
                ignoreTimeChange = false;
                monthSelect.setEnabled(false);
                quarterSelect.setEnabled(false);
            } else {
                monthSelect.setEnabled(true);
                quarterSelect.setEnabled(true);
            }
            fireFilterChangeEvent();
        });
        filterComponentsLayout.add(yearSelect);
        return yearSelect;
    }

    /**
     * Components are updated before the callback runs, so the callback sees KPIs and charts
     * already refreshed for the new filter.
     */
    private void fireFilterChangeEvent() {
        updateComponents();
        if (filterChangeEvent != null) {
            filterChangeEvent.onChange();
        }
    }

    private void ensureFilterComponentLayoutExists() {
        if (filterComponentsLayout == null) {
            addFilterComponentLayout();
        }
    }

    public Select<Integer> addQuarterFilterComponent() {
        ensureFilterComponentLayoutExists();

        quarterSelect = new Select<>();
        quarterSelect.addClassName("filter-component");
        // Allowing an empty selection lets the user clear the quarter to fall back to the whole
        // year.
        quarterSelect.setEmptySelectionAllowed(true);
        quarterSelect.setItems(new Integer[]{1, 2, 3, 4});
        quarterSelect.setItemLabelGenerator(new ItemLabelGenerator<>() {
            @Override
            public String apply(Integer quarter) {
                if (quarter == null) {
                    return "";
                } else {
                    // Quarter 3 is shown as "Q3".
                    return "Q" + quarter;
                }
            }
        });
        quarterSelect.setWidth("100px");
        quarterSelect.addValueChangeListener(event -> {
            if (ignoreTimeChange) {
                return;
            }
            // Picking or clearing a quarter clears the month, because getTimeRange gives a
            // selected month priority over a quarter.
            ignoreTimeChange = true;
            monthSelect.setValue(null);
            ignoreTimeChange = false;

            fireFilterChangeEvent();
        });
        filterComponentsLayout.add(quarterSelect);
        return quarterSelect;
    }

    public Select<Integer> addMonthFilterComponent() {
        ensureFilterComponentLayoutExists();


        monthSelect = new Select<>();
        monthSelect.setWidth("200px");
        monthSelect.addClassName("filter-component");
        monthSelect.setEmptySelectionAllowed(true);
        monthSelect.setItems(new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        monthSelect.setItemLabelGenerator(new ItemLabelGenerator<>() {
            @Override
            public String apply(Integer month) {
                if (month == null) {
                    return "";
                } else {
                    // Labels are always English, whatever the user's locale.
                    return getMonthName(month, Locale.ENGLISH);
                }
            }
        });
        monthSelect.addValueChangeListener(event -> {
            if (ignoreTimeChange) {
                return;
            }
            // Picking or clearing a month clears the quarter, so at most one of the two is set
            // after a user change.
            ignoreTimeChange = true;
            quarterSelect.setValue(null);
            ignoreTimeChange = false;
            fireFilterChangeEvent();
        });
        filterComponentsLayout.add(monthSelect);
        return monthSelect;
    }

    public static String getMonthName(Integer month, Locale locale) {
        if (month == null) {
            return null;
        }

        // A null month returns null. Month.of throws a DateTimeException outside 1 to 12. Month 1
        // with Locale.ENGLISH gives "January".
        return Month.of(month).getDisplayName(TextStyle.FULL, locale);
    }

    public static String formatYearMonth(YearMonth month, Locale locale) {
        if (month == null) {
            return null;
        }
        // Renders the full month name followed by the year. March of 2025 in English gives "March
        // 2025".
        return month.format(DateTimeFormatter.ofPattern("MMMM uuuu", locale));
    }

    /**
     * Replaces any earlier callback; passing null turns notification off.
     */
    public void addFilterChangeEvent(FilterChangeEvent filterChangeEvent) {
        this.filterChangeEvent = filterChangeEvent;

    }

    public void addKpiComponent(KPIComponent kpiComponent) {
        // The KPI row is created on the first call and reused for every later KPI.
        if (kpiComponentLayout == null) {
            kpiComponentLayout = addNewKpiComponentLayout();
        }
        kpiComponents.add(kpiComponent);
        kpiComponentLayout.add(kpiComponent);
    }

    public void addChart(ChartPanel chart) {
        // Reuses a layout created earlier by addChartsLayout; otherwise one is created on the
        // first chart.
        if (chartsLayout == null) {
            chartsLayout = addChartsLayout();
        }
        charts.add(chart);
        chartsLayout.add(chart);
    }

    public void updateComponents() {
        kpiComponents.forEach(KPIComponent::update);
        charts.forEach(ChartPanel::update);
    }

    /**
     * Switches between small and large padding classes. It then reloads every chart and gives each
     * full-width chart the content width minus the padding on both sides. For example, a content
     * width of 1000 on a large device gives 1000 - 2*24 = 952 px. If the content width is unknown
     * (null), no chart is reloaded or resized.
     */
    public void onResize(boolean smallDevice) {
        int lineChartPadding;
        if (smallDevice) {
            lineChartPadding = 4;
            removeClassName("vc-p-l");
            addClassName("vc-p-xs");
        } else {
            lineChartPadding = 24;
            removeClassName("vc-p-xs");
            addClassName("vc-p-l");
        }
        Integer contentWith = UIContext.uiContext().getContentWidth();
        if (contentWith != null) {
            charts.forEach(chart -> {
                chart.reload();
                if (chart.isWidthFull()) {
                    if (contentWith > 0) {
                        chart.setWidth(contentWith - (2 * lineChartPadding), Unit.PIXELS);
                    }
                }
            });
        }
    }

    /**
     * Precedence is month, then quarter, then the whole year, each widened to the start of the
     * first day and the end of the last day. With no year selected, the range spans from the start
     * of startYear to the end of endYear.
     */
    public TimeRange getTimeRange() {
        LocalDateTime start;
        LocalDateTime end;

        Integer selectedYear = yearSelect.getValue();

        if (selectedYear == null) {
            start = DateUtil.getDayStart(DateUtil.getYearStart(startYear));
            end = DateUtil.getDayEnd(DateUtil.getYearEnd(endYear));
        } else {
            Integer selectedQuarter = quarterSelect.getValue();
            Integer selectedMonth = monthSelect.getValue();

            // If a month is selected, start and end will be the start and end of the month.
            if (selectedMonth != null) {
                start = DateUtil.getDayStart(DateUtil.getMonthStart(selectedYear, selectedMonth));
                end = DateUtil.getDayEnd(DateUtil.getMonthEnd(selectedYear, selectedMonth));
            } else if (selectedQuarter != null) {
                start = DateUtil.getDayStart(DateUtil.getQuarterStart(selectedYear, selectedQuarter));
                end = DateUtil.getDayEnd(DateUtil.getQuarterEnd(selectedYear, selectedQuarter));
            } else {
                start = DateUtil.getDayStart(DateUtil.getYearStart(selectedYear));
                end = DateUtil.getDayEnd(DateUtil.getYearEnd(selectedYear));
            }
        }
        return new TimeRange(start, end);
    }

    /**
     * Unlike getTimeRange, this ignores the quarter and month and always covers the whole selected
     * year, or startYear through endYear when no year is selected.
     */
    public TimeRange getChartTimeRange() {
        LocalDateTime start;
        LocalDateTime end;

        Integer selectedYear = yearSelect.getValue();

        if (selectedYear == null) {
            start = DateUtil.getDayStart(DateUtil.getYearStart(startYear));
            end = DateUtil.getDayEnd(DateUtil.getYearEnd(endYear));
        } else {
            start = DateUtil.getDayStart(DateUtil.getYearStart(selectedYear));
            end = DateUtil.getDayEnd(DateUtil.getYearEnd(selectedYear));
        }
        return new TimeRange(start, end);
    }

    /**
     * Shortcut for Integer x-values and Double y-values, with 0 as the default value.
     */
    public static LineChart createLineChartWithDoubleValues(String title, Class<Double> valueTypeClass, ChartDataProvider<LineChart.LineChartData<Integer, Double>> dataProvider, boolean useColorsFromDataProvider) {
        return createLineChart(title, valueTypeClass, dataProvider, 0d, useColorsFromDataProvider);
    }

    /**
     * The chart is fixed at 400 px high and full width, and update is called immediately so it
     * holds data before it is placed on the layout.
     */
    public static <X extends Comparable<X>, Y> LineChart createLineChart(String title, Class<Y> valueTypeClass, ChartDataProvider<LineChart.LineChartData<X, Y>> dataProvider, Y defaultValue, boolean useColorsFromDataProvider) {
        LineChart chart = new LineChart(title, valueTypeClass, dataProvider, defaultValue);
        if (useColorsFromDataProvider) {
            chart.setUseCustomColors();
        }
        chart.setHeight(400, Unit.PIXELS);
        chart.setWidthFull();
        chart.update();
        return chart;
    }


    /**
     * The bar variant uses the same LineChartData type as the line charts.
     */
    public static BarChart createBarChartDoubleValues(String title, Class<Double> valueTypeClass, ChartDataProvider<LineChart.LineChartData<Integer, Double>> dataProvider, boolean useColorsFromDataProvider) {
        return createBarChart(title, valueTypeClass, dataProvider, 0d, useColorsFromDataProvider);
    }

    public static <X extends Comparable<X>, Y> BarChart createBarChart(String title, Class<Y> valueTypeClass, ChartDataProvider<LineChart.LineChartData<X, Y>> dataProvider, Y defaultValue, boolean useColorsFromDataProvider) {
        BarChart chart = new BarChart(title, valueTypeClass, dataProvider, defaultValue);
        if (useColorsFromDataProvider) {
            chart.setUseCustomColors();
        }
        chart.setHeight(400, Unit.PIXELS);
        chart.setWidthFull();
        chart.update();
        return chart;
    }

    /**
     * Returns every month from the earlier to the later timestamp, both ends included, in either
     * argument order. November of one year and February of the next give four entries: November,
     * December, January and February. Two timestamps in the same month give one entry.
     */
    public static List<YearMonth> monthsBetween(LocalDateTime a, LocalDateTime b) {
        YearMonth start = YearMonth.from(a);
        YearMonth end = YearMonth.from(b);

        // Swap if needed
        if (start.isAfter(end)) {
            YearMonth tmp = start;
            start = end;
            end = tmp;
        }

        // The loop stops before the month after end, so the end month itself is included.
        YearMonth endExclusive = end.plusMonths(1);
        List<YearMonth> result = new ArrayList<>();
        for (YearMonth ym = start; ym.isBefore(endExclusive); ym = ym.plusMonths(1)) {
            result.add(ym);
        }
        return result;
    }


    /**
     * The callback carries no data; the listener reads the current period through getTimeRange or
     * getChartTimeRange.
     */
    public interface FilterChangeEvent {
        void onChange();
    }
}
