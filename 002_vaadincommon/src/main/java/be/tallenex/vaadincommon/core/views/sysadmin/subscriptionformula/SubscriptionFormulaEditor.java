/*
 * Builds the edit form for a SubscriptionFormula: bound fields for its basic properties, a
 * container that hosts a FormulaDimensionEditor, and a feature picker. Features are edited in the
 * editor's own set and not written to the bean straight away. setModel copies the bean's features
 * into that set, addFeature and removeFeature keep the set, the row list and the combo box choices
 * in step, and updateFeaturesInBean writes the set back and asks the dimension editor to write its
 * dimensions. The constructor calls init before initializeDimensionEditor, because the dimension
 * editor is only created once createFormLayout has made its container.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionformula;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.services.PricingDimensionService;
import be.tallenex.vaadincommon.core.ui.components.DecimalField;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionTranslationEditor;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionFormulaEditor extends EditorView<SubscriptionFormula> {

	private static final Logger log = LoggerFactory.getLogger(SubscriptionFormulaEditor.class);

	@PropertyId("name")
	private TextField nameField;

	@PropertyId("description")
	private TextArea descriptionField;

	@PropertyId("price")
	private DecimalField priceField;

	@PropertyId("durationMonths")
	private IntegerField durationField;

	@PropertyId("displayOrder")
	private IntegerField displayOrderField;

	@PropertyId("active")
	private Checkbox activeCheckbox;

	@PropertyId("useForTrialLicense")
	private Checkbox useForTrialLicenseCheckbox;

	/**
	 * Offers the feature items not yet chosen; its items are replaced by updateAvailableFeatures
	 * after every change.
	 */
	private ComboBox<ApplicationListItem> newFeatureField;
	private VerticalLayout featuresLayout;
	/**
	 * Working copy of the chosen features; the bean's own collection is only touched in
	 * updateFeaturesInBean.
	 */
	private Set<ApplicationListItem> features = new HashSet<>();
	/**
	 * Keyed by each item's value and updated together with features on every load, add and remove.
	 */
	private Map<String, ApplicationListItem> featureValueToItem = new HashMap<>();
	/**
	 * Full item list of the "features" system list; it keeps its earlier content when that list
	 * cannot be found.
	 */
	private List<ApplicationListItem> allAvailableFeatures = new ArrayList<>();

	private FormulaDimensionEditor formulaDimensionEditor;
	private VerticalLayout dimensionEditorContainer;

	private final ApplicationListService applicationListService;
	private final PricingDimensionService pricingDimensionService;
	private final SubscriptionTranslationEditor translations;

	public SubscriptionFormulaEditor(ApplicationListService applicationListService,
									PricingDimensionService pricingDimensionService,
									SubscriptionTranslationEditor translations) {
		super(SubscriptionFormula.class, true);
		this.applicationListService = applicationListService;
		this.pricingDimensionService = pricingDimensionService;
		this.translations = translations;

		// The order matters: init comes first so that the containers exist before dirty tracking
		// and the dimension editor are set up.
		init();
		this.addDirtyTrackingToFields(translations);
		// Runs after init, because it does nothing while dimensionEditorContainer is still null.
		initializeDimensionEditor();
	}

	@Override
	protected Component createFormLayout() {

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setPadding(false);
		mainLayout.setSpacing(true);

		// Basic fields section
		FormLayout formLayout = new FormLayout();
		// One column below 500px wide, two columns from 500px up; fields given a span of 2 fill a
		// full row.
		formLayout.setResponsiveSteps(
				new FormLayout.ResponsiveStep("0", 1),
				new FormLayout.ResponsiveStep("500px", 2)
		);

		// Name field
		nameField = new TextField(Translations.translate("subscription-management.field.name", "Name"));
		nameField.setRequired(true);
		formLayout.add(nameField);

		// Description field
		descriptionField = new TextArea(Translations.translate("subscription-management.field.description", "Description"));
		formLayout.add(descriptionField);

		// Base price field
		priceField = new DecimalField(Translations.translate("subscription-management.field.base-price", "Base Price"));
		priceField.setRequired(true);
		// Defaults for an empty form; a zero base price is valid because per-user pricing is added
		// on top.
		priceField.setValue(BigDecimal.ZERO);
		priceField.setHelperText(Translations.translate("subscription-management.field.base-price-helper", "Base price is always added. Per-user pricing is added on top of this."));
		formLayout.add(priceField);

		// Duration field
		durationField = new IntegerField(Translations.translate("subscription-management.field.duration", "Duration (months)"));
		durationField.setRequired(true);
		durationField.setValue(1);
		// With a minimum of 1, a formula always covers at least one month.
		durationField.setMin(1);
		formLayout.add(durationField);

		// Display order field
		displayOrderField = new IntegerField(Translations.translate("subscription-management.field.display-order", "Display order"));
		displayOrderField.setValue(0);
		displayOrderField.setStepButtonsVisible(true);
		displayOrderField.setHelperText(Translations.translate("subscription-management.field.display-order-helper", "Lower numbers appear first in the purchase cards and admin list."));
		formLayout.add(displayOrderField);

		// Active checkbox
		activeCheckbox = new Checkbox(Translations.translate("subscription-management.field.active", "Active"));
		activeCheckbox.setValue(true);
		formLayout.add(activeCheckbox);

		// Use for trial license checkbox
		useForTrialLicenseCheckbox = new Checkbox(Translations.translate("subscription-management.field.use-for-trial-license", "Use for Trial Licenses"));
		useForTrialLicenseCheckbox.setValue(false);
		useForTrialLicenseCheckbox.setHelperText(Translations.translate("subscription-management.field.use-for-trial-license-helper", "Mark this formula to be used when creating trial licenses for new accounts"));
		formLayout.add(useForTrialLicenseCheckbox, 2);

		mainLayout.add(formLayout);

		// Divider
		mainLayout.add(new Hr());

		// Dimension editor container - filled by initializeDimensionEditor
		dimensionEditorContainer = new VerticalLayout();
		dimensionEditorContainer.setPadding(false);
		dimensionEditorContainer.setSpacing(false);
		mainLayout.add(dimensionEditorContainer);

		// Divider
		mainLayout.add(new Hr());

		// Features section
		FormLayout featuresFormLayout = new FormLayout();
		featuresFormLayout.setResponsiveSteps(
				new FormLayout.ResponsiveStep("0", 1),
				new FormLayout.ResponsiveStep("500px", 2)
		);

		H4 featuresTitle = new H4(Translations.translate("subscription-management.field.features", "Features"));
		featuresFormLayout.add(featuresTitle, 2);

		HorizontalLayout addFeatureLayout = new HorizontalLayout();
		newFeatureField = new ComboBox<>();
		newFeatureField.setPlaceholder(Translations.translate("subscription-management.field.select-feature", "Select feature"));
		newFeatureField.setItemLabelGenerator(ApplicationListItem::getLabel);
		newFeatureField.setClearButtonVisible(true);
		newFeatureField.setWidthFull();

		Button addFeatureButton = new Button(VaadinIcon.PLUS.create());
		// Adds whatever is selected in newFeatureField; with no selection the click does nothing.
		addFeatureButton.addClickListener(e -> addFeature());

		addFeatureLayout.add(newFeatureField, addFeatureButton);
		addFeatureLayout.setFlexGrow(1.0, newFeatureField);
		featuresFormLayout.add(addFeatureLayout, 2);

		featuresLayout = new VerticalLayout();
		featuresLayout.setPadding(false);
		featuresLayout.setSpacing(false);
		featuresFormLayout.add(featuresLayout, 2);

		mainLayout.add(featuresFormLayout);

		// The form is returned through the translation editor's besides, so the translation editor
		// supplies the component that is shown.
		return translations.besides(mainLayout);
	}

	private void initializeDimensionEditor() {
		// Creates the dimension editor only once, and only after createFormLayout has made its
		// container, so repeated calls are harmless.
		if (dimensionEditorContainer != null && formulaDimensionEditor == null) {
			formulaDimensionEditor = new FormulaDimensionEditor(pricingDimensionService);
			// Any change inside the dimension editor marks this editor dirty, as feature changes
			// do.
			formulaDimensionEditor.setOnChangeCallback(this::setDirty);
			dimensionEditorContainer.add(formulaDimensionEditor);
		}
	}

	private void loadAvailableFeatures() {
		// Runs on every setModel, so the choices reflect the system list as it is when a formula
		// is opened.
		Optional<ApplicationList> featuresList =
				applicationListService.findSystemListByCode("features");
		if (featuresList.isPresent()) {
			allAvailableFeatures = new ArrayList<>(featuresList.get().getItems());
			updateAvailableFeatures();
		}
	}

	private void updateAvailableFeatures() {
		// Leaves out the features already chosen, using ApplicationListItem equality; for example,
		// with all items {A, B, C} and features {B}, the combo box offers A and C.
		List<ApplicationListItem> availableFeatures = allAvailableFeatures.stream()
				.filter(item -> !features.contains(item))
				.collect(Collectors.toList());
		newFeatureField.setItems(availableFeatures);

		// Clears a selection that is no longer among the offered items, for example one that was
		// just added, so it cannot be added twice.
		if (newFeatureField.getValue() != null && !availableFeatures.contains(newFeatureField.getValue())) {
			newFeatureField.clear();
		}
	}

	private void addFeature() {
		ApplicationListItem selectedFeature = newFeatureField.getValue();
		// A click with nothing selected is ignored.
		if (selectedFeature == null) {
			return;
		}
		features.add(selectedFeature);
		featureValueToItem.put(selectedFeature.getValue(), selectedFeature);
		// Rebuilds the rows first and then refreshes the choices, so the new feature shows as a
		// row and disappears from the combo box; setDirty marks the form as needing a save.
		updateFeaturesLayout();
		updateAvailableFeatures();
		newFeatureField.clear();
		setDirty();
	}

	private void removeFeature(ApplicationListItem feature) {
		features.remove(feature);
		// Uses the same key as addFeature, so the map stays in step with the set.
		featureValueToItem.remove(feature.getValue());
		updateFeaturesLayout();
		// The removed feature appears again among the combo box choices.
		updateAvailableFeatures();
		setDirty();
	}

	private void updateFeaturesLayout() {
		// Rebuilds every row from scratch; rows follow HashSet iteration order, not the order in
		// which features were added.
		featuresLayout.removeAll();
		for (ApplicationListItem feature : features) {
			HorizontalLayout featureLayout = new HorizontalLayout();
			featureLayout.setWidthFull();

			TextField featureField = new TextField();
			// Rows show the item's value, while the combo box shows its label.
			featureField.setValue(feature.getValue());
			featureField.setReadOnly(true);

			Button removeButton = new Button(VaadinIcon.TRASH.create());
			// Each button captures its own feature, so a click removes only that row's item.
			removeButton.addClickListener(e -> removeFeature(feature));

			featureLayout.add(featureField, removeButton);
			featureLayout.setFlexGrow(1.0, featureField);
			featuresLayout.add(featureLayout);
		}
	}

	@Override
	public void setModel(DetailModel<SubscriptionFormula> model) {
		// Loads translations for the bean's id before binding; a null model, a null bean or a new
		// bean with no id all pass null.
		translations.load(model != null && model.getBean() != null ? model.getBean().getId() : null);
		super.setModel(model);
		loadAvailableFeatures();
		if (getBean() != null) {
			// Initialize features
			features = new HashSet<>(getBean().getFeatures());
			featureValueToItem.clear();
			for (ApplicationListItem feature : features) {
				featureValueToItem.put(feature.getValue(), feature);
			}
			updateFeaturesLayout();

			if (formulaDimensionEditor != null) {
				// The dimension editor gets the same bean instance, and updateDimensionsInFormula
				// later writes into it.
				formulaDimensionEditor.setFormula(getBean());

				log.info("Set formula in dimension editor, formula ID: {}", getBean().getId() != null ? getBean().getId() : "NEW");
			}
			// Called after features is replaced, so the choices leave out the loaded formula's
			// features.
			updateAvailableFeatures();
		}
	}

	/**
	 * Must run before the bean is saved; the features and dimensions edited in the form only reach
	 * the bean here.
	 */
	public void updateFeaturesInBean() {
		if (getBean() != null) {
			log.info("updateFeaturesInBean called for formula ID: {}", getBean().getId() != null ? getBean().getId() : "NEW");

			// Update features
			getBean().getFeatures().clear();
			getBean().getFeatures().addAll(features);
			log.info("Updated {} features", features.size());

			// Update dimensions
			if (formulaDimensionEditor != null) {
				formulaDimensionEditor.updateDimensionsInFormula();
				log.info("Dimensions in formula after update: {}", getBean().getDimensions().size());
			} else {
				log.warn("formulaDimensionEditor is NULL!");
			}
		} else {
			log.warn("getBean() returned NULL in updateFeaturesInBean!");
		}
	}

	/**
	 * Lets the layout save translations under the id a formula gets after saving.
	 */
	public SubscriptionTranslationEditor translations(){
		return translations;
	}
}
