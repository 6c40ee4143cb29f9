/*
 * Shows a named KPI card with a formatted value, a target badge and an evolution badge, each
 * coloured through theme names. update() pulls a value bundle from the provider and applies the
 * value and then the three targets one by one. Each of those setters re-renders the target badge,
 * so the last render reflects all four. The evolution badge is driven separately by
 * setEvolutionPercent() and setTresholdValue() and changes only once both are set.
 */
package be.tallenex.vaadincommon.core.ui.components.chart.kpi;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.session.BrowserLocaleFormat;
import be.tallenex.vaadincommon.core.ui.util.css.badge.BadgeColor;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;

import org.vaadin.lineawesome.LineAwesomeIcon;

@StyleSheet("context://styles/kpi-component.css")
public class KPIComponent<T extends Comparable<T>> extends VerticalLayout {
    private final Span kpiValueSpan;
    private final Span evolutionSpan;
    private final Span targetSpan;
    private final KpiValueFormatter<T> valueFormatter;
    private final TargetDiffCalculator<T> targetDiffCalculator;
    /**
     * When true, target differences are negated before colouring and display, so falling below a
     * target counts as being over it.
     */
    private final boolean inverseLabelColors;
    private final KPIComponentValueProvider<T> valueProvider;
    private T evolutionPercent;
    private T tresholdValue;
    private T realisticTargetValue;
    private T value;
    private T highestTargetValue;
    private T lowestTargetValue;

    public KPIComponent(String name, KpiValueFormatter<T> valueFormatter, TargetDiffCalculator<T> targetDiffCalculator, KPIComponentValueProvider<T> valueProvider) {
        this(name, valueFormatter, targetDiffCalculator, false, valueProvider);
    }
    /**
     * Both badge spans are created and rendered before any value exists, so they start empty and
     * without a theme; the target badge is placed before the evolution badge.
     */
    public KPIComponent(String name, KpiValueFormatter<T> valueFormatter, TargetDiffCalculator<T> targetDiffCalculator, boolean inverseLabelColors, KPIComponentValueProvider<T> valueProvider) {
        this.valueFormatter = valueFormatter;
        this.targetDiffCalculator = targetDiffCalculator;
        this.inverseLabelColors = inverseLabelColors;
        this.valueProvider = valueProvider;
        addClassName("kpi");

        Span nameSpan = new Span(name);
        nameSpan.addClassName("kpi-name");
        add(nameSpan);

        kpiValueSpan = new Span();
        kpiValueSpan.addClassName("kpi-value");
        add(kpiValueSpan);

        evolutionSpan = new Span();
        updateEvolutionSpan();

        targetSpan = new Span();
        updateTargetSpan();
        add(targetSpan, evolutionSpan);
    }

    /**
     * A null value renders as "NA" and never reaches the formatter.
     */
    private String formatValue(T value) {
        return value == null ? "NA" : valueFormatter.format(value);
    }

    /**
     * This uses T's toString, so no locale formatting applies here, unlike the target badge.
     */
    private String formatEvolutionPercent(T evolutionPercent) {
        return evolutionPercent+"%";
    }

    /**
     * When the evolution equals the threshold, no theme is set, so the badge keeps its previous
     * theme; when either value is null, the text and theme stay as they were.
     */
    private void updateEvolutionSpan() {
        // Change evolution span if both the evolution and the threshold value are set
        if (evolutionPercent != null && tresholdValue != null) {
            evolutionSpan.setText(formatEvolutionPercent(evolutionPercent));

            if (evolutionPercent.compareTo(tresholdValue) > 0) {
                setSuccessTheme(evolutionSpan);
            } else if (evolutionPercent.compareTo(tresholdValue) < 0) {
                setErrorTheme(evolutionSpan);
            } else {
                // Value is equal to the threshold
                System.out.println("The value is equal to 0.");
            }
        }
    }

    private void setSuccessTheme(Span span) {
        setTheme(span, BadgeColor.SUCCESS);
    }

    private void setErrorTheme(Span span) {
        setTheme(span, BadgeColor.ERROR);
    }

    private void unsetTheme(Span span) {
        setTheme(span, null);
    }
    /**
     * Clears every theme on the span before adding the new one, so at most one badge colour is
     * active; a null colour leaves the span without a theme.
     */
    private void setTheme(Span span, BadgeColor badgeColor) {
        span.getElement().getThemeList().clear();
        if (badgeColor != null) {
            span.getElement().getThemeList().add(badgeColor.getThemeName());
        }
    }

    /**
     * Constant names become part of translation keys such as target-type.HIGHEST, so renaming a
     * constant changes the key that is looked up.
     */
    private enum TargetType {
        HIGHEST,
        REALISTIC,
        LOWEST,
    }

    private enum TargetDiffType {
        OVER,
        UNDER
    }

