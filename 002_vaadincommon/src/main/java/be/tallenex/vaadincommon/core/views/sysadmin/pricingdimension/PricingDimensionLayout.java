/*
 * Manages the pricing dimensions of one subscription configuration in a split view, with a lazily
 * loaded grid on one side and a PricingDimensionEditor on the other. The constructor passes a new
 * editor to the superclass, then builds the MasterDetailSplitView and wires its new button, search
 * placeholder, save handler and delete handler to methods here. Grid pages come from
 * queryDimensions, which reads the current configuration from the shared context and the search
 * text from the split view on every fetch. Saving stores the dimension first and then its
 * translations under the returned id; routing with a uuid opens that dimension, and routing
 * without one hides the detail.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.pricingdimension;

import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.PricingDimensionService;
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
 * Serves as both the hosting layout and the GridAndEditorView for the split view; rows and edited
 * objects are the same PricingDimension type.
 */
public class PricingDimensionLayout extends LayoutWithDetail<PricingDimensionEditor, PricingDimensionLayoutModel> implements GridAndEditorView<PricingDimension, PricingDimension, PricingDimensionEditor> {

    private final PricingDimensionService pricingDimensionService;
    private final MasterDetailSplitView<PricingDimension, PricingDimension, PricingDimensionEditor> masterDetailView;
    /**
     * Read on each call, so new dimensions and grid queries follow the configuration the context
     * holds at that moment.
     */
    private final SubscriptionConfigurationContext configurationContext;

    public PricingDimensionLayout(
        ViewRoute viewRouteTemplate,
        SubscriptionConfigurationContext configurationContext,
        PricingDimensionService pricingDimensionService,
        SubscriptionTranslationEditor translations
    ) {
        // The same translation editor is handed to the editor, and savePricingDimension later
        // reaches it through getEditorView().translations().
        super(new PricingDimensionEditor(translations));
        this.configurationContext = configurationContext;
        this.pricingDimensionService = pricingDimensionService;

        setSizeFull();

        // This layout appears twice among the arguments, once as host and once as the
        // GridAndEditorView that supplies columns and the editor.
        this.masterDetailView = new MasterDetailSplitView<>(
            viewRouteTemplate,
            this,
            PricingDimension.class,
            this,
            MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                .withHeader(
                    MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration()
                        .withNewButtonConfiguration(
                            MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration()
                                .withIcon(LineAwesomeIcon.PLUS_SOLID.create())
                                .withTitle(Translations.translate("pricing-dimension.create", "Create New Dimension"))
                                .withClickListener(buttonClickEvent ->
                                    newPricingDimension()
                                )
                        )
                        .withSearchFieldConfiguration(
                            MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration()
                                .withPlaceholder(Translations.translate("pricing-dimension.find", "Find dimensions"))
                        )
                )
        );
        masterDetailView.setDeleteHandler(this::deletePricingDimension);
        masterDetailView.setSaveHandler(this::savePricingDimension);
    }

    /**
     * The current configuration is attached before editing starts, so a save stores the dimension
     * under it; newModel marks it as new, unlike the editModel used on navigation.
     */
    private void newPricingDimension() {
        final PricingDimension dimension = new PricingDimension();
        dimension.setSubscriptionConfiguration(configurationContext.getCurrentConfiguration());
        masterDetailView.setEditorModel(DetailModel.newModel(dimension));
    }

    /**
     * No checks run here before the service call, so whatever the form's binding accepted goes
     * straight to save.
     */
    private void savePricingDimension(SaveEvent<PricingDimension> event) throws SaveException {
        final PricingDimension dimension = event.getValue();
        // The saved result supplies the id, so a dimension created by newPricingDimension gets its
        // translations keyed by the id the save returned.
        PricingDimension saved = pricingDimensionService.save(dimension);
        // Runs only after save returns; if the service throws, the translations stay unsaved and
        // no notification appears.
        getEditorView().translations().saveFor(saved.getId());
        Notification.show(Translations.translate("pricing-dimension.saved", "Dimension saved successfully"));
    }

    private void deletePricingDimension(DeleteEvent<PricingDimension> event) throws DeleteException {
        // Only the id is passed to the service; the notification follows only a delete that does
        // not throw.
        pricingDimensionService.deleteById(event.getValue().getId());
        Notification.show(Translations.translate("pricing-dimension.deleted", "Dimension deleted successfully"));
    }

