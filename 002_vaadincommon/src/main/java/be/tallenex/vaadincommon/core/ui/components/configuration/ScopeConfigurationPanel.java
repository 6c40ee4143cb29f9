package be.tallenex.vaadincommon.core.ui.components.configuration;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigCategory;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigDependencyEvaluator;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigInheritanceLevel;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigSection;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigValidationException;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationPersistedEvent;
import be.tallenex.vaadincommon.core.config.configoptions.ResolvedConfigValue;
import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.session.SessionLicenseDetails;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.util.LicenseUtil;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.HasValidationProperties;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The configuration options of one scope (APPLICATION, ACCOUNT, USER, ACCOUNT_USER_GROUP or
 * ACCOUNT_USER) for one scope entity, as a scrollable page of categories, sections and
 * {@link ConfigControl} rows.
 *
 * <p>Shown are the options that can be set on the scope, are not hidden, are open to one of the
 * user's roles and are licensed for the account (an unlicensed option with a fallback value is
 * shown, read-only, with that value). Each row shows the value in effect and where it comes from.
 * A change is saved at once; the reset button removes the value set on this scope, so the inherited
 * or default value applies again. Options and categories whose dependency is not met are hidden,
 * and values saved elsewhere (another panel or session) are shown as soon as they are saved.
 */
public class ScopeConfigurationPanel extends Composite<Scroller> {

    private final ConfigurationService configurationService;
    private final ConfigurationEventBus eventBus;
    private final String scope;
    /**
     * The scope entities the values are resolved with: the given ones, plus the context account as
     * ACCOUNT entity when none was given.
     */
    private final Map<String, AbstractEntity> entities;
    private final Map<String, List<AbstractEntity>> alternateEntitiesPerScope;
    private final Account contextAccount;
    private final Long accountId;

    private final Map<String, ConfigOption> registry;
    private final List<ConfigOption> options = new ArrayList<>();
    private final Map<String, ConfigControl> controls = new LinkedHashMap<>();
    private final Map<ConfigCategory, Component> categoryBlocks = new LinkedHashMap<>();

    private Registration persistedRegistration;
    /**
     * Set while this panel saves, so the event of its own save does not refresh it a second time.
     */
    private boolean saving;

