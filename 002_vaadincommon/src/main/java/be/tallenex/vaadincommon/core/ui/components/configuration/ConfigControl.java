package be.tallenex.vaadincommon.core.ui.components.configuration;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigValueOrigin;
import be.tallenex.vaadincommon.core.config.configoptions.ResolvedConfigValue;
import be.tallenex.vaadincommon.core.i18n.Translations;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.shared.HasTooltip;
import com.vaadin.flow.component.shared.ThemeVariant;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;

/**
 * Composite edit row for a single configuration option: a matching form field (via
 * {@link ConfigOptionControlFactory}), a per-field reset button (visible only while the value is an
 * editable explicit override) and an "Inheritance" button.
 *
 * <p>Owns read-only / origin styling of the field.
 */
public class ConfigControl extends Div {

    /**
     * Declared order matters for what applyResolved allows: the field is editable only when the
     * option is not read-only, policyReadOnly is false and the origin is not derived from a
     * feature mapping.
     */
    private final ConfigOption option;
    private final AbstractField<?, ?> field;
    private final Button resetButton;
    private final Button inheritanceButton;
    /**
     * Set around programmatic value updates so wrapped listeners ignore them.
     */
    private boolean suppressValueChange;
    /**
     * Stays NONE until applyResolved is first called.
     */
    private ConfigValueOrigin origin = ConfigValueOrigin.NONE;
    private String originScope;
    private boolean policyReadOnly;
    private final Icon mainSystemMarker;
    private final Tooltip mainSystemMarkerTooltip;

    public ConfigControl(ConfigOption option, AbstractField<?, ?> field) {
        this.option = option;
        this.field = field;

        String labelText = resolveLabel(option);
        boolean inlineLabelField = field instanceof Checkbox;
        if (field instanceof HasLabel labelField) {
            // A Checkbox keeps its own inline label. Other fields get a null label and a separate
            // Span above the row, so the label sits over the whole field-plus-buttons row rather
            // than inside the field.
            labelField.setLabel(inlineLabelField ? labelText : null);
        }
        if (!inlineLabelField && labelText != null && !labelText.isBlank()) {
            // The field's own label is cleared, so this attribute still gives assistive technology
            // an accessible name for the field.
            field.getElement().setAttribute("aria-label", labelText);

            Span labelElement = new Span(labelText);
            labelElement.getStyle()
                    .set("display", "block")
                    .set("color", "var(--vaadin-input-field-label-color, var(--lumo-secondary-text-color))")
                    .set("font-size", "var(--vaadin-input-field-label-font-size, var(--lumo-font-size-s))")
                    .set("font-weight", "var(--vaadin-input-field-label-font-weight, 500)")
                    .set("line-height", "var(--lumo-line-height-xs)")
                    .set("margin-top", "0.25rem");
            add(labelElement);
        }

        // Stretch the editor field the full width of the control row; the companion buttons
        // (restore, inheritance) keep their intrinsic width, so only the field expands.
        if (field instanceof HasSize fieldWithSize) {
            fieldWithSize.setWidthFull();
        }

        resetButton = new Button(VaadinIcon.ROTATE_LEFT.create());
        resetButton.addThemeVariants(
                ButtonVariant.TERTIARY,
                ButtonVariant.LUMO_ICON,
                ButtonVariant.SMALL
        );
        resetButton.setTooltipText(Translations.translate("config.reset"));
        resetButton.setVisible(false);

        inheritanceButton = new Button(VaadinIcon.SITEMAP.create());
        inheritanceButton.addThemeVariants(
                ButtonVariant.TERTIARY,
                ButtonVariant.LUMO_ICON,
                ButtonVariant.SMALL
        );
        inheritanceButton.setTooltipText(Translations.translate("config.inheritance.show"));
        // Fields created by a control provider get no inheritance button.
        inheritanceButton.setVisible(option.getControlProvider() == null);

        HorizontalLayout fieldRow = new HorizontalLayout(field, resetButton, inheritanceButton);
        if (option.isSystemAdminOnly()) {
            fieldRow.addComponentAtIndex(1,
                    marker(VaadinIcon.SHIELD, "config.system-admin-only"));
        }

        // Main-system lock marker: hidden by default, shown on demand with a localized reason
        // tooltip (see setPolicyReadOnly). Placed directly after the field.
        mainSystemMarker = markerIcon(VaadinIcon.LOCK);
        // The tooltip is kept in a field so setPolicyReadOnly can replace its text later.
        mainSystemMarkerTooltip = Tooltip.forComponent(mainSystemMarker);
        mainSystemMarkerTooltip.setText(Translations.translate("config.main-system-controlled"));
        mainSystemMarker.setVisible(false);
        // Both markers are inserted at index 1, so the lock ends up before the shield. The
        // resulting order is field, lock, shield, reset, inheritance.
        fieldRow.addComponentAtIndex(1, mainSystemMarker);

        // The field takes up the leftover horizontal space of the row.
        fieldRow.setWidthFull();
        fieldRow.setAlignItems(FlexComponent.Alignment.CENTER);
        fieldRow.setSpacing(true);
        fieldRow.setPadding(false);
        if (field instanceof HasSize) {
            fieldRow.expand(field);
        } else {
            fieldRow.setFlexGrow(1, field);
        }

        // Stretch this edit row the full width of whatever container it is added to.
        setWidthFull();
        add(fieldRow);

        String description = resolveDescription(option);
        if (description != null && !description.isBlank()) {
            Span descriptionSpan = new Span(description);
            descriptionSpan.getStyle()
                    .set("display", "block")
                    .set("color", "var(--vaadin-text-color-secondary)")
                    .set("font-size", "var(--aura-font-size-xs, var(--lumo-font-size-xs))")
                    .set("line-height", "var(--aura-line-height-s, var(--lumo-line-height-s))")
                    .set("margin-top", "0.25rem");
            add(descriptionSpan);
        }
    }

