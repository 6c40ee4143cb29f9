/*
 * Builds a dashboard page from one DashboardLayout: year, quarter and month filters, seven KPI
 * tiles and two monthly charts, each tile and chart taking a method of this class as its data
 * source. The KPI sources return fixed sample numbers, and those in AMOUNT_PER_MONTH are scaled to
 * the filtered period by reading the three selectors, which are the state shared between the
 * filters and the tiles. The chart sources read the layout's current time range and fill each
 * month with random values, and per-source lines take cached palette colours. Size changes are
 * passed on to the layout.
 */
package be.tallenex.vaadincommon.app.views.dashboard;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.ui.components.chart.ChartUtils;
import be.tallenex.vaadincommon.core.ui.components.chart.CostChart;
import be.tallenex.vaadincommon.core.ui.components.chart.LineChart;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.KPIComponent;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.KPIComponentValue;
import be.tallenex.vaadincommon.core.ui.components.dashboard.DashboardComponentLibrary;
import be.tallenex.vaadincommon.core.ui.components.dashboard.DashboardLayout;
import be.tallenex.vaadincommon.core.ui.components.dashboard.KpiUnit;
import be.tallenex.vaadincommon.core.ui.components.dashboard.TimeRange;
import be.tallenex.vaadincommon.core.ui.components.responsive.ResponsiveComponent;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Main;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Route("dashboard")
@Menu(order = 2, icon = "line-awesome/svg/chart-area-solid.svg")
@RolesAllowed({ "USER", "ADMIN" })
@RequiresValidLicense
public class DashboardView extends Main implements WithDynamicTitle, HasResponsiveHandlers, BeforeEnterObserver {

	// The commission tile is the only KPI kept in a field; the other tiles are held only by the
	// layout.
	private final KPIComponent<Double> kpiComponentComission;
	
	// These selectors are read by updateMontlyTargetValueToSelectedPeriodTarget to choose the
	// period multiplier.
	private Select<Integer> yearSelect;
	private Select<Integer> quarterSelect;
	private Select<Integer> monthSelect;
	
	private CostChart leadsPerSourceChart;
	// Maps a source name to its palette colour; entries stay for the life of the view, so a source
	// keeps its colour across chart reloads.
	private Map<String, String> sourceColors = new HashMap<>();
	
	// Owns the filters, tiles and charts and supplies the time range the chart loaders use.
	private DashboardLayout dashboardLayout;

	// The selectors are created before any KPI tile, so their fields are set by the time a tile's
	// data source reads them.
	public DashboardView() {
		addClassName("dashboard-view");
		
		dashboardLayout = new DashboardLayout();
		
		// Add year, quarter and month selectors with default values
		yearSelect = dashboardLayout.addYearFilterComponent(2024, LocalDate.now().getYear() + 1, LocalDate.now().getYear());
		// Clearing the year is allowed; if quarter and month are also empty, amount values scale
		// to null.
		yearSelect.setEmptySelectionAllowed(true);
		quarterSelect = dashboardLayout.addQuarterFilterComponent();
		monthSelect = dashboardLayout.addMonthFilterComponent();
		
		dashboardLayout.addKpiComponent(DashboardComponentLibrary.createKPIComponentWithDurationInMinutesValue("Gemiddelde tijd tot eerste afspraak", true, this::getAverageDurationBetweenFirstContactAndFirstAppointmentKpi));
		dashboardLayout.addKpiComponent(DashboardComponentLibrary.createKPIComponentWithAmountValue("Gemiddelde dealwaarde", false, this::getAverageDealValueKpi));
		dashboardLayout.addKpiComponent(DashboardComponentLibrary.createKPIComponentWithDoubleValue("Gemiddelde afspraken per deal", true, this::getAverageAppointmentsPerDealKpi));
		dashboardLayout.addKpiComponent(DashboardComponentLibrary.createKPIComponentWithPercentageValue("Gemiddelde conversie van individuele afspraken", false, this::getAverageAppointmentsToDealConversionKpi));
		dashboardLayout.addKpiComponent(DashboardComponentLibrary.createKPIComponentWithPercentageValue("Gemiddelde conversie van unieke leads", false, this::getAverageLeadsWithAppointmentToDealConversionKpi));
		dashboardLayout.addKpiComponent(DashboardComponentLibrary.createKPIComponentWithAmountValue("Omzet", false, this::getTurnoverKpi));
		kpiComponentComission = DashboardComponentLibrary.createKPIComponentWithAmountValue("Commissie", false, this::getCommissionKpi);
		dashboardLayout.addKpiComponent(kpiComponentComission);
		
		// line and bar chart
	    dashboardLayout.addChart(DashboardLayout.createLineChart("Gemiddelde afspraken per deal", Double.class, this::loadAverageAppointmentsPerDealStats, 0., false));
	    dashboardLayout.addChart(DashboardLayout.createBarChart("Gemiddelde conversie van individuele afspraken per bron", Double.class, this::loadAppointmentsToDealConversionPerSourceStats, 0., true));
		
	    // Add the dashboard layout to the main content
	    add(dashboardLayout);
	    
	    // Setup responsive behavior
	    ResponsiveComponent.makeResponsive(this);
	}