    @Override
    protected PricingDimensionLayoutModel initModel(BeforeEnterEvent event) {
        PricingDimensionLayoutModel model = new PricingDimensionLayoutModel();
        // Takes all dimensions from findAllOrdered, without the configuration filter that the grid
        // query applies.
        List<PricingDimension> dimensions = pricingDimensionService.findAllOrdered();
        model.setDimensions(dimensions);
        return model;
    }

    @Override
    protected void onBeforeEnter(String dimensionUuid, BeforeEnterEvent event) {
        // An unknown uuid changes nothing, leaving the detail as it was.
        if (dimensionUuid != null) {
            pricingDimensionService.findByUuid(dimensionUuid)
                .ifPresent(dimension -> {
                    masterDetailView.setEditorModel(DetailModel.editModel(dimension));
                });
        } else {
            masterDetailView.hideDetail();
        }
    }

    @Override
    public PricingDimensionEditor createEditorView() {
        // Hands back the single editor made in the constructor rather than a new one.
        return getEditorView();
    }

    @Override
    public void initializeGrid(ResponsiveGrid<PricingDimension> grid) {
        // Sort property names go through toSpringDataSort into the PageRequest, so each must match
        // an entity property.
        grid.addColumn(PricingDimension::getCode)
            .setHeader(Translations.translate("pricing-dimension.field.code", "Code"))
            .setSortable(true)
            .setSortProperty("code")
            .setAutoWidth(true);

        grid.addColumn(PricingDimension::getName)
            .setHeader(Translations.translate("pricing-dimension.field.name", "Name"))
            .setSortable(true)
            .setSortProperty("name")
            .setAutoWidth(true);

        // The description and both unit columns set no sort property, so they cannot be sorted.
        grid.addColumn(PricingDimension::getDescription)
            .setHeader(Translations.translate("pricing-dimension.field.description", "Description"))
            .setAutoWidth(true);

        grid.addColumn(PricingDimension::getUnit)
            .setHeader(Translations.translate("pricing-dimension.field.unit", "Unit (singular)"))
            .setAutoWidth(true);

        grid.addColumn(PricingDimension::getUnitPlural)
            .setHeader(Translations.translate("pricing-dimension.field.unit-plural", "Unit (plural)"))
            .setAutoWidth(true);

        grid.addColumn(PricingDimension::getDisplayOrder)
            .setHeader(Translations.translate("pricing-dimension.field.display-order", "Display Order"))
            .setSortable(true)
            .setSortProperty("displayOrder")
            .setAutoWidth(true);

        // Shows a success badge for active dimensions and an error badge otherwise; with no sort
        // property, this column cannot be sorted.
        grid.addColumn(new ComponentRenderer<Span, PricingDimension>(dimension -> {
            if (dimension.isActive()) {
                Span badge = new Span(Translations.translate("common.yes", "Yes"));
                badge.getElement().getThemeList().add("badge success");
                return badge;
            }
            Span badge = new Span(Translations.translate("common.no", "No"));
            badge.getElement().getThemeList().add("badge error");
            return badge;
        }))
            .setHeader(Translations.translate("pricing-dimension.field.active", "Active"))
            .setAutoWidth(true);

        // A lazy callback provider, so queryDimensions runs for each window of rows the grid
        // needs.
        grid.setItems(this::queryDimensions);
        grid.addThemeVariants(GridVariant.NO_BORDER);
    }

    /**
     * An offset of 40 with a limit of 20 becomes PageRequest.of(2, 20), with the grid's current
     * sort orders attached.
     */
    private Stream<PricingDimension> queryDimensions(Query<PricingDimension, Void> query) {
        return pricingDimensionService
            .findBySubscriptionConfigurationId(
                configurationContext.getCurrentConfiguration().getId(),
                masterDetailView.getFilter(),
                PageRequest.of(query.getPage(), query.getPageSize(), VaadinSpringDataHelpers.toSpringDataSort(query))
            )
            .stream();
    }

    @Override
    public PricingDimension mapToEditDto(PricingDimension overviewDto) {
        return overviewDto;
    }
}
