/*
 * Drives the subscription configuration screens through the browserless tester, signed in as
 * system administrator, and checks the results through the services and repositories. Before each
 * test, the active configuration is remembered and license.enabled is switched on in the live
 * properties bean. The features list is also created if it is missing. After each test, the switch
 * goes off and the remembered configuration is reactivated. The helpers reach editors through the
 * current master-detail view and read private editor fields by reflection. addTier reports whether
 * a price-tier dialog accepted its input by checking whether the dialog closed.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;
import be.tallenex.vaadincommon.core.services.PricingDimensionService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;
import be.tallenex.vaadincommon.core.views.crud.View;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionConfigurationView;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionformula.FormulaDimensionEditor;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Subscription configurations — create, edit, activate, deactivate, delete — with
 * their formulas (features, dimensions, price tiers, translations), pricing dimensions, licence
 * durations and preview. These screens exist only in a program that sells licences: each test switches
 * license.enabled on (and back off) in the running program, which has the system account's features
 * list such a program seeds.
 */
class SubscriptionConfigurationScreensTest extends SysAdminBrowserlessBase {

    @Autowired
    SubscriptionConfigurationService configurationService;
    @Autowired
    PricingDimensionService pricingDimensionService;
    @Autowired
    LicenseDurationService licenseDurationService;
    @Autowired
    SubscriptionFormulaRepository formulaRepository;
    @Autowired
    ApplicationListService applicationListService;
    @Autowired
    SubscriptionTranslationService translationService;

    /**
     * Captured before the tests change which configuration is active, so that restore can put it
     * back.
     */
    private Optional<SubscriptionConfiguration> activeBefore;

    @Autowired
    CommonApplicationProperties applicationProperties;

    @BeforeEach
    void sellLicences() {
        // Read before the switch is turned on, because every later step may change the active
        // configuration.
        activeBefore = configurationService.getActiveConfiguration();
        licenceSwitch(true);
        // The formula editor's feature picker needs the system features list. It is created under
        // the system account (-1) only when it is missing, so repeated runs on one database reuse
        // it.
        if (applicationListService.findSystemListByCode(ApplicationListService.FEATURES_LIST_CODE).isEmpty()) {
            applicationListService.createList(-1L, ApplicationListService.FEATURES_LIST_CODE, "Features", null);
        }
    }

    private void licenceSwitch(boolean enabled) {
        // The injected bean may be a Spring proxy. Setting the field on the unwrapped target makes
        // the change reach the object that the running screens actually read.
        CommonApplicationProperties properties = AopTestUtils.getTargetObject(applicationProperties);
        ReflectionTestUtils.setField(properties, "licenseEnabled", enabled);
    }