	// Minutes are not an amount unit, so targets 1300, 2500, 4000 and value 2000 are passed on
	// unchanged.
	private KPIComponentValue<Double> getAverageDurationBetweenFirstContactAndFirstAppointmentKpi() {
		KPIComponentValue<Double> value = new KPIComponentValue<>();
		
		setKpiComponentTargetValue(value, KpiUnit.MINUTES, 1300d, 2500d, 4000d);
		setKpiComponentValue(value, KpiUnit.MINUTES, 2000d);
		
		return value;
	}

	// Amount per month is scaled: with only a quarter selected, the value 3240 becomes 9720 and
	// the targets become 3000, 6000 and 9000.
	private KPIComponentValue<Double> getAverageDealValueKpi() {
		KPIComponentValue<Double> value = new KPIComponentValue<>();
		
		setKpiComponentTargetValue(value, KpiUnit.AMOUNT_PER_MONTH, 1000d, 2000d, 3000d);
		setKpiComponentValue(value, KpiUnit.AMOUNT_PER_MONTH, 3240d);
		
		return value;
	}

	// Neither unit used here is AMOUNT_PER_MONTH, so all numbers pass through unscaled.
	private KPIComponentValue<Double> getAverageAppointmentsPerDealKpi() {
		KPIComponentValue<Double> value = new KPIComponentValue<>();
		
		setKpiComponentTargetValue(value, KpiUnit.QUANTITY, 3d, 2d, 1d);
		setKpiComponentValue(value, KpiUnit.PERCENTAGE, 0.70);
		
		return value;
	}

	// Percentages are passed as fractions such as 0.70 and are never scaled.
	private KPIComponentValue<Double> getAverageAppointmentsToDealConversionKpi() {
		KPIComponentValue<Double> value = new KPIComponentValue<>();
		
		setKpiComponentTargetValue(value, KpiUnit.PERCENTAGE, 0.60, 0.75, 0.90);
		setKpiComponentValue(value, KpiUnit.PERCENTAGE, 0.70);
		
		return value;
	}

	// With only a year selected, the value 3240 becomes 38880 against targets of 36000, 72000 and
	// 144000.
	private KPIComponentValue<Double> getTurnoverKpi() {
		KPIComponentValue<Double> value = new KPIComponentValue<>();
		
		setKpiComponentTargetValue(value, KpiUnit.AMOUNT_PER_MONTH, 3000d, 6000d, 12000d);
		setKpiComponentValue(value, KpiUnit.AMOUNT_PER_MONTH, 3240d);
		
		return value;
	}

	// With a month selected, the value 5240 is shown as is, between the middle target 2000 and the
	// highest target 6000.
	private KPIComponentValue<Double> getCommissionKpi() {
		KPIComponentValue<Double> value = new KPIComponentValue<>();
		
		setKpiComponentTargetValue(value, KpiUnit.AMOUNT_PER_MONTH, 1000d, 2000d, 6000d);
		setKpiComponentValue(value, KpiUnit.AMOUNT_PER_MONTH, 5240d);
		
		return value;
	}

