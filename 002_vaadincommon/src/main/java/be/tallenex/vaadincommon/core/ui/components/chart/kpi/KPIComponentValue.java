/*
 * Holds one KPI reading with its target and its lowest and highest target values, all of the same
 * type T. Every field starts as null and is set on its own, and no setter checks that the lowest,
 * target and highest values are in order.
 */
package be.tallenex.vaadincommon.core.ui.components.chart.kpi;

public class KPIComponentValue<T> {
    private T kpiValue;
    private T lowestTargetValue;
    private T targetValue;
    private T highestTargetValue;

    public void setKpiValue(T kpiValue) {
        this.kpiValue = kpiValue;
    }

    public void setTargetValue(T targetValue) {
        this.targetValue = targetValue;
    }

    public T getKpiValue() {
        return kpiValue;
    }

    public T getTargetValue() {
        return targetValue;
    }

    public T getLowestTargetValue() {
        return lowestTargetValue;
    }

    public void setLowestTargetValue(T lowestTargetValue) {
        this.lowestTargetValue = lowestTargetValue;
    }

    public T getHighestTargetValue() {
        return highestTargetValue;
    }

    public void setHighestTargetValue(T highestTargetValue) {
        this.highestTargetValue = highestTargetValue;
    }
}