    public ScopeConfigurationPanel(ConfigurationService configurationService,
                                   ConfigurationEventBus eventBus,
                                   String scope,
                                   Map<String, AbstractEntity> entities,
                                   Map<String, List<AbstractEntity>> alternateEntitiesPerScope,
                                   Account contextAccount,
                                   List<String> userRoles) {
        this.configurationService = configurationService;
        this.eventBus = eventBus;
        this.scope = scope;
        this.entities = new HashMap<>(entities != null ? entities : Map.of());
        if (contextAccount != null && this.entities.get("ACCOUNT") == null) {
            this.entities.put("ACCOUNT", contextAccount);
        }
        this.alternateEntitiesPerScope = alternateEntitiesPerScope != null ? alternateEntitiesPerScope : Map.of();
        this.contextAccount = contextAccount;
        this.accountId = contextAccount != null ? contextAccount.getId() : null;
        this.registry = configurationService.getConfigConfiguration().getConfigOptions();

        SessionLicenseDetails licenseDetails =
                configurationService.getLicenseDetailsForConfigurationScreen(scope, entitiesAsObjects());
        Set<String> roles = new HashSet<>(userRoles != null ? userRoles : List.of());
        registry.values().stream()
                .filter(option -> isShown(option, roles, licenseDetails))
                .sorted(Comparator.comparing(ConfigOption::getName, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(options::add);

        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setPadding(true);
        content.setSpacing(false);
        if (options.isEmpty()) {
            content.add(new Span(Translations.translate("config.no-options")));
        } else {
            buildCategories(content);
        }

        Scroller scroller = getContent();
        scroller.setContent(content);
        scroller.setSizeFull();

        refreshValues();
    }

    /**
     * The panel itself, for adding it to a layout or dialog.
     */
    public Component asComponent() {
        return this;
    }

    /**
     * Scrolls to the row of the option and puts the focus in its field. Does nothing for an option
     * this panel does not show.
     */
    public void showOption(String optionName) {
        ConfigControl control = controls.get(optionName);
        if (control == null || !control.isVisible()) {
            return;
        }
        control.scrollIntoView();
        if (control.getField() instanceof Focusable<?> focusable) {
            focusable.focus();
        }
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        UI ui = attachEvent.getUI();
        persistedRegistration = eventBus.addListener(event -> {
            if (!saving && concernsThisPanel(event)) {
                // Saves come from any session's thread; the values are reloaded under this UI's
                // lock.
                ui.access(this::refreshValues);
            }
        });
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        if (persistedRegistration != null) {
            persistedRegistration.remove();
            persistedRegistration = null;
        }
        super.onDetach(detachEvent);
    }

    private boolean isShown(ConfigOption option, Set<String> roles, SessionLicenseDetails licenseDetails) {
        if (option.getScopes() == null || !option.getScopes().contains(scope) || option.getHiddenReason() != null) {
            return false;
        }
        for (ConfigCategory category = option.getCategory(); category != null; category = category.getParentCategory()) {
            if (category.getHiddenReason() != null) {
                return false;
            }
        }
        if (option.getAccessRoles() != null && !option.getAccessRoles().isEmpty()
                && option.getAccessRoles().stream().noneMatch(roles::contains)) {
            return false;
        }
        // An option the licence does not cover is shown only when it has a value to fall back on.
        return LicenseUtil.isOptionAvailableForSubscription(option, licenseDetails)
                || option.getFeatureNotAvailableValue() != null;
    }

    /**
     * Top-level categories first, each followed by its own options (grouped by section) and then by
     * its subcategories. Categories are ordered by name, options as declared in their category.
     */
    private void buildCategories(VerticalLayout content) {
        Map<ConfigCategory, List<ConfigOption>> optionsPerCategory = new LinkedHashMap<>();
        Set<ConfigCategory> categories = new LinkedHashSet<>();
        for (ConfigOption option : options) {
            optionsPerCategory.computeIfAbsent(option.getCategory(), c -> new ArrayList<>()).add(option);
            for (ConfigCategory category = option.getCategory(); category != null; category = category.getParentCategory()) {
                categories.add(category);
            }
        }
        // Options without a category come first, without a heading.
        List<ConfigOption> uncategorized = optionsPerCategory.getOrDefault(null, List.of());
        if (!uncategorized.isEmpty()) {
            content.add(buildOptions(uncategorized));
        }
        categories.stream()
                .filter(category -> category.getParentCategory() == null)
                .sorted(Comparator.comparing(ConfigCategory::getName, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(category -> content.add(buildCategory(category, 0, categories, optionsPerCategory)));
    }

    private Component buildCategory(ConfigCategory category, int depth, Set<ConfigCategory> categories,
                                    Map<ConfigCategory, List<ConfigOption>> optionsPerCategory) {
        VerticalLayout block = new VerticalLayout();
        block.setPadding(false);
        block.setSpacing(false);
        block.setWidthFull();
        block.addClassName("config-category");
        String title = label(category.getNameI18nKey(), category.getName());
        block.add(depth == 0 ? new H3(title) : new H4(title));

        List<ConfigOption> own = new ArrayList<>(optionsPerCategory.getOrDefault(category, List.of()));
        if (category.getConfigOptions() != null) {
            // Declared order; options in the list of no category (or of another one) go last.
            List<ConfigOption> declared = category.getConfigOptions();
            own.sort(Comparator.comparingInt(option -> declared.contains(option) ? declared.indexOf(option) : Integer.MAX_VALUE));
        }
        if (!own.isEmpty()) {
            block.add(buildOptions(own));
        }

        categories.stream()
                .filter(child -> child.getParentCategory() == category)
                .sorted(Comparator.comparing(ConfigCategory::getName, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(child -> block.add(buildCategory(child, depth + 1, categories, optionsPerCategory)));

        categoryBlocks.put(category, block);
        return block;
    }

    /**
     * The rows of the options, with a heading before the first option of each section.
     */
    private Component buildOptions(List<ConfigOption> categoryOptions) {
        VerticalLayout rows = new VerticalLayout();
        rows.setPadding(false);
        rows.setWidthFull();
        ConfigSection currentSection = null;
        for (ConfigOption option : categoryOptions) {
            ConfigSection section = option.getSection();
            if (section != null && section != currentSection) {
                rows.add(new H5(label(section.getNameI18nKey(), section.getName())));
            }
            currentSection = section;
            rows.add(buildControl(option));
        }
        return rows;
    }

    private ConfigControl buildControl(ConfigOption option) {
        AbstractField<?, ?> field = ConfigOptionControlFactory.buildControl(option, accountId);
        ConfigControl control = new ConfigControl(option, field);
        if (configurationService.isConfigReadOnly(option, contextAccount)) {
            control.setPolicyReadOnly(true, configurationService.configReadOnlyReasonKey(option, contextAccount));
        }
        control.addValueChangeListener(event -> save(control, ConfigOptionControlFactory.readAsString(option, field)));
        control.addResetClickListener(event -> save(control, null));
        control.addInheritanceClickListener(event -> showInheritance(option));
        controls.put(option.getName(), control);
        return control;
    }

    /**
     * Saves the value on this scope; null removes it. A value the option's validator rejects is
     * marked on the field with the validator's message and not saved.
     */
    private void save(ConfigControl control, String value) {
        ConfigOption option = control.getOption();
        AbstractField<?, ?> field = control.getField();
        saving = true;
        try {
            configurationService.saveConfigOption(option, scope, entities.get(scope), value);
            if (field instanceof HasValidationProperties validated) {
                validated.setInvalid(false);
            }
        } catch (ConfigValidationException e) {
            if (field instanceof HasValidationProperties validated) {
                validated.setErrorMessage(e.getMessage());
                validated.setInvalid(true);
            } else {
                showError(e.getMessage());
            }
            // The rejected value stays in the field so it can be corrected.
            return;
        } catch (IllegalStateException e) {
            // Refused by the read-only policy: the stored value is shown again.
            showError(Translations.translate(configurationService.configReadOnlyReasonKey(option, contextAccount)));
        } finally {
            saving = false;
        }
        refreshValues();
    }

    /**
     * Loads the value in effect for every row and where it comes from, and shows or hides rows and
     * categories by their dependencies.
     */
    private void refreshValues() {
        Set<ConfigOption> toResolve = new LinkedHashSet<>(options);
        controllingOptionNames().stream()
                .map(registry::get)
                .filter(Objects::nonNull)
                .forEach(toResolve::add);
        Map<ConfigOption, ResolvedConfigValue> resolved = configurationService.getResolvedValues(
                toResolve, scope, entitiesAsObjects(), alternateEntitiesPerScope, false);

        for (ConfigControl control : controls.values()) {
            ResolvedConfigValue value = resolved.get(control.getOption());
            if (value == null) {
                continue;
            }
            control.setSuppressValueChange(true);
            try {
                ConfigOptionControlFactory.applyStringValue(control.getOption(), control.getField(), value.value(), accountId);
                control.applyResolved(value);
            } finally {
                control.setSuppressValueChange(false);
            }
        }

        Map<String, String> values = new HashMap<>();
        resolved.forEach((option, value) -> values.put(option.getName(), value.value()));
        Set<String> deactivated = ConfigDependencyEvaluator.computeDeactivatedOptionNames(
                registry.values(), values, registry.keySet());
        controls.forEach((name, control) -> control.setVisible(!deactivated.contains(name)));
        Set<ConfigCategory> visibleCategories = ConfigDependencyEvaluator.computeVisibleCategories(
                categoryBlocks.keySet(), options, option -> !deactivated.contains(option.getName()),
                values, registry.keySet());
        categoryBlocks.forEach((category, block) -> block.setVisible(visibleCategories.contains(category)));
    }

    /**
     * The names of the options any dependency (of an option or of a category) looks at.
     */
    private Set<String> controllingOptionNames() {
        Set<String> names = new HashSet<>();
        for (ConfigOption option : registry.values()) {
            if (option.getDependency() != null) {
                names.addAll(option.getDependency().controllingOptionNames());
            }
            for (ConfigCategory category = option.getCategory(); category != null; category = category.getParentCategory()) {
                if (category.getDependency() != null) {
                    names.addAll(category.getDependency().controllingOptionNames());
                }
            }
        }
        return names;
    }

    /**
     * Any saved option this panel shows, or that decides what it shows, can change its values.
     */
    private boolean concernsThisPanel(ConfigurationPersistedEvent event) {
        String name = event.option() != null ? event.option().getName() : null;
        return controls.containsKey(name) || controllingOptionNames().contains(name);
    }

    /**
     * A dialog listing, from the lowest scope up, the value set on each scope entity and the value
     * in effect there.
     */
    private void showInheritance(ConfigOption option) {
        List<ConfigInheritanceLevel> levels = configurationService.getInheritanceLevels(
                option, scope, entities, alternateEntitiesPerScope);

        Grid<ConfigInheritanceLevel> grid = new Grid<>();
        grid.addColumn(level -> Translations.translate("config.scope." + level.scope()))
                .setHeader(Translations.translate("config.inheritance.scope"));
        grid.addColumn(ConfigInheritanceLevel::entityLabel)
                .setHeader(Translations.translate("config.inheritance.entity"));
        grid.addColumn(ConfigInheritanceLevel::explicitValue)
                .setHeader(Translations.translate("config.inheritance.explicit-value"));
        grid.addColumn(ConfigInheritanceLevel::effectiveValue)
                .setHeader(Translations.translate("config.inheritance.effective-value"));
        grid.addColumn(level -> Translations.translate("config.origin." + level.effectiveOrigin()))
                .setHeader(Translations.translate("config.inheritance.origin"));
        grid.setItems(levels);
        grid.setAllRowsVisible(true);
        // The level being edited stands out.
        grid.setPartNameGenerator(level -> level.currentScope() ? "config-current-scope" : null);

        CommonDialog dialog = new CommonDialog(label(option.getNameI18nKey(), option.getName()));
        dialog.setContentWidth(900);
        dialog.setContent(grid);
        dialog.open();
    }

    private Map<String, Object> entitiesAsObjects() {
        return new HashMap<>(entities);
    }

    private static void showError(String message) {
        Notification notification = Notification.show(message, 5000, Notification.Position.BOTTOM_START);
        notification.addThemeVariants(NotificationVariant.ERROR);
    }

    /**
     * The translation of the key, or the plain name when there is no key or no translation.
     */
    private static String label(String key, String name) {
        if (key == null || key.isBlank()) {
            return name;
        }
        String translated = Translations.translate(key);
        return translated == null || translated.equals(key) ? name : translated;
    }
}