	// Scales only AMOUNT_PER_MONTH targets to the selected period; other units are stored as
	// given.
	private void setKpiComponentTargetValue(KPIComponentValue<Double> kpiComponentValue, KpiUnit kpiUnit, Double lowestTargetValue, Double targetValue, Double highestTargetValue) {
		if (kpiUnit == KpiUnit.AMOUNT_PER_MONTH) {
			// update montly targets to selected period
			lowestTargetValue = updateMontlyTargetValueToSelectedPeriodTarget(lowestTargetValue);
			targetValue = updateMontlyTargetValueToSelectedPeriodTarget(targetValue);
			highestTargetValue = updateMontlyTargetValueToSelectedPeriodTarget(highestTargetValue);
		}
		
		// A target becomes null when no period is selected, and it is then left unset rather than
		// set to null.
		if (lowestTargetValue != null) {
			kpiComponentValue.setLowestTargetValue(lowestTargetValue);
		}
		if (targetValue != null) {
			kpiComponentValue.setTargetValue(targetValue);
		}
		if (highestTargetValue != null) {
			kpiComponentValue.setHighestTargetValue(highestTargetValue);
		}
	}

	// Unlike the targets, the value is always set, so with no period selected an amount KPI
	// receives null.
	private void setKpiComponentValue(KPIComponentValue<Double> value, KpiUnit kpiUnit, Double kpiValue) {
		if (kpiUnit == KpiUnit.AMOUNT_PER_MONTH) {
			// update monthly value to selected period
			kpiValue = updateMontlyTargetValueToSelectedPeriodTarget(kpiValue);
		}

		value.setKpiValue(kpiValue);
	}
	
	// The most specific selected filter wins: month leaves the amount unchanged, quarter
	// multiplies by 3, year by 12; for example, 1000 per month gives 3000 for a quarter and 12000
	// for a year.
	private Double updateMontlyTargetValueToSelectedPeriodTarget(Double monthlyTarget) {
		if (monthlyTarget == null) {
			return null;
		}
		// Month is checked first, so a selected month overrides a selected quarter or year.
		if (monthSelect.getValue() != null) {
			return monthlyTarget;
		}
		if (quarterSelect.getValue() != null) {
			return monthlyTarget * 3;
		}
		if (yearSelect.getValue() != null) {
			return monthlyTarget * 12;
		}
		// No filter selected means no period is known, so null is returned.
		return null;
	}

	// The sample value 0.55 lies below the lowest target of 0.60.
	private KPIComponentValue<Double> getAverageLeadsWithAppointmentToDealConversionKpi() {
		KPIComponentValue<Double> value = new KPIComponentValue<>();
		
		setKpiComponentTargetValue(value, KpiUnit.PERCENTAGE, 0.60, 0.75, 0.90);
		setKpiComponentValue(value, KpiUnit.PERCENTAGE, 0.55);
		
		return value;
	}

	// Assigns each new source the first palette colour that no other source holds and caches it,
	// so the first source gets palette entry 0 and the second gets entry 1.
	private String getSourceColor(String sourceName) {
		String color = sourceColors.get(sourceName);
		if (color == null) {
			color = Arrays.stream(ChartUtils.COLOR_PALETTE)
					.filter(c -> !sourceColors.containsValue(c))
					.findFirst()
					.orElse(null);  // null if all colors are used
			// Once the palette is used up, later sources share the first colour.
			if (color == null) {
				color = ChartUtils.COLOR_PALETTE[0]; // Always return the first color if none left
			}
			sourceColors.put(sourceName, color);  // Cache it for future reference
		}
		return color;
	}
	private HorizontalLayout createHorizontalLayout(Component... components) {
		final HorizontalLayout horizontalLayout = new HorizontalLayout(components);
		horizontalLayout.setSizeFull();
		horizontalLayout.setPadding(false);
		horizontalLayout.setSpacing(false);
		return horizontalLayout;
	}
	
