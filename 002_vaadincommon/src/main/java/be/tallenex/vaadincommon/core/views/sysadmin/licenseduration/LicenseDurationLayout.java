/*
 * Shows the license durations of one subscription configuration in a split view, with a grid on
 * one side and an editor on the other for creating, editing and deleting them. The constructor
 * first hands a new editor to the superclass, then builds the MasterDetailSplitView and points its
 * new button, search field, save handler and delete handler back at methods here. The grid loads
 * pages lazily through queryDurations, limited to the configuration that the shared
 * SubscriptionConfigurationContext holds at that moment. A save checks the months and the
 * discount, stores the entity, then stores the editor's translations under the saved id.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.licenseduration;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;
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
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.spring.data.VaadinSpringDataHelpers;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Acts both as the layout that holds the editor and as the GridAndEditorView that sets up the
 * grid; grid rows and edited objects are the same LicenseDuration type.
 */
public class LicenseDurationLayout extends LayoutWithDetail<LicenseDurationEditor, LicenseDurationLayoutModel> implements GridAndEditorView<LicenseDuration, LicenseDuration, LicenseDurationEditor> {

    private final LicenseDurationService licenseDurationService;
    /**
     * Read by queryDurations for the search filter and by the new-item and navigation code to show
     * or hide the editor.
     */
    private final MasterDetailSplitView<LicenseDuration, LicenseDuration, LicenseDurationEditor> masterDetailView;
    /**
     * Read again on each call rather than cached, so new durations and grid queries follow
     * whatever configuration the context holds at that moment.
     */
    private final SubscriptionConfigurationContext configurationContext;

    public LicenseDurationLayout(
        ViewRoute viewRouteTemplate,
        SubscriptionConfigurationContext configurationContext,
        LicenseDurationService licenseDurationService,
        SubscriptionTranslationEditor translations
    ) {
        // The same translation editor goes into the editor here, and saveLicenseDuration later
        // reaches it through getEditorView().translations().
        super(new LicenseDurationEditor(translations));
        this.configurationContext = configurationContext;
        this.licenseDurationService = licenseDurationService;

        setSizeFull();

        // This layout fills two argument slots, because it is both the host and the
        // GridAndEditorView whose initializeGrid and createEditorView set up the grid and the
        // editor.
        this.masterDetailView = new MasterDetailSplitView<>(
            viewRouteTemplate,
            this,
            LicenseDuration.class,
            this,
            MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                .withHeader(
                    MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration()
                        .withNewButtonConfiguration(
                            MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration()
                                .withIcon(LineAwesomeIcon.PLUS_SOLID.create())
                                .withTitle(Translations.translate("license-duration.create", "Create New Duration"))
                                .withClickListener(buttonClickEvent ->
                                    newLicenseDuration()
                                )
                        )
                        .withSearchFieldConfiguration(
                            MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration()
                                .withPlaceholder(Translations.translate("license-duration.find", "Find durations"))
                        )
                )
        );
        // Both handlers may throw a checked exception; the split view receives it, and neither
        // handler sends its notification when the service call throws.
        masterDetailView.setDeleteHandler(this::deleteLicenseDuration);
        masterDetailView.setSaveHandler(this::saveLicenseDuration);
    }

    /**
     * The duration is tied to the current configuration before it reaches the editor, so a save
     * stores it under that configuration; newModel marks it as new, while onBeforeEnter uses
     * editModel.
     */
    private void newLicenseDuration() {
        final LicenseDuration duration = new LicenseDuration();
        duration.setSubscriptionConfiguration(configurationContext.getCurrentConfiguration());
        masterDetailView.setEditorModel(DetailModel.newModel(duration));
    }

    /**
     * Validation runs before anything is stored, so a rejected save writes neither the entity nor
     * its translations.
     */
    private void saveLicenseDuration(SaveEvent<LicenseDuration> event) throws SaveException {
        final LicenseDuration duration = event.getValue();

        // Basic validation
        if (duration.getDurationMonths() == null || duration.getDurationMonths() < 1) {
            throw new SaveException(Translations.translate("license-duration.error.invalid-duration", "Duration must be at least 1 month"));
        }

        // Null is rejected, and compareTo ignores scale, so the range 0 to 100 is inclusive:
        // 100.00 and 0 pass, while 100.01 and -0.5 fail.
        if (duration.getDiscountPercentage() == null ||
            duration.getDiscountPercentage().compareTo(BigDecimal.ZERO) < 0 ||
            duration.getDiscountPercentage().compareTo(new BigDecimal("100")) > 0) {
            throw new SaveException(Translations.translate("license-duration.error.invalid-discount", "Discount percentage must be between 0 and 100"));
        }

        // The id comes from the service's result, not from the event's bean, so a duration made by
        // newLicenseDuration has its translations keyed by the id that the save returned.
        LicenseDuration saved = licenseDurationService.save(duration);
        getEditorView().translations().saveFor(saved.getId());
        Notification.show(Translations.translate("license-duration.saved", "Duration saved successfully"));
    }

