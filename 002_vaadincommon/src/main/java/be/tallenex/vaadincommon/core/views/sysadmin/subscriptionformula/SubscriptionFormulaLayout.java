/*
 * Admin master-detail view of the subscription formulas that belong to the configuration selected
 * in SubscriptionConfigurationContext. Grid rows come from queryFormulas, which pages through the
 * service by that configuration's id and the search filter. A formula uuid in the route opens that
 * formula in the single SubscriptionFormulaEditor created in the constructor. Saving first has the
 * editor copy features and dimensions into the bean, then saves it through the service, then
 * stores translations under the saved id. New formulas get the current configuration before they
 * are edited.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionformula;

import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.services.PricingDimensionService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.spit.MasterDetailSplitView;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionConfigurationContext;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionTranslationEditor;

import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.spring.data.VaadinSpringDataHelpers;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * View for managing subscription formulas with per-user pricing support.
 * Admins can set base prices, durations and features.
 * Formulas are always filtered by the current SubscriptionConfiguration context.
 */
public class SubscriptionFormulaLayout
		extends LayoutWithDetail<SubscriptionFormulaEditor, SubscriptionFormulaLayoutModel>
		implements GridAndEditorView<SubscriptionFormula, SubscriptionFormula, SubscriptionFormulaEditor> {

	private final SubscriptionFormulaService subscriptionFormulaService;
	private final ApplicationListService applicationListService;
	private final PricingDimensionService pricingDimensionService;
	/**
	 * Provides the grid, the detail pane, the new-formula button and the search field, and sends
	 * save and delete events to the handlers set in the constructor.
	 */
	private final MasterDetailSplitView<SubscriptionFormula, SubscriptionFormula, SubscriptionFormulaEditor> masterDetailView;

	/**
	 * Provides the currently selected subscription configuration.
	 * This view filters formulas by that configuration.
	 */
	private final SubscriptionConfigurationContext configurationContext;

	public SubscriptionFormulaLayout(ViewRoute viewRouteTemplate,
			SubscriptionConfigurationContext configurationContext,
			SubscriptionFormulaService subscriptionFormulaService,
			ApplicationListService applicationListService,
			PricingDimensionService pricingDimensionService,
			SubscriptionTranslationEditor translations) {
		// The single editor instance is handed to the superclass; createEditorView returns this
		// same instance, so the split view and saveSubscriptionFormula work on the same editor.
		super(new SubscriptionFormulaEditor(applicationListService, pricingDimensionService, translations));
		this.configurationContext = configurationContext;
		this.subscriptionFormulaService = subscriptionFormulaService;
		this.applicationListService = applicationListService;
		this.pricingDimensionService = pricingDimensionService;

		setSizeFull();

		// The header has a new button that starts a blank formula and a search field whose text is
		// read back through getFilter in queryFormulas.
		this.masterDetailView = new MasterDetailSplitView<>(
				viewRouteTemplate,
				this,
				SubscriptionFormula.class,
				this,
				MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
						.withHeader(MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration()
								.withNewButtonConfiguration(MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration()
										.withIcon(LineAwesomeIcon.PLUS_SOLID.create())
										.withTitle(Translations.translate("subscription.management.create", "Create New Formula"))
										.withClickListener(event -> newSubscriptionFormula()))
								.withSearchFieldConfiguration(MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration()
										.withPlaceholder(Translations.translate("subscription.management.find", "Find formulas")))
						));

		masterDetailView.setDeleteHandler(this::deleteSubscriptionFormula);
		masterDetailView.setSaveHandler(this::saveSubscriptionFormula);
	}

	private void newSubscriptionFormula() {
		SubscriptionFormula formula = new SubscriptionFormula();
		// Sets the current configuration before editing, so a saved formula shows up in the grid,
		// which is filtered by that configuration.
		formula.setSubscriptionConfiguration(configurationContext.getCurrentConfiguration());
		masterDetailView.setEditorModel(DetailModel.newModel(formula));
	}

	private void saveSubscriptionFormula(SaveEvent<SubscriptionFormula> event) throws SaveException {
		SubscriptionFormulaEditor editor = getEditorView();
		// Has to come before save, or the features and dimensions edited in the form would not be
		// in the saved bean.
		editor.updateFeaturesInBean();
		SubscriptionFormula saved = subscriptionFormulaService.save(event.getValue());
		// Uses the id of the returned entity, because a new formula's bean had no id when its
		// translations were loaded.
		editor.translations().saveFor(saved.getId());
		Notification.show(Translations.translate("subscription.management.saved", "Formula successfully saved"));
	}

	private void deleteSubscriptionFormula(DeleteEvent<SubscriptionFormula> event) throws DeleteException {
		subscriptionFormulaService.deleteById(event.getValue().getId());
		Notification.show(Translations.translate("subscription.management.deleted", "Formula successfully deleted"));
	}

	@Override
	protected SubscriptionFormulaLayoutModel initModel(BeforeEnterEvent event) {
		SubscriptionFormulaLayoutModel model = new SubscriptionFormulaLayoutModel();
		// Loads findAllActive with no configuration filter; the grid fills itself from
		// queryFormulas instead.
		List<SubscriptionFormula> formulas = subscriptionFormulaService.findAllActive();
		model.setFormulas(formulas);
		return model;
	}

	@Override
	protected void onBeforeEnter(String formulaUuid, BeforeEnterEvent event) {
		// An unknown uuid leaves the detail pane as it was; with no uuid in the route, the detail
		// pane is hidden.
		if (formulaUuid != null) {
			subscriptionFormulaService.findByUuid(formulaUuid)
					.ifPresent(formula -> masterDetailView.setEditorModel(DetailModel.editModel(formula)));
		} else {
			masterDetailView.hideDetail();
		}
	}

	@Override
	public SubscriptionFormulaEditor createEditorView() {
		// Returns the editor built in the constructor rather than a new one, so only one editor
		// exists.
		return getEditorView();
	}

	@Override
	public void initializeGrid(ResponsiveGrid<SubscriptionFormula> grid) {
		grid.addColumn(SubscriptionFormula::getName)
				.setHeader(Translations.translate("subscription.management.name", "Name"))
				.setSortable(true)
				.setSortProperty("name");

		grid.addColumn(SubscriptionFormula::getDescription)
				.setHeader(Translations.translate("subscription.management.description", "Description"));

		grid.addColumn(SubscriptionFormula::getDisplayOrder)
				.setHeader(Translations.translate("subscription-management.field.display-order", "Display order"))
				.setSortable(true)
				.setSortProperty("displayOrder");

		// Shows the price as text with a euro sign in front, while sorting uses the "price"
		// property on the server side.
		grid.addColumn((SubscriptionFormula formula) -> "€" + formula.getPrice())
				.setHeader(Translations.translate("subscription.management.price", "Base Price"))
				.setSortable(true)
				.setSortProperty("price");

		grid.addColumn(SubscriptionFormula::getDurationMonths)
				.setHeader(Translations.translate("subscription.management.duration", "Duration (months)"))
				.setSortable(true)
				.setSortProperty("durationMonths");

		// Pricing type column
		grid.addColumn(new ComponentRenderer<>(formula -> {
					if (formula.hasPerUserPricing()) {
						Span badge = new Span(Translations.translate("subscription.management.has-tiers", "Has Tiers"));
						badge.getElement().getThemeList().add("badge success");
						return badge;
					} else {
						Span badge = new Span(Translations.translate("subscription.management.fixed-price", "Fixed"));
						badge.getElement().getThemeList().add("badge");
						return badge;
					}
				}))
				.setHeader(Translations.translate("subscription.management.pricing-type", "Pricing Type"));

		// Shows how many features the formula has, not their names.
		grid.addColumn((SubscriptionFormula formula) -> formula.getFeatures().size())
				.setHeader(Translations.translate("subscription.management.features.count", "Features"));

		grid.addColumn(new ComponentRenderer<>(formula -> {
					if (formula.isActive()) {
						Span badge = new Span(Translations.translate("subscription.management.yes", "Yes"));
						badge.getElement().getThemeList().add("badge success");
						return badge;
					} else {
						Span badge = new Span(Translations.translate("subscription.management.no", "No"));
						badge.getElement().getThemeList().add("badge error");
						return badge;
					}
				}))
				.setHeader(Translations.translate("subscription.management.active", "Active"));

		// Lazy loading: the grid asks queryFormulas for one page at a time instead of holding a
		// full list.
		grid.setItems(this::queryFormulas);
		grid.addThemeVariants(GridVariant.NO_BORDER);
	}

	private Stream<SubscriptionFormula> queryFormulas(Query<SubscriptionFormula, Void> query) {
		// Needs a current configuration, whose id scopes every page; for example, page 2 with page
		// size 50 becomes PageRequest.of(2, 50, sort) and returns rows 100 to 149 of the filtered,
		// sorted result.
		return subscriptionFormulaService.findBySubscriptionConfigurationId(
						configurationContext.getCurrentConfiguration().getId(),
						masterDetailView.getFilter(),
						PageRequest.of(query.getPage(), query.getPageSize(),
								VaadinSpringDataHelpers.toSpringDataSort(query)))
				.stream();
	}

	@Override
	public SubscriptionFormula mapToEditDto(SubscriptionFormula overviewDto) {
		// The grid and the editor use the same type, so the grid's instance is edited as it is,
		// without mapping or reloading.
		return overviewDto;
	}
}