	private Component createHighlight(String title, String value, Double percentage) {
	    VaadinIcon icon = VaadinIcon.ARROW_UP;
	    String prefix = "";
	    String theme = "badge";

	    if (percentage == 0d) {
	        prefix = "±";
	    } else if (percentage > 0) {
	        prefix = "+";
	        theme += " success";
	    } else if (percentage < 0) {
	        icon = VaadinIcon.ARROW_DOWN;
	        theme += " error";
	    }

	    H2 h2 = new H2(title);
	    h2.addClassNames("font-normal", "m-0", "text-secondary", "text-xs");

	    Span span = new Span(value);
	    span.addClassNames("font-semibold", "text-3xl");

	    Icon i = icon.create();
	    i.addClassNames("box-border", "p-xs");

	    Span badge = new Span(i, new Span(prefix + percentage.toString()));
	    badge.getElement().getThemeList().add(theme);

	    VerticalLayout layout = new VerticalLayout(h2, span, badge);
	    layout.addClassName("p-l");
	    layout.setPadding(false);
	    layout.setSpacing(false);

	    return layout;
	}
	
	// Builds one line with a random value for each month in the layout's time range; each call
	// produces new values, so the chart changes on every reload.
	private LineChart.LineChartData<YearMonth, Double> loadAverageAppointmentsPerDealStats() {
		LineChart.LineChartData<YearMonth, Double> lineChartData = new LineChart.LineChartData<>();
		TimeRange timeRange = dashboardLayout.getTimeRange();
		
		// Use a single line for appointments per deal
		LineChart.LineChartLineData<YearMonth, Double> lineData = 
			lineChartData.addLineData("Average appointments per deal");
		
		// Generate random data between 0 and 3 for each month
		DashboardLayout.monthsBetween(timeRange.getStart(), timeRange.getEnd())
			.forEach(yearMonth -> {
				// Math.random() is in [0, 1), so each value falls in [0, 3).
				double randomDouble = Math.random() * 3.0;
				lineData.addValue(yearMonth, randomDouble);
			});
		
		// Set the category labels to the yearMonth label (fixed to english)
		lineChartData.getCategories().forEach(yearMonth -> lineChartData.setCategoryLabel(yearMonth, DashboardLayout.formatYearMonth(yearMonth, Locale.ENGLISH)));
		
		// Categories come from the months just added, so labelling them after the loop covers
		// every month in the range.
		return lineChartData;
	}

	// Builds one line per fixed source name, each with a random value in [0, 3) for every month in
	// the time range, then labels the months in English.
	private LineChart.LineChartData<YearMonth, Double> loadAppointmentsToDealConversionPerSourceStats() {
		List<String> sourceCategories = Arrays.asList("Facebook", "Instagram", "Web");
		LineChart.LineChartData<YearMonth, Double> lineChartData = new LineChart.LineChartData<>();
		TimeRange timeRange = dashboardLayout.getTimeRange();
		
		// add a line for each source category
		sourceCategories.forEach(source -> {
			LineChart.LineChartLineData<YearMonth, Double> lineData = lineChartData.addLineData(source);
			
	        // Generate random data between 0 and 3 for each month
	        DashboardLayout.monthsBetween(timeRange.getStart(), timeRange.getEnd())
	            .forEach(yearMonth -> {
	                double randomDouble = Math.random() * 3.0;
	                lineData.addValue(yearMonth, randomDouble);
	            });
		});
		
		// Set the category labels to the yearMonth label (fixed to english)
		lineChartData.getCategories().forEach(yearMonth -> lineChartData.setCategoryLabel(yearMonth, DashboardLayout.formatYearMonth(yearMonth, Locale.ENGLISH)));
		// Colours are set after all lines exist; the sourceColors cache keeps each source's colour
		// the same between reloads.
		lineChartData.getLines().forEach(line -> line.setColor(getSourceColor(line.getName())));
		
		return lineChartData;
	}

	private HorizontalLayout createHeader(String title, String subtitle) {
		HorizontalLayout header = new HorizontalLayout();
		header.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		header.setSpacing(true);
		return header;
	}

	// Passes the device-size flag straight to the layout, which arranges its tiles and charts.
	@Override
	public void onResize(boolean smallDevice) {
		dashboardLayout.onResize(smallDevice);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		
	}

}