    private void deleteLicenseDuration(DeleteEvent<LicenseDuration> event) throws DeleteException {
        licenseDurationService.deleteById(event.getValue().getId());
        Notification.show(Translations.translate("license-duration.deleted", "Duration deleted successfully"));
    }

    @Override
    protected LicenseDurationLayoutModel initModel(BeforeEnterEvent event) {
        // Loads every duration through getAllDurations, which is not limited to the current
        // configuration, unlike the grid query.
        LicenseDurationLayoutModel model = new LicenseDurationLayoutModel();
        List<LicenseDuration> durations = licenseDurationService.getAllDurations();
        model.setDurations(durations);
        return model;
    }

    @Override
    protected void onBeforeEnter(String durationUuid, BeforeEnterEvent event) {
        // A uuid the service does not find leaves the detail as it was, neither opened nor hidden.
        if (durationUuid != null) {
            licenseDurationService.getByUuid(durationUuid)
                .ifPresent(duration -> {
                    masterDetailView.setEditorModel(DetailModel.editModel(duration));
                });
        } else {
            masterDetailView.hideDetail();
        }
    }

    @Override
    public LicenseDurationEditor createEditorView() {
        // Returns the one editor made in the constructor, so the split view and the save handler
        // use the same instance.
        return getEditorView();
    }

    @Override
    public void initializeGrid(ResponsiveGrid<LicenseDuration> grid) {
        // Each sort property must name an entity property, because toSpringDataSort passes these
        // names to the service's PageRequest.
        grid.addColumn(LicenseDuration::getName)
            .setHeader(Translations.translate("license-duration.field.name", "Name"))
            .setSortable(true)
            .setSortProperty("name")
            .setAutoWidth(true);

        grid.addColumn(LicenseDuration::getDurationMonths)
            .setHeader(Translations.translate("license-duration.field.duration-months", "Duration (months)"))
            .setSortable(true)
            .setSortProperty("durationMonths")
            .setAutoWidth(true);

        // The cast picks the value-provider overload of addColumn; a discount of 12.50 shows as
        // "12.50%" and a null one as "0%", while sorting still goes by the stored
        // discountPercentage.
        grid.addColumn((ValueProvider<LicenseDuration, String>) duration -> {
            if (duration.getDiscountPercentage() != null) {
                return duration.getDiscountPercentage() + "%";
            }
            return "0%";
        })
            .setHeader(Translations.translate("license-duration.field.discount-percentage", "Discount"))
            .setSortable(true)
            .setSortProperty("discountPercentage")
            .setAutoWidth(true);

        grid.addColumn(LicenseDuration::getDisplayOrder)
            .setHeader(Translations.translate("license-duration.field.display-order", "Display Order"))
            .setSortable(true)
            .setSortProperty("displayOrder")
            .setAutoWidth(true);

        // The column sets no sort property, so it cannot be sorted; it shows a success badge for
        // active durations and an error badge otherwise.
        grid.addColumn(new ComponentRenderer<Span, LicenseDuration>(duration -> {
            if (duration.isActive()) {
                Span badge = new Span(Translations.translate("common.yes", "Yes"));
                badge.getElement().getThemeList().add("badge success");
                return badge;
            }
            Span badge = new Span(Translations.translate("common.no", "No"));
            badge.getElement().getThemeList().add("badge error");
            return badge;
        }))
            .setHeader(Translations.translate("license-duration.field.active", "Active"))
            .setAutoWidth(true);

        // A callback provider fetches only the rows being shown, calling queryDurations again on
        // each scroll, sort or refresh.
        grid.setItems(this::queryDurations);
        grid.addThemeVariants(GridVariant.NO_BORDER);
    }

    /**
     * Converts the grid's offset window into a Spring page: an offset of 100 with a limit of 50
     * gives page 2 of size 50, together with the grid's current sort.
     */
    private Stream<LicenseDuration> queryDurations(Query<LicenseDuration, Void> query) {
        return licenseDurationService
            .findBySubscriptionConfigurationId(
                configurationContext.getCurrentConfiguration().getId(),
                masterDetailView.getFilter(),
                PageRequest.of(query.getPage(), query.getPageSize(), VaadinSpringDataHelpers.toSpringDataSort(query))
            )
            .stream();
    }

    @Override
    public LicenseDuration mapToEditDto(LicenseDuration overviewDto) {
        return overviewDto;
    }
}
