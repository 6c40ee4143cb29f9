/*
 * Builds the admin screen that lists subscription configurations in a grid with an editor beside
 * it, inside a MasterDetailSplitView. The constructor wires the split view with a create button
 * and a search field, and registers save and delete handlers that check the entity before calling
 * the service. Grid rows come from queryConfigurations, which fetches the full list from the
 * service for every page request, sorts it in memory and slices out the page. Each row's action
 * buttons open the management screen, open the editor, or switch the activation state and then
 * refresh the grid.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.spit.MasterDetailSplitView;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration;

public class SubscriptionConfigurationLayout
        extends LayoutWithDetail<SubscriptionConfigurationEditor, SubscriptionConfigurationLayoutModel>
        implements GridAndEditorView<SubscriptionConfiguration, SubscriptionConfiguration, SubscriptionConfigurationEditor> {

    private final SubscriptionConfigurationService configurationService;
    private final SubscriptionConfigurationEditor editor;
    /**
     * Day-month-year with 24-hour time, used only by the Activated At column; a DateTimeFormatter
     * is immutable, so one instance can serve every row render.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

    private final MasterDetailSplitView<SubscriptionConfiguration, SubscriptionConfiguration,
            SubscriptionConfigurationEditor> masterDetailView;

    public SubscriptionConfigurationLayout(
            ViewRoute viewRouteTemplate,
            SubscriptionConfigurationService configurationService,
            SubscriptionConfigurationEditor editor) {
        super(editor);

        this.configurationService = configurationService;
        this.editor = editor;

        setSizeFull();

        // The layout is passed in two argument positions of the split view; it provides the
        // GridAndEditorView methods defined below (grid setup, editor, DTO mapping).
        masterDetailView = new MasterDetailSplitView<>(
                viewRouteTemplate,
                this,
                SubscriptionConfiguration.class,
                this,
                masterDetailWithDetailsConfiguration()
                        .withHeader(headerConfiguration()
                                .withNewButtonConfiguration(buttonConfiguration()
                                        .withIcon(LineAwesomeIcon.PLUS_SOLID.create())
                                        .withTitle(translate("subscription-configuration.create", "Create New Configuration"))
                                        .withClickListener(e -> newConfiguration())
                                )
                                .withSearchFieldConfiguration(searchFieldConfiguration()
                                        .withPlaceholder(translate("subscription-configuration.find", "Find configurations"))
                                )
                        )
        );

        // Both handlers signal refusal by throwing SaveException or DeleteException with a
        // translated message instead of returning a status.
        masterDetailView.setDeleteHandler(this::deleteConfiguration);
        masterDetailView.setSaveHandler(this::saveConfiguration);
    }

    /**
     * A fresh entity has no id, so when it is saved saveConfiguration takes the create branch;
     * display order starts at 0.
     */
    private void newConfiguration() {
        SubscriptionConfiguration newConfig = new SubscriptionConfiguration();
        newConfig.setDisplayOrder(0);
        masterDetailView.setEditorModel(DetailModel.newModel(newConfig));
    }

    /**
     * Checks the name before any service call: null, "" or "   " (which trims to "") throws
     * SaveException. A null id means create and anything else means update. The success
     * notification appears only if the service call returns without throwing.
     */
    private void saveConfiguration(SaveEvent<SubscriptionConfiguration> event) throws SaveException {
        SubscriptionConfiguration configuration = event.getValue();

        if (configuration.getName() == null || configuration.getName().trim().isEmpty()) {
            throw new SaveException(translate("subscription-configuration.error.name-required", "Name is required"));
        }

        if (configuration.getId() == null) {
            // New configuration
            configurationService.create(configuration);
        } else {
            // Existing configuration
            configurationService.update(configuration);
        }

        Notification.show(translate("subscription-configuration.saved", "Configuration saved successfully"));
    }

    /**
     * An active configuration is refused before the service is called; for an inactive one, any
     * exception from delete propagates and the notification is not shown.
     */
    private void deleteConfiguration(DeleteEvent<SubscriptionConfiguration> event) throws DeleteException {
        SubscriptionConfiguration configuration = event.getValue();

        if (configuration.isActive()) {
            throw new DeleteException(translate("subscription-configuration.error.cannot-delete-active",
                    "Cannot delete active configuration"));
        }

        configurationService.delete(configuration.getId());
        Notification.show(translate("subscription-configuration.deleted", "Configuration deleted successfully"));
    }

    /**
     * Loads every configuration into the model on navigation; the grid does not read this list and
     * fetches its own rows through queryConfigurations.
     */
    @Override
    protected SubscriptionConfigurationLayoutModel initModel(final BeforeEnterEvent beforeEnterEvent) {
        SubscriptionConfigurationLayoutModel model = new SubscriptionConfigurationLayoutModel();

        List<SubscriptionConfiguration> configurations = configurationService.findAll();
        model.setConfigurations(configurations);

        return model;
    }

    /**
     * With a UUID in the route, the editor opens in edit mode only if the service finds it; an
     * unknown UUID changes nothing, while a missing UUID hides the detail pane.
     */
    @Override
    protected void onBeforeEnter(final String detailObjectUUID, final BeforeEnterEvent beforeEnterEvent) {
        if (detailObjectUUID != null) {
            configurationService.findByUuid(detailObjectUUID).ifPresent(config ->
                    masterDetailView.setEditorModel(DetailModel.editModel(config))
            );
        } else {
            masterDetailView.hideDetail();
        }
    }

    @Override
    public SubscriptionConfigurationEditor createEditorView() {
        return editor;
    }

    @Override
    public void initializeGrid(final ResponsiveGrid<SubscriptionConfiguration> grid) {
        // Name column
        grid.addColumn(SubscriptionConfiguration::getName)
                .setHeader(translate("subscription-configuration.field.name", "Name"))
                .setSortable(true)
                .setAutoWidth(true)
                .setFlexGrow(1);

        // Active column
        grid.addColumn(new ComponentRenderer<>(config -> {
            // Every row gets the "badge" theme, and only active rows add "success", so inactive
            // rows show a plain "No" badge.
            Span badge = new Span(config.isActive() ?
                    translate("common.yes", "Yes") :
                    translate("common.no", "No"));
            badge.getElement().getThemeList().add("badge");
            if (config.isActive()) {
                badge.getElement().getThemeList().add("success");
            }
            return badge;
        }))
                .setHeader(translate("subscription-configuration.field.active", "Active"))
                .setAutoWidth(true);

        // Activated date column
        grid.addColumn((SubscriptionConfiguration config) ->
                        config.getActivatedAt() != null ?
                                config.getActivatedAt().format(dateFormatter) : "")
                .setHeader(translate("subscription-configuration.field.activated-at", "Activated At"))
                .setAutoWidth(true);

        // Actions column
        grid.addColumn(new ComponentRenderer<>(this::createActionsLayout))
                .setHeader(translate("common.actions", "Actions"))
                .setAutoWidth(true)
                .setFlexGrow(0);

        // Registers a callback data provider, so the grid calls queryConfigurations for each page
        // it needs rather than holding a fixed item list.
        grid.setItems(this::queryConfigurations);
        grid.addThemeVariants(GridVariant.NO_BORDER);
    }

    /**
     * Builds three buttons per row: manage, edit, and either activate or deactivate. The manage
     * button navigates to "subscription-configurations/manage/<uuid>/formulas", and the management
     * layout reads the UUID back from the segment after "manage".
     */
    private HorizontalLayout createActionsLayout(SubscriptionConfiguration config) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        Button manageButton = new Button(VaadinIcon.COG.create());
        manageButton.addThemeVariants(ButtonVariant.SMALL);
        manageButton.getElement().setAttribute("title", translate("subscription-configuration.action.manage", "Manage"));
        manageButton.addClickListener(e -> e.getSource().getUI().ifPresent(ui ->
                ui.navigate("subscription-configurations/manage/" + config.getUuid() + "/formulas")
        ));
        layout.add(manageButton);

        Button editButton = new Button(VaadinIcon.EDIT.create());
        editButton.addThemeVariants(ButtonVariant.SMALL);
        editButton.getElement().setAttribute("title", translate("subscription-configuration.action.edit", "Edit"));
        // Hands the row object straight to the editor; mapToEditDto also returns the same
        // instance, so edit and overview share one object.
        editButton.addClickListener(e -> masterDetailView.setEditorModel(DetailModel.editModel(config)));
        layout.add(editButton);

        // Only one of the two state buttons is shown, depending on the current flag. Deactivation
        // runs immediately, while activation first asks for confirmation.
        if (config.isActive()) {
            Button deactivateButton = new Button(VaadinIcon.BAN.create());
            deactivateButton.addThemeVariants(ButtonVariant.SMALL);
            deactivateButton.getElement().setAttribute("title", translate("subscription-configuration.action.deactivate", "Deactivate"));
            deactivateButton.addClickListener(e -> {
                deactivateConfiguration(config);
                // The refresh rebuilds the row so the opposite button appears;
                // deactivateConfiguration catches its own exceptions, so the refresh runs even
                // after a failure.
                masterDetailView.refreshGrid();
            });
            layout.add(deactivateButton);
        } else {
            Button activateButton = new Button(VaadinIcon.CHECK_CIRCLE.create());
            activateButton.addThemeVariants(ButtonVariant.SMALL, ButtonVariant.SUCCESS);
            activateButton.getElement().setAttribute("title", translate("subscription-configuration.action.activate", "Activate"));
            activateButton.addClickListener(e -> confirmActivateConfiguration(config));
            layout.add(activateButton);
        }

        return layout;
    }

    /**
     * Only the confirm listener does any work; cancelling closes the dialog and leaves the
     * configuration and the grid unchanged.
     */
    private void confirmActivateConfiguration(SubscriptionConfiguration config) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setHeader(translate("subscription-configuration.action.activate", "Activate"));
        dialog.setText(translate("subscription-configuration.confirm-activate",
                "Are you sure you want to activate this configuration? This will deactivate the current active configuration."));
        dialog.setCancelable(true);
        dialog.setConfirmText(translate("common.confirm", "Confirm"));
        dialog.setConfirmButtonTheme("primary");

        dialog.addConfirmListener(e -> {
            activateConfiguration(config);
            masterDetailView.refreshGrid();
        });

        dialog.open();
    }

    /**
     * Any exception from the service becomes an error notification showing its message, so nothing
     * propagates to the click listener. Both outcomes stay visible for 3000 ms at the bottom
     * start.
     */
    private void activateConfiguration(SubscriptionConfiguration config) {
        try {
            configurationService.activate(config.getId());
            Notification.show(translate("subscription-configuration.activated", "Configuration activated successfully"),
                            3000, Notification.Position.BOTTOM_START)
                    .addThemeVariants(NotificationVariant.SUCCESS);
        } catch (Exception e) {
            Notification.show(translate("subscription-configuration.error", "Error") + ": " + e.getMessage(),
                            3000, Notification.Position.BOTTOM_START)
                    .addThemeVariants(NotificationVariant.ERROR);
        }
    }

    private void deactivateConfiguration(SubscriptionConfiguration config) {
        try {
            configurationService.deactivate(config.getId());
            Notification.show(translate("subscription-configuration.deactivated", "Configuration deactivated successfully"),
                            3000, Notification.Position.BOTTOM_START)
                    .addThemeVariants(NotificationVariant.SUCCESS);
        } catch (Exception e) {
            Notification.show(translate("subscription-configuration.error", "Error") + ": " + e.getMessage(),
                            3000, Notification.Position.BOTTOM_START)
                    .addThemeVariants(NotificationVariant.ERROR);
        }
    }

    /**
     * Copies findAll into a new ArrayList so the in-memory sort never touches the list the service
     * returned; getInMemorySorting is null when no column is sorted. Example: page 2 with pageSize
     * 50 gives start 100; with 120 items, end = min(150, 120) = 120 and items 100 to 119 are
     * returned. A start at or past the size returns an empty stream, which also keeps subList from
     * getting start > end.
     */
    private Stream<SubscriptionConfiguration> queryConfigurations(final Query<SubscriptionConfiguration, Void> query) {
        int page = query.getPage();
        int pageSize = query.getPageSize();

        List<SubscriptionConfiguration> allConfigurations = new ArrayList<>(configurationService.findAll());
        Comparator<SubscriptionConfiguration> comparator = query.getInMemorySorting();
        if (comparator != null) {
            allConfigurations.sort(comparator);
        }

        int start = page * pageSize;
        int end = Math.min(start + pageSize, allConfigurations.size());

        if (start >= allConfigurations.size()) {
            return Stream.empty();
        }

        return allConfigurations.subList(start, end).stream();
    }

    /**
     * Grid rows and editor values have the same type, so no conversion takes place and the row
     * instance itself is edited.
     */
    @Override
    public SubscriptionConfiguration mapToEditDto(final SubscriptionConfiguration overviewDto) {
        return overviewDto;
    }
}