    private static Icon marker(VaadinIcon icon, String tooltipKey) {
        Icon glyph = markerIcon(icon);
        Tooltip.forComponent(glyph).setText(Translations.translate(tooltipKey));
        return glyph;
    }

    /** The styled icon used by the row's markers (system-admin shield, main-system lock). */
    private static Icon markerIcon(VaadinIcon icon) {
        Icon glyph = icon.create();
        glyph.setSize("var(--lumo-icon-size-s)");
        glyph.getStyle().set("color", "var(--vaadin-text-color-secondary)");
        return glyph;
    }

    private static String resolveLabel(ConfigOption option) {
        String labelKey = option.getNameI18nKey();
        String label = labelKey != null && !labelKey.isBlank()
                ? Translations.translate(labelKey)
                : option.getName();
        // A translation equal to its key counts as missing, so the plain option name is used
        // instead.
        if (label == null || label.equals(labelKey)) {
            label = option.getName();
        }
        return label;
    }

    private static String resolveDescription(ConfigOption option) {
        String key = option.getDescriptionI18nKey();
        if (key != null && !key.isBlank()) {
            String translated = Translations.translate(key);
            // A missing translation (null or echoing the key) falls back to the raw description,
            // which may itself be null.
            if (translated != null && !translated.equals(key)) {
                return translated;
            }
        }
        return option.getDescription();
    }

    public ConfigOption getOption() {
        return option;
    }

    public AbstractField<?, ?> getField() {
        return field;
    }

    /**
     * Marks this control as read-only <em>by main-system policy</em> and shows a small lock marker
     * with a <em>generic</em> reason tooltip. Independent of the option's own {@code readOnly} flag;
     * the read-only state itself is applied by {@link #applyResolved}.
     */
    public void setPolicyReadOnly(boolean policyReadOnly) {
        setPolicyReadOnly(policyReadOnly, "config.main-system-controlled");
    }

    /**
     * {@link #setPolicyReadOnly(boolean)} with a <em>specific</em> reason: the lock tooltip carries the
     * translation of {@code reasonKey} instead of the generic message; {@code null} falls back to the
     * generic message.
     */
    public void setPolicyReadOnly(boolean policyReadOnly, String reasonKey) {
        // This only records the flag and updates the marker. The field's read-only state changes
        // on the next applyResolved call.
        this.policyReadOnly = policyReadOnly;
        // The text is refreshed even when unlocking, so a later lock without a reason key never
        // shows a stale specific reason.
        mainSystemMarkerTooltip.setText(Translations.translate(
                reasonKey != null ? reasonKey : "config.main-system-controlled"));
        mainSystemMarker.setVisible(policyReadOnly);
    }

