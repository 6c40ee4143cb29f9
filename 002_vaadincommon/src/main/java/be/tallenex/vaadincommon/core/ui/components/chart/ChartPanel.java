/*
 * Wraps a single ApexCharts chart in a Div and rebuilds it whenever the data changes. Both
 * update() and reload() remove the current chart, store the data and call the subclass's
 * initChart(). That method reads getData() and hands a new chart to setChart(), after which the
 * remembered width and height are reapplied so the new chart matches the panel.
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

import com.github.appreciated.apexcharts.ApexCharts;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.html.Div;

@NpmPackage(value = "@webcomponents/shadycss", version = "1.11.2")
public abstract class ChartPanel<T>  extends Div {
    private final String chartTitle;
    private final ChartDataProvider<T> dataProvider;
    private ApexCharts apexCharts;
    private String height;
    private String width;
    private T data;

    private boolean widthFull;

    public ChartPanel(String chartTitle, ChartDataProvider<T> dataProvider) {
        this.chartTitle = chartTitle;
        this.dataProvider = dataProvider;
    }

    /**
     * The data must be stored before the abstract initChart() runs, since subclasses read it back
     * through getData().
     */
    private void initChart(T data) {
        this.data = data;
        initChart();
    }

    protected void setChart(ApexCharts apexCharts) {
        this.apexCharts = apexCharts;
        add(new Component[]{apexCharts});
    }

    @Override
    public void setHeight(String height) {
        this.height = height;
        super.setHeight(height);
        if (apexCharts != null) {
            apexCharts.setHeight(height);
        }
    }

    @Override
    public void setWidth(String width) {
        this.width = width;
        super.setWidth(width);
        if (apexCharts != null) {
            apexCharts.setWidth(width);
        }
        widthFull = false;
    }

    /**
     * setWidth() clears widthFull, so the flag is saved first and restored afterwards; otherwise a
     * full-width panel would lose that state on every rebuild.
     */
    protected void updateSize() {
        boolean full = widthFull;
        if (width != null) {
            setWidth(width);
        }
        widthFull = full;
        if (height != null) {
            setHeight(height);
        }
    }

    /**
     * This only detaches the chart from the panel; the field keeps the old instance until
     * setChart() replaces it.
     */
    protected void removeChart() {
        if (apexCharts != null) {
            remove(new Component[]{apexCharts});
        }
    }

    public void reload() {
        removeChart();
        initChart(getData());
        updateSize();
    }

    /**
     * Fetches fresh data from the provider, passes it through correctData() and rebuilds; without
     * a provider it throws instead of drawing nothing.
     */
    public void update() {
        if (dataProvider == null) {
            throw new RuntimeException("DataProvider is not initialized!!");
        }
        update(correctData(dataProvider.getData()));
    }

    protected T correctData(T data) {
        return data;
    }

    /**
     * Unlike update(), data given here skips correctData().
     */
    public void update(T data) {
        removeChart();
        initChart(data);
        updateSize();
    }

    public String getChartTitle() {
        return chartTitle;
    }

    abstract public void initChart();

    public T getData() {
        return data;
    }

    public boolean isWidthFull() {
        return widthFull;
    }

    @Override
    public void setWidthFull() {
        super.setWidthFull();
        widthFull = true;
    }
}