    /**
     * Rebuilds the badge from scratch on each call. Each target's difference comes from the
     * calculator, multiplied by 100 and negated when inverseLabelColors is set. The first positive
     * difference wins, checked from the highest to the realistic to the lowest target. Example:
     * differences of -0.05 for the highest and 0.1 for the realistic target give -5 and 10, so the
     * realistic target wins with the normal theme and +10%. With the inverse flag they become 5
     * and -10, so the highest target wins with the success theme.
     */
    private void updateTargetSpan() {
        targetSpan.removeAll();

        if (value != null) {
            Double lowestTargetDiff = lowestTargetValue != null ? targetDiffCalculator.calculate(value, lowestTargetValue).doubleValue() * 100 : null;
            Double targetDiff = realisticTargetValue != null ? targetDiffCalculator.calculate(value, realisticTargetValue).doubleValue() * 100 : null;
            Double highestTargetDiff = highestTargetValue != null ? targetDiffCalculator.calculate(value, highestTargetValue).doubleValue() * 100 : null;
            int factor = inverseLabelColors ? -1 : 1;
            Double lowestTargetColorDiff = lowestTargetDiff != null ? lowestTargetDiff * factor : null;
            Double targetColorDiff = targetDiff != null ? targetDiff * factor : null;
            Double highestTargetColorDiff = highestTargetDiff != null ? highestTargetDiff * factor : null;
            Double diff = null;
            TargetType targetType = null;
            TargetDiffType targetDiffType = null;
            T targetValue = null;

            if (highestTargetColorDiff != null && highestTargetColorDiff.compareTo(0d) > 0) {
                setSuccessTheme(targetSpan);
                diff = highestTargetColorDiff;
                targetType = TargetType.HIGHEST;
                targetDiffType = TargetDiffType.OVER;
                targetValue = highestTargetValue;
            } else if (targetColorDiff != null && targetColorDiff.compareTo(0d) > 0) {
                setTheme(targetSpan, BadgeColor.NORMAL);
                diff = targetColorDiff;
                targetType = TargetType.REALISTIC;
                targetDiffType = TargetDiffType.OVER;
                targetValue = realisticTargetValue;
            } else if (lowestTargetColorDiff != null) {
                // A difference of exactly zero is not above zero, so a value exactly at the lowest
                // target is shown as under it, with the error theme.
                if (lowestTargetColorDiff.compareTo(0d) > 0) {
                    setTheme(targetSpan, BadgeColor.CONTRAST);
                    diff = lowestTargetColorDiff;
                    targetType = TargetType.LOWEST;
                    targetDiffType = TargetDiffType.OVER;
                    targetValue = lowestTargetValue;
                } else {
                    setErrorTheme(targetSpan);
                    diff = lowestTargetColorDiff;
                    targetType = TargetType.LOWEST;
                    targetDiffType = TargetDiffType.UNDER;
                    targetValue = lowestTargetValue;
                }
            } else {
                // This is reached when no lowest target exists and no higher target is beaten, so
                // the badge stays empty and without a theme.
                unsetTheme(targetSpan);
            }

            if (diff != null) {
                // The tooltip text combines the translated over or under word, the target name and
                // the target formatted like the main value.
                String infoText = Translations.translate("kpi-target-text",
                        Translations.translate("target-diff-type." + targetDiffType),
                        Translations.translate("target-type." + targetType),
                        formatValue(targetValue)
                );
                // The number shown is the sign-adjusted difference, so the inverse flag flips the
                // displayed sign too; only positive values get an explicit plus.
                Span text = new Span((diff > 0 ? " +" : " ") + BrowserLocaleFormat.browserLocaleFormat().formatPercentage(diff) + "% ");
                targetSpan.add(LineAwesomeIcon.BULLSEYE_SOLID.create(), text);

                // Add tooltip
                Tooltip.forComponent(text)
                        .withText(infoText)
                        .withPosition(Tooltip.TooltipPosition.TOP_START);
            }
        } else {
            // Without a value no difference can be computed, so the badge, emptied above, also
            // loses its theme here.
            unsetTheme(targetSpan);
        }


    }

    public void setEvolutionPercent(T evolutionPercent) {
        this.evolutionPercent = evolutionPercent;
        updateEvolutionSpan();
    }

    public void setTresholdValue(T tresholdValue) {
        this.tresholdValue = tresholdValue;
        updateEvolutionSpan();
    }

    private void setLowestTargetValue(T lowestTargetValue) {
        this.lowestTargetValue = lowestTargetValue;
        updateTargetSpan();
    }
    public void setRealisticTargetValue(T realisticTargetValue) {
        this.realisticTargetValue = realisticTargetValue;
        updateTargetSpan();
    }
    private void setHighestTargetValue(T highestTargetValue) {
        this.highestTargetValue = highestTargetValue;
        updateTargetSpan();
    }

    public void setValue(T value) {
        this.value = value;
        kpiValueSpan.setText(formatValue(value));
        updateTargetSpan();
    }

    /**
     * A bundle with all targets causes four target renders, one per setter; the provider's result
     * is dereferenced directly, so it must not be null.
     */
    public void update() {
        KPIComponentValue<T> kpiComponentValue = valueProvider.getValue();
        setValue(kpiComponentValue.getKpiValue());
        setLowestTargetValue(kpiComponentValue.getLowestTargetValue());
        setRealisticTargetValue(kpiComponentValue.getTargetValue());
        setHighestTargetValue(kpiComponentValue.getHighestTargetValue());
    }
}