    /** The tooltip text currently set on the main-system lock marker (diagnostics/tests). */
    String getLockReasonText() {
        return mainSystemMarkerTooltip.getText();
    }

    /** Whether the main-system lock marker is currently shown (diagnostics/tests). */
    boolean isLockMarkerVisible() {
        return mainSystemMarker.isVisible();
    }

    /**
     * While suppressed, listeners registered via {@link #addValueChangeListener} are not notified of
     * value changes.
     */
    public boolean isSuppressValueChange() {
        return suppressValueChange;
    }

    public void setSuppressValueChange(boolean suppressValueChange) {
        this.suppressValueChange = suppressValueChange;
    }

    /**
     * Registers a value-change listener that is skipped while {@link #isSuppressValueChange()} is true.
     */
    public Registration addValueChangeListener(HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Object>> listener) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        HasValue<?, Object> valueField = (HasValue) field;
        // The flag is read when each event fires, not at registration. Toggling it affects
        // listeners that are already registered. Removing the returned registration removes the
        // wrapper.
        Registration registration = valueField.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Object>>) event -> {
            if (suppressValueChange) {
                return;
            }
            listener.valueChanged(event);
        });
        return registration;
    }

    public Registration addResetClickListener(ComponentEventListener<ClickEvent<Button>> listener) {
        return resetButton.addClickListener(listener);
    }

    public Registration addInheritanceClickListener(ComponentEventListener<ClickEvent<Button>> listener) {
        return inheritanceButton.addClickListener(listener);
    }

    /**
     * Applies the resolved origin + value semantics: read-only + origin styling for derived origins,
     * a reset button only for an editable EXPLICIT override, highlighting for an INHERITED value.
     */
    public void applyResolved(ResolvedConfigValue resolved) {
        origin = resolved.origin();
        originScope = resolved.originScope();

        // Read-only if the option is declared read-only, if it is pinned read-only by main-system
        // policy, or if the value is derived from a feature mapping (FEATURE_FALLBACK / FEATURE_FORCED).
        boolean editable = !option.isReadOnly()
                && !policyReadOnly
                && origin != ConfigValueOrigin.FEATURE_FALLBACK
                && origin != ConfigValueOrigin.FEATURE_FORCED;
        ((HasValue<?, ?>) field).setReadOnly(!editable);

        // Restore button only for an explicit override that is editable.
        resetButton.setVisible(editable && origin == ConfigValueOrigin.EXPLICIT);

        // All origin classes are removed first, so at most one remains after each call and
        // repeated calls never accumulate classes.
        getElement().getClassList().remove("config-origin-explicit");
        getElement().getClassList().remove("config-origin-inherited");
        getElement().getClassList().remove("config-origin-default");
        getElement().getClassList().remove("config-origin-readonly");
        if (field instanceof HasTooltip tooltipField) {
            // Clears a previous "inherited from" tooltip when the origin changes away from
            // INHERITED.
            tooltipField.setTooltipText(null);
        }

        switch (origin) {
            case EXPLICIT -> getElement().getClassList().add("config-origin-explicit");
            case INHERITED -> {
                getElement().getClassList().add("config-origin-inherited");
                // Needs a known scope. The scope name is translated through the key
                // "config.scope.<scope>".
                if (originScope != null && field instanceof HasTooltip inheritedField) {
                    inheritedField.setTooltipText(Translations.translate(
                            "config.inherited-from",
                            Translations.translate("config.scope." + originScope)));
                }
            }
            case DEFAULT -> getElement().getClassList().add("config-origin-default");
            // NONE also gets the read-only styling, even though the field may still be editable.
            case FEATURE_FALLBACK, FEATURE_FORCED, NONE -> getElement().getClassList().add("config-origin-readonly");
            default -> {
            }
        }
    }

    public ConfigValueOrigin getOrigin() {
        return origin;
    }

    public String getOriginScope() {
        return originScope;
    }
}