    @AfterEach
    void restore() {
        licenceSwitch(false);
        // Each test may activate, deactivate or delete configurations. Reactivating the earlier
        // one keeps the other tests, which expect an active configuration, working.
        activeBefore.ifPresent(config -> configurationService.activate(config.getId()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        return (T) ReflectionTestUtils.getField(owner, name);
    }

    private EditorView<?> editor() {
        // Works only while the current view is a CRUD View laid out with a detail pane, which is
        // true of every screen these tests open. The cast fails on any other view.
        return ((LayoutWithDetail<?, ?>) ((View<?>) getCurrentView()).getLayout()).getEditorView();
    }

    private void go(String route) {
        UI.getCurrent().navigate(route);
    }

    private Button button(String key) {
        // Finds the first button whose caption equals the key's translation in the current locale,
        // so a key with no translation would not match a button.
        return $(Button.class).withText(Translations.translate(key)).first();
    }

    private boolean shows(String text) {
        // Headings are checked as well as spans, because a text that is not in a span may still be
        // shown as an H3.
        return $(Span.class).withTextContaining(text).exists()
                || $(com.vaadin.flow.component.html.H3.class).withTextContaining(text).exists();
    }

    private void save() {
        test(editor().getSave()).click();
    }

    @Test
    void systemAdminBuildsAConfigurationWithAFormulaPreviewsItActivatesAndDeletesIt() {
        String suffix = unique();
        // The feature item goes into the system features list that sellLicences ensures exists.
        // Its value carries the suffix so that the formula's feature can be asserted exactly.
        ApplicationListItem feature = applicationListService.createApplicationListItem(
                applicationListService.findSystemListByCode("features").orElseThrow().getId(),
                "feature-" + suffix, "Feature " + suffix, 0, true);

        // the configuration
        navigate(SubscriptionConfigurationView.class);
        test(button("subscription-configuration.create")).click();
        test(this.<TextField>field(editor(), "nameField")).setValue("cfg-" + suffix);
        save();
        // The configuration is looked up by its unique name, because the create screen does not
        // hand back the saved entity. Its uuid then builds the manage routes.
        SubscriptionConfiguration config = configurationService.findAll().stream()
                .filter(c -> c.getName().equals("cfg-" + suffix)).findFirst().orElseThrow();
        String manage = "subscription-configurations/manage/" + config.getUuid();

        // a pricing dimension
        go(manage + "/dimensions");
        test(button("pricing-dimension.create")).click();
        test(this.<TextField>field(editor(), "codeField")).setValue("seats-" + suffix);
        test(this.<TextField>field(editor(), "nameField")).setValue("Seats " + suffix);
        test(this.<TextField>field(editor(), "unitField")).setValue("seat");
        test(this.<TextField>field(editor(), "unitPluralField")).setValue("seats");
        save();
        PricingDimension dimension = pricingDimensionService.findByCode("seats-" + suffix).orElseThrow();
        // Proves that a dimension created under a configuration's manage route is attached to that
        // configuration.
        assertThat(dimension.getSubscriptionConfiguration().getId()).isEqualTo(config.getId());

        // a licence duration
        go(manage + "/durations");
        test(button("license-duration.create")).click();
        test(this.<TextField>field(editor(), "nameField")).setValue("Three " + suffix);
        test(this.<IntegerField>field(editor(), "durationMonthsField")).setValue(3);
        save();
        // An unpaged query with a null filter returns every duration of the configuration, among
        // which the new one must appear.
        assertThat(licenseDurationService.findBySubscriptionConfigurationId(config.getId(), null,
                org.springframework.data.domain.Pageable.unpaged()).getContent())
                .extracting(d -> d.getName()).contains("Three " + suffix);

        // a formula with a feature, the dimension with two price tiers, and a Dutch name
        go(manage + "/formulas");
        test(button("subscription.management.create")).click();
        EditorView<?> formulaEditor = editor();
        test(this.<TextField>field(formulaEditor, "nameField")).setValue("Formula " + suffix);
        // priceField is set directly rather than through a tester.
        this.<BigDecimalField>field(formulaEditor, "priceField").setValue(new BigDecimal("10"));
        test(this.<IntegerField>field(formulaEditor, "durationField")).setValue(12);
        ComboBox<ApplicationListItem> newFeature = field(formulaEditor, "newFeatureField");
        newFeature.setValue(feature);
        // The add button is the first button in the feature combo box's parent layout. Clicking it
        // moves the chosen feature onto the formula.
        test($(Button.class, newFeature.getParent().orElseThrow()).first()).click();

        test(button("subscription-management.dimensions.add")).click();
        Dialog addDimension = $(Dialog.class).last();
        $(ComboBox.class, addDimension).first().setValue(dimension);
        test($(Button.class, addDimension).withText(Translations.translate("common.add")).first()).click();
        // Two tiers are added: 1 to 10 seats at 2, and from 11 with no upper bound at 1.
        addTier(1, 10, "2");
        addTier(11, null, "1");

        Component translations = field(formulaEditor, "translations");
        // Selects the tab at index 1 before the text field inside the translations component is
        // queried.
        $(TabSheet.class).first().setSelectedIndex(1);
        TextField dutchName = $(TextField.class, translations).first();
        test(dutchName).setValue("Formule " + suffix);
        save();

        SubscriptionFormula formula = formulaRepository.findAll().stream()
                .filter(f -> ("Formula " + suffix).equals(f.getName())).findFirst().orElseThrow();
        assertThat(formula.getSubscriptionConfiguration().getId()).isEqualTo(config.getId());
        assertThat(formula.getFeatures()).extracting(ApplicationListItem::getValue).containsExactly("feature-" + suffix);
        assertThat(formula.getDimensions()).singleElement().satisfies(d -> assertThat(d.getPriceTiers()).hasSize(2));
        // For 12 seats, 32 is the formula price of 10, plus 10 seats at 2 in the first tier, plus
        // 2 seats at 1 in the second tier.
        assertThat(formula.calculateTotalPrice(Map.of("seats-" + suffix, 12))).isEqualByComparingTo("32");
        assertThat(translationService.formulaName(formula, "nl")).isEqualTo("Formule " + suffix);

        // the preview shows the formula as a buyer would see it, and no longer once it goes on to
        // another configuration's preview
        go(manage + "/preview");
        assertThat(shows("Formula " + suffix)).isTrue();
        // A second configuration is created through the service so that its preview can be
        // compared. It is deleted right after, so no other test sees it.
        SubscriptionConfiguration other = configurationService.create(new SubscriptionConfiguration("other-" + suffix, null));
        go("subscription-configurations/manage/" + other.getUuid() + "/preview");
        // The preview is scoped to its configuration, so the formula must not appear under the
        // other configuration.
        assertThat(shows("Formula " + suffix)).isFalse();
        configurationService.delete(other.getId());

        // activate (through the confirmation), deactivate and delete
        navigate(SubscriptionConfigurationView.class);
        // Activation asks for confirmation, which is accepted on the next line. Deactivation below
        // takes effect on its click alone.
        test(actionOf(config, "subscription-configuration.action.activate")).click();
        test($(ConfirmDialog.class).last()).confirm();
        assertThat(configurationService.getActiveConfiguration()).get().extracting(c -> c.getId()).isEqualTo(config.getId());

        test(actionOf(config, "subscription-configuration.action.deactivate")).click();
        assertThat(configurationService.hasActiveConfiguration()).isFalse();

        // Deletion goes through the row's edit action, then the editor's delete button, then a
        // confirmation.
        test(actionOf(config, "subscription-configuration.action.edit")).click();
        test(editor().getDelete()).click();
        test($(ConfirmDialog.class).last()).confirm();
        assertThat(configurationService.findById(config.getId())).isEmpty();
    }

    @Test
    void refusesABlankNameDeletingTheActiveConfigurationAndOverlappingPriceTiers() {
        String suffix = unique();
        // Relies on an active configuration already existing in the database. The test fails here
        // if there is none.
        SubscriptionConfiguration active = configurationService.getActiveConfiguration().orElseThrow();
        navigate(SubscriptionConfigurationView.class);
        test(actionOf(active, "subscription-configuration.action.edit")).click();
        test(editor().getDelete()).click();
        test($(ConfirmDialog.class).last()).confirm();
        // The delete was refused: the active configuration is still stored.
        assertThat(configurationService.findById(active.getId())).isPresent();
        // Closes the refusal message so that its dialog cannot catch the later
        // $(Dialog.class).last() queries.
        $(MessageDialog.class).all().forEach(MessageDialog::close);

        test(button("subscription-configuration.create")).click();
        // A name made only of spaces is blank. The check below proves that no blank-named
        // configuration was saved, whatever the screen showed.
        test(this.<TextField>field(editor(), "nameField")).setValue("  ");
        save();
        assertThat(configurationService.findAll()).noneMatch(c -> c.getName().isBlank());

        SubscriptionConfiguration config = configurationService.create(new SubscriptionConfiguration("cfg-" + suffix, null));
        // The dimension is prepared through the service, not the screen. It is marked active and
        // tied to the new configuration, so the add-dimension dialog on that configuration's
        // formula screen can offer it.
        PricingDimension seats = new PricingDimension("seats-" + suffix, "Seats", "seat", "seats");
        seats.setActive(true);
        seats.setSubscriptionConfiguration(config);
        seats = pricingDimensionService.save(seats);
        UI.getCurrent().navigate("subscription-configurations/manage/" + config.getUuid() + "/formulas");
        test(button("subscription.management.create")).click();
        test(button("subscription-management.dimensions.add")).click();
        Dialog addDimension = $(Dialog.class).last();
        $(ComboBox.class, addDimension).first().setValue(seats);
        test($(Button.class, addDimension).withText(Translations.translate("common.add")).first()).click();
        // The first tier, 1 to 10, is accepted. The next three are refused: 5 to 15 overlaps 1 to
        // 10, 20 to 15 ends below its start, and -1 is a negative price.
        assertThat(addTier(1, 10, "2")).isTrue();
        assertThat(addTier(5, 15, "1")).as("overlap").isFalse();
        assertThat(addTier(20, 15, "1")).as("to below from").isFalse();
        assertThat(addTier(11, null, "-1")).as("negative price").isFalse();
        // An open-ended tier starting at 11 fits right after 10 and is accepted.
        assertThat(addTier(11, null, "1")).isTrue();
        FormulaDimensionEditor dimensions = field(editor(), "formulaDimensionEditor");
        // Only the two accepted tiers remain on the formula's first dimension, in order of their
        // start counts.
        assertThat(dimensions.getFormulaDimensions().getFirst().getPriceTiers())
                .extracting(t -> t.getFromCount()).containsExactly(1, 11);
    }

    /** The action button of the configuration's row in the list. */
    private Button actionOf(SubscriptionConfiguration config, String titleKey) {
        // Walks the rows of the first ResponsiveGrid and matches on id rather than name. Column 3
        // holds the row's action buttons, told apart by their translated title attribute. single()
        // fails unless exactly one button matches.
        var grid = test($(ResponsiveGrid.class).first());
        for (int row = 0; row < grid.size(); row++) {
            if (((SubscriptionConfiguration) grid.getRow(row)).getId().equals(config.getId())) {
                Component actions = grid.getCellComponent(row, 3);
                return $(Button.class, actions).withAttribute("title", Translations.translate(titleKey)).single();
            }
        }
        throw new AssertionError("no row for " + config.getName());
    }

    /** Adds a price tier through its dialog; false when the dialog refuses it. */
    private boolean addTier(int from, Integer to, String price) {
        // Clicks the last "add price tier" button on the page.
        test($(Button.class).withText(Translations.translate("subscription-management.price-tiers.add")).last()).click();
        Dialog dialog = $(Dialog.class).last();
        // The first integer field is the tier's start and the second is its end. A null end leaves
        // the tier without an upper bound.
        List<IntegerField> ints = $(IntegerField.class, dialog).all();
        ints.get(0).setValue(from);
        ints.get(1).setValue(to);
        $(BigDecimalField.class, dialog).first().setValue(new BigDecimal(price));
        test($(Button.class, dialog).withText(Translations.translate("common.save")).first()).click();
        // A dialog that is still open after save has refused the tier. Closing it keeps
        // $(Dialog.class).last() pointing at the next dialog this helper opens.
        if (dialog.isOpened()) {
            dialog.close();
            return false;
        }
        return true;
    }
}
