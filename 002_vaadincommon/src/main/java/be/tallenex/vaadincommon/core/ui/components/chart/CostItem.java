package be.tallenex.vaadincommon.core.ui.components.chart;

import java.math.BigDecimal;

/**
 * One slice of a CostChart: its label, its amount and the colour used with custom colours.
 */
public class CostItem {
    private final String name;
    private final BigDecimal value;
    private final String color;

    public CostItem(String name, BigDecimal value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
