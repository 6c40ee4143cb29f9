package be.tallenex.vaadincommon.core.views.usermanagement.license;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.Payment;
import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaPriceTier;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.payment.PaymentResponse;
import be.tallenex.vaadincommon.core.payment.PaymentService;
import be.tallenex.vaadincommon.core.payment.PaymentStatus;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;
import be.tallenex.vaadincommon.core.services.LicenseLineService;
import be.tallenex.vaadincommon.core.services.LicensePreselectionProvider;
import be.tallenex.vaadincommon.core.services.LicensePurchasePolicy;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.PaymentManagementService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;
import be.tallenex.vaadincommon.core.services.UserSeatService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;
import be.tallenex.vaadincommon.core.util.LicenseUtil;
import be.tallenex.vaadincommon.core.util.PaymentStatusPoller;
import be.tallenex.vaadincommon.core.util.UIBroadcaster;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.server.VaadinService;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.vaadin.lineawesome.LineAwesomeIcon;

public class LicenseLayout extends LayoutWithDetail<LicenseDetailsView, LicenseLayoutModel> {

    private static final Logger logger = LoggerFactory.getLogger(LicenseLayout.class);
    private final LicenseService licenseService;
    private final SubscriptionFormulaService subscriptionFormulaService;
    private final PaymentService paymentService;
    private final LicenseDurationService licenseDurationService;
    private final LicensePurchaseService licensePurchaseService;
    private final PaymentManagementService paymentManagementService;
    private UserService userService;
    private final VatService vatService;
    private final UserSeatService userSeatService;
    private final LicenseLineService licenseLineService;
    private final LicensePurchasePolicy purchasePolicy;

    private final String viewRouteTemplate;

    private boolean previewMode = false;

    private CurrentLicense loadedLicense;
    private SubscriptionConfiguration previewConfiguration = null;

    private VerticalLayout mainLayout;
    private Div licenseDetailsContainer;
    private H3 formulasTitle;
    private Div formulasContainer;

    /**
     * Container for dimension inputs and duration selector.
     * Shared across all formula cards.
     */
    private Div inputsContainer;

    /**
     * Container for the shared licence/user-group selector (multi-licence mode),
     * the new-licence name field and the existing-line name field. The selector is
     * only shown when there is more than one line to choose from.
     */
    private Div lineContainer;
    private ComboBox<LineChoice> lineSelector;
    private TextField newLineNameField;
    private TextField existingLineNameField;


    private final Map<String, IntegerField> dimensionFields = new HashMap<>();

    /**
     * Single shared duration selector.
     * Duration is independent of any specific formula.
     */
    private LicenseDurationSelector centralDurationSelector;

    /**
     * Map to store price display components for each formula.
     * Allows updating all formula prices when duration changes.
     */
    private final Map<SubscriptionFormula, PriceDisplayComponents> priceDisplayMap = new HashMap<>();
    private final SubscriptionTranslationService translations;
    private LicensePreselectionProvider preselectionProvider = account -> Optional.empty();
    private final Map<SubscriptionFormula, Div> formulaCards = new HashMap<>();

    public LicenseLayout(String viewRouteTemplate,
                         LicenseService licenseService,
                         SubscriptionFormulaService subscriptionFormulaService,
                         PaymentService paymentService,
                         UserService userService,
                         LicenseDurationService licenseDurationService,
                         LicensePurchaseService licensePurchaseService,
                         PaymentManagementService paymentManagementService,
                         VatService vatService,
                         SubscriptionTranslationService translations, UserSeatService userSeatService, LicenseLineService licenseLineService, LicensePurchasePolicy purchasePolicy) {
        // Same parameters as the next constructor with UserService and LicenseDurationService
        // swapped. Both build a non-preview layout without a preview configuration.
        this(viewRouteTemplate, licenseService, subscriptionFormulaService, paymentService,
                licenseDurationService, userService, licensePurchaseService, paymentManagementService,
                vatService, translations, false, null, userSeatService, licenseLineService, purchasePolicy);
    }

    public LicenseLayout(String viewRouteTemplate,
                         LicenseService licenseService,
                         SubscriptionFormulaService subscriptionFormulaService,
                         PaymentService paymentService,
                         LicenseDurationService licenseDurationService,
                         UserService userService,
                         LicensePurchaseService licensePurchaseService,
                         PaymentManagementService paymentManagementService,
                         VatService vatService,
                         SubscriptionTranslationService translations, UserSeatService userSeatService, LicenseLineService licenseLineService, LicensePurchasePolicy purchasePolicy) {
        this(viewRouteTemplate, licenseService, subscriptionFormulaService, paymentService,
                licenseDurationService, userService, licensePurchaseService, paymentManagementService,
                vatService, translations, false, null, userSeatService, licenseLineService, purchasePolicy);
    }

    public LicenseLayout(String viewRouteTemplate,
                         LicenseService licenseService,
                         SubscriptionFormulaService subscriptionFormulaService,
                         PaymentService paymentService,
                         LicenseDurationService licenseDurationService,
                         UserService userService,
                         LicensePurchaseService licensePurchaseService,
                         PaymentManagementService paymentManagementService,
                         VatService vatService,
                         SubscriptionTranslationService translations,
                         boolean previewMode,
                         SubscriptionConfiguration previewConfiguration, UserSeatService userSeatService, LicenseLineService licenseLineService, LicensePurchasePolicy purchasePolicy) {
        super(new LicenseDetailsView(translations));

        this.translations = translations;
        this.viewRouteTemplate = viewRouteTemplate;
        this.licenseService = licenseService;
        this.subscriptionFormulaService = subscriptionFormulaService;
        this.paymentService = paymentService;
        this.licenseDurationService = licenseDurationService;
        this.userService = userService;
        this.licensePurchaseService = licensePurchaseService;
        this.paymentManagementService = paymentManagementService;
        this.vatService = vatService;
        this.userSeatService = userSeatService;
        this.licenseLineService = licenseLineService;
        this.purchasePolicy = purchasePolicy;
        this.previewMode = previewMode;
        this.previewConfiguration = previewConfiguration;

        // initLayout only builds the empty containers; onBeforeEnter fills them.
        initLayout();
        setupBroadcastListener();
    }

    /**
     * Sets up listeners for attach/detach events to handle UIBroadcaster registration.
     * This enables real-time license updates across all active UI instances.
     */
    private void setupBroadcastListener() {
        addAttachListener(event -> onAttach(event));
        addDetachListener(event -> onDetach(event));
    }

    /**
     * Called when this component is attached to a UI.
     * Registers the UI with UIBroadcaster to receive license update broadcasts.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        getUI().ifPresent(ui -> {
            // Preview mode is checked when a broadcast arrives, not at registration.
            UIBroadcaster.register(ui, broadcastUI -> {
                // This runs in the context of the registered UI
                // Only refresh if not in preview mode
                if (!previewMode) {
                    refreshLicenseDetails();
                }
            });
        });
    }

    /**
     * Called when this component is detached from a UI.
     * Unregisters the UI from UIBroadcaster.
     */
    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
        getUI().ifPresent(UIBroadcaster::unregister);
    }

    /**
     * Reloads the licenses and refreshes the license details display.
     * Also reloads the page if the current license changed to ensure side menu updates.
     */
    private void refreshLicenseDetails() {
        try {
            logger.debug("Refreshing license details...");
            Long accountId = SessionContext.sessionContext().getAccountId();
            CurrentLicense currentStatus = null;

            if (accountId != null) {
                Account account = userService.getAccountById(accountId);
                // Reload active licenses
                if (account != null) {
                    List<License> activeLicenses = licenseService.findAllLicensesForAccount(account);
                    getModel().setActiveLicenses(activeLicenses);
                    if (!activeLicenses.isEmpty()) {
                        getModel().setCurrentLicense(activeLicenses.getFirst());
                    }
                }
                // Get current license status after refresh
                currentStatus = CurrentLicense.of(licenseService.findCurrentLicenseForAccountById(accountId));
            }

            updateLicenseDetails();
            updateLineSelector();

            // If the current license changed, reload page to update side menu
            if (currentStatus != null && !currentStatus.equals(loadedLicense)) {
                // loadedLicense is only set in initModel, so this compares against the state at
                // entry to the view. The comparison covers id and status together, so a status
                // change of the same licence also reloads. Without a session account currentStatus
                // stays null and nothing reloads.
                getUI().ifPresent(ui -> {
                    logger.debug("Triggering page reload to refresh side menu for UI: {}", ui.getUIId());
                    ui.getPage().reload();
                    logger.debug("Page reload triggered");
                });
            }
            logger.debug("License details refresh completed");
        } catch (Exception e) {
            logger.error("Error refreshing license details", e);
        }
    }

    private void initLayout() {
        mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setPadding(true);

        // License details section (always visible)
        licenseDetailsContainer = new Div();
        licenseDetailsContainer.addClassName("license-details-container");
        mainLayout.add(licenseDetailsContainer);

        // Formulas section title
        formulasTitle = new H3(Translations.translate("license.available-formulas", "Available Subscription Formulas"));
        mainLayout.add(formulasTitle);

        // Shared licence/user-group selector (multi-licence mode only), shown above the inputs
        lineContainer = new Div();
        lineContainer.setVisible(false);
        mainLayout.add(lineContainer);

        // Container for shared inputs (dimension fields + duration selector)
        inputsContainer = new Div();
        inputsContainer.setVisible(false); // Hidden by default, shown when formulas are loaded
        mainLayout.add(inputsContainer);

        // Container for formula cards
        formulasContainer = new Div();
        formulasContainer.addClassName("formulas-container");
        formulasContainer.getStyle()
                .set("display", "flex")
                .set("flex-wrap", "wrap")
                .set("gap", "1rem")
                .set("width", "100%");
        mainLayout.add(formulasContainer);

        add(mainLayout);
    }

    public void setPreselectionProvider(LicensePreselectionProvider preselectionProvider) {
        // A null provider is replaced by one that never preselects, so applyPreselection can call
        // it without a check.
        this.preselectionProvider = preselectionProvider == null ? account -> Optional.empty() : preselectionProvider;
    }

    @Override
    protected LicenseLayoutModel initModel(BeforeEnterEvent event) {
        LicenseLayoutModel model = new LicenseLayoutModel();

        // Skip account lookup in preview mode
        if (!previewMode) {
            // Without a session account the model has no account. The purchase part is then shown,
            // but purchases and renewals stop at the no-account check.
            Long accountId = SessionContext.sessionContext().getAccountId();
            if (accountId != null) {
                Account account = userService.getAccountById(accountId);
                model.setAccount(account);
                // Kept as the baseline for refreshLicenseDetails, which reloads the page when the
                // current licence differs from it.
                loadedLicense = CurrentLicense.of(licenseService.findCurrentLicenseForAccountById(accountId));

                // Load active licenses for the account
                if (account != null) {
                    List<License> activeLicenses = licenseService.findAllLicensesForAccount(account);
                    model.setActiveLicenses(activeLicenses);
                    // Set first license as current
                    if (!activeLicenses.isEmpty()) {
                        model.setCurrentLicense(activeLicenses.get(0));
                    }
                }
            }
        }

        // Load available formulas
        List<SubscriptionFormula> formulas;
        // Keyed on previewConfiguration, not on previewMode. The formulas are narrowed to that
        // configuration, active ones only, in display order.
        if (previewConfiguration != null) {
            // In preview mode, only load formulas for the specific configuration
            formulas = subscriptionFormulaService.findAll("", Pageable.unpaged())
                    .getContent()
                    .stream()
                    .filter(f -> f.getSubscriptionConfiguration() != null &&
                                f.getSubscriptionConfiguration().getId().equals(previewConfiguration.getId()))
                    .filter(SubscriptionFormula::isActive)
                    .sorted(SubscriptionFormulaService.DISPLAY_ORDER)
                    .collect(Collectors.toList());
        } else {
            formulas = subscriptionFormulaService.findAllActive();
        }
        model.setAvailableFormulas(formulas);

        return model;
    }

    @Override
    protected void onBeforeEnter(String parameter, BeforeEnterEvent event) {
        updateLicenseDetails();
        updateFormulasDisplay();

        // Check if we're returning from a payment
        checkForPaymentReturn(event);
    }

    /**
     * Checks if the user is returning from a payment and starts polling for status updates.
     * This is triggered by payment query parameters or a recent pending payment.
     */
    private void checkForPaymentReturn(BeforeEnterEvent event) {
        if (previewMode) {
            return; // No polling in preview mode
        }

        // Check for common query parameters that indicate payment return
        var queryParams = event.getLocation().getQueryParameters();
        // Only the presence of these keys counts; their values are not read.
        boolean isPaymentReturn = queryParams.getParameters().containsKey("payment") ||
                                   queryParams.getParameters().containsKey("paymentId") ||
                                   queryParams.getParameters().containsKey("fromPayment");

        // Also check if user has any recent pending payments (within last 5 minutes)
        if (!isPaymentReturn) {
            isPaymentReturn = hasRecentPendingPayment();
        }

        if (isPaymentReturn) {
            logger.info("User returned from payment, starting status polling");
            pollRecentPaymentStatus();
        }
    }

    /**
     * Checks if the user has any pending payments created in the last 5 minutes.
     */
    private boolean hasRecentPendingPayment() {
        try {
            List<License> licenses = getModel().getActiveLicenses();
            if (licenses == null || licenses.isEmpty()) {
                return false;
            }

            // Server-local time, compared with createdAt as stored.
            LocalDateTime fiveMinutesAgo = LocalDateTime.now().minusMinutes(5);

            for (License license : licenses) {
                List<Payment> payments = paymentManagementService.getPaymentsByLicense(license);
                if (payments != null && !payments.isEmpty()) {
                    // Takes the first payment as the latest, so this relies on
                    // getPaymentsByLicense listing newest first.
                    Payment latest = payments.get(0);
                    // Only OPEN and PENDING count; a recent failed or paid payment does not start
                    // polling.
                    if (latest.getCreatedAt().isAfter(fiveMinutesAgo) &&
                        (latest.getStatus() == PaymentStatus.OPEN ||
                         latest.getStatus() == PaymentStatus.PENDING)) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            logger.error("Error checking for recent pending payment", e);
            return false;
        }
    }

    /**
     * Polls the payment status for the most recent payment if it is not successful.
     */
    private void pollRecentPaymentStatus() {
        try {
            List<License> licenses = getModel().getActiveLicenses();
            if (licenses == null || licenses.isEmpty()) {
                return;
            }

            // Find the most recent payment
            Payment mostRecentPayment = null;
            LocalDateTime mostRecentTime = null;

            for (License license : licenses) {
                List<Payment> payments = paymentManagementService.getPaymentsByLicense(license);
                if (payments != null && !payments.isEmpty()) {
                    Payment latest = payments.get(0);
                    // Strict isAfter: on equal creation times the licence seen first keeps its
                    // payment.
                    if (mostRecentTime == null || latest.getCreatedAt().isAfter(mostRecentTime)) {
                        mostRecentPayment = latest;
                        mostRecentTime = latest.getCreatedAt();
                    }
                }
            }

            // A successful latest payment needs no polling.
            if (mostRecentPayment != null && !mostRecentPayment.isSuccessful()) {
                String paymentId = mostRecentPayment.getProviderPaymentId();
                PaymentStatus shownStatus = mostRecentPayment.getStatus();

                logger.info("Starting status polling for payment: {}", paymentId);

                // Show a notification that we're checking payment status
                showPaymentStatusCheckNotification();

                // Start polling; status updates need UI access
                PaymentStatusPoller.pollUntilPaid(
                    paymentService,
                    paymentId,
                    shownStatus,
                    status -> getUI().ifPresent(ui -> ui.access(() -> {
                        // Runs inside ui.access, which holds the session lock while the view is
                        // refreshed. If the view is detached by then, getUI is empty and the
                        // update is dropped.
                        logger.info("Payment status updated to: {}", status);
                        refreshLicenseDetails();
                    }))
                );
            }
        } catch (Exception e) {
            logger.error("Error polling payment status", e);
        }
    }

    /**
     * Shows a notification that payment status check is in progress.
     */
    private void showPaymentStatusCheckNotification() {
        getUI().ifPresent(ui -> {
            ui.access(() -> {
                Notification notification = Notification.show(
                        Translations.translate("license.checking-payment-status",
                                "Checking payment status..."),
                        3000,
                        Notification.Position.BOTTOM_CENTER);
                notification.addThemeVariants(NotificationVariant.LUMO_PRIMARY);
            });
        });
    }

    private void updateLicenseDetails() {
        licenseDetailsContainer.removeAll();

        // Show preview notice if in preview mode
        if (previewMode) {
            Div infoBanner = new Div();
            infoBanner.getStyle()
                .set("background-color", "color-mix(in srgb, var(--aura-accent-color, var(--lumo-primary-color)) 10%, transparent)")
                .set("border-left", "4px solid var(--aura-accent-color, var(--lumo-primary-color))")
                .set("padding", "1rem")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("margin-bottom", "1.5rem");

            Span infoText = new Span(
                Translations.translate("subscription-configuration.preview-info",
                    "This is a preview of how the license selection will appear to end users. Purchase buttons are disabled in preview mode.")
            );
            infoText.getStyle().set("color", "var(--aura-accent-text-color, var(--lumo-primary-text-color))");
            infoBanner.add(infoText);
            licenseDetailsContainer.add(infoBanner);

            // Show message that no license is available in preview mode
            Span noLicenseMessage = new Span(Translations.translate("license.no-license",
                "You don't have an active license. Please select a subscription formula below."));
            licenseDetailsContainer.add(noLicenseMessage);
            return;
        }

        // Licences shown on top get a card; the others (expired, or cancelled and
        // past their cancellation date) are listed behind a "history" expander.
        List<License> allLicenses = getModel().getActiveLicenses() == null
                ? List.<License>of() : getModel().getActiveLicenses();
        LocalDate today = LocalDate.now();
        List<License> topLicenses = topLicenses();
        boolean purchasable = showsPurchasePart();

        if (!topLicenses.isEmpty()) {
            HorizontalLayout licensesLayout = new HorizontalLayout();
            licensesLayout.setSpacing(true);
            licensesLayout.setWidthFull();
            licensesLayout.getStyle().set("flex-wrap", "wrap");

            for (License license : topLicenses) {
                Div licenseCard = createLicenseCard(license, purchasable);
                licensesLayout.add(licenseCard);
            }
            licenseDetailsContainer.add(licensesLayout);
        } else {
            Span noLicenseMessage = new Span(Translations.translate("license.no-license",
                    "You don't have an active license. Please select a subscription formula below."));
            licenseDetailsContainer.add(noLicenseMessage);
        }

        List<License> history = historyOf(allLicenses, today);
        if (!history.isEmpty()) {
            // The history gets renew buttons only when purchases are shown here; otherwise it is
            // read-only.
            licenseDetailsContainer.add(createLicenseHistory(history,
                    purchasable ? expiredLines(allLicenses, today) : List.of()));
        }
    }

    /**
     * Whether the purchase controls are shown: always in preview mode and without
     * an account, otherwise as the purchase policy allows for the account.
     */
    static boolean showsPurchasePart(boolean previewMode, Account account, LicensePurchasePolicy purchasePolicy) {
        // Short-circuits so the policy is never asked about a null account.
        return previewMode || account == null || purchasePolicy.purchasesAllowed(account);
    }

    private boolean showsPurchasePart() {
        return showsPurchasePart(previewMode, getModel().getAccount(), purchasePolicy);
    }

    /** Whether the history gets a seats column: only when some licence has a users count. */
    static boolean historyShowsUsers(List<License> history) {
        return history.stream().anyMatch(license -> license.getDimensionCount("users") != null);
    }

    /** Whether the history gets a line column: only when some licence has a name. */
    static boolean historyShowsNames(List<License> history) {
        return history.stream().anyMatch(license -> license.getName() != null && !license.getName().isBlank());
    }

    private Details createLicenseHistory(List<License> history, List<License> renewable) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");

        Grid<License> grid = new Grid<>();
        // All rows visible: the grid sits inside a Details and takes its full height instead of
        // scrolling.
        grid.setAllRowsVisible(true);
        if (historyShowsNames(history)) {
            grid.addColumn(license -> license.getName() == null ? "" : license.getName())
                .setHeader(Translations.translate("license.line")).setAutoWidth(true);
        }
        grid.addColumn(license -> translations.formulaName(license.getSubscriptionFormula()))
            .setHeader(Translations.translate("license.formula")).setAutoWidth(true);
        if (historyShowsUsers(history)) {
            grid.addColumn(license -> {
                Integer users = license.getDimensionCount("users");
                return users == null ? "" : String.valueOf(users);
            }).setHeader(Translations.translate("license.seats")).setAutoWidth(true);
        }
        // PENDING_PAYMENT is translated; other statuses show their enum name.
        grid.addColumn(license -> license.getStatus() == LicenseStatus.PENDING_PAYMENT
                ? Translations.translate("license.status.pending-payment") : license.getStatus().toString())
            .setHeader(Translations.translate("license.status")).setAutoWidth(true);
        grid.addColumn(license -> license.getStartDate() == null ? "" : license.getStartDate().format(formatter))
            .setHeader(Translations.translate("license.start-date")).setAutoWidth(true);
        grid.addColumn(license -> license.getEndDate() == null ? "" : license.getEndDate().format(formatter))
            .setHeader(Translations.translate("license.end-date")).setAutoWidth(true);
        // The price incl. VAT when known, else the plain price.
        grid.addColumn(license -> formatEuro(license.getPriceInclVat() != null
                ? license.getPriceInclVat() : license.getPrice()))
            .setHeader(Translations.translate("license.license-price")).setAutoWidth(true);
        // Zero or negative credit leaves the cell empty.
        grid.addColumn(license -> license.getOpenCredit() != null
                && license.getOpenCredit().compareTo(java.math.BigDecimal.ZERO) > 0
                ? formatEuro(license.getOpenCredit()) : "")
            .setHeader(Translations.translate("license.open-credit")).setAutoWidth(true);
        if (!renewable.isEmpty()) {
            grid.addComponentColumn(license -> {
                // Matched with List.contains, so License.equals decides which rows get the button.
                if (!renewable.contains(license)) {
                    return new Span();
                }
                Button renewButton = new Button(Translations.translate("license.renew-expired"));
                renewButton.addThemeVariants(ButtonVariant.PRIMARY, ButtonVariant.SMALL);
                renewButton.addClickListener(e -> renewExpiredLine(license));
                return renewButton;
            }).setAutoWidth(true).setFlexGrow(0);
        }
        grid.setItems(history);

        Details details = new Details(Translations.translate("license.history") + " (" + history.size() + ")", grid);
        details.setWidthFull();
        details.getStyle().set("margin-top", "1rem");
        return details;
    }

    /** Euro amount with two decimals, or an empty string for null. */
    private static String formatEuro(java.math.BigDecimal amount) {
        // %.2f follows the JVM default locale, so the decimal mark may be a comma. Example: 12.5
        // gives "€12.50" in an English locale.
        return amount == null ? "" : "€" + String.format("%.2f", amount);
    }

    private Div createLicenseCard(License license, boolean purchasable) {
        Div card = new Div();

        // Check if license is currently valid (active now)
        boolean isCurrentlyValid = LicenseUtil.isLicenseCurrentlyValid(license);

        // Use different styling for currently valid licenses
        if (isCurrentlyValid) {
            card.getStyle()
                .set("flex", "1")
                .set("min-width", "300px")
                .set("max-width", "400px")
                .set("border", "3px solid var(--aura-green, var(--lumo-success-color))")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("box-shadow", "var(--aura-shadow-m, var(--lumo-box-shadow-m))")
                .set("padding", "1rem")
                .set("background-color", "color-mix(in srgb, var(--aura-green, var(--lumo-success-color)) 10%, transparent)");
        } else {
            card.getStyle()
                .set("flex", "1")
                .set("min-width", "300px")
                .set("max-width", "400px")
                .set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("box-shadow", "var(--aura-shadow-s, var(--lumo-box-shadow-s))")
                .set("padding", "1rem");
        }

        VerticalLayout cardContent = new VerticalLayout();
        cardContent.setSpacing(true);
        cardContent.setPadding(false);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        // The validity badges below are exclusive and checked in order. A licence past its
        // cancellation date never shows as valid, and on the cancellation day itself isAfter is
        // false, so the later checks apply.
        LocalDate now = LocalDate.now();

        // License validity status badge
        if (license.getCancelledDate() != null && now.isAfter(license.getCancelledDate().toLocalDate())) {
            // Cancelled and the cancellation date has passed - like an expired licence below
            Span expiredBadge = new Span(Translations.translate("license.cancelled-since", "Cancelled since") +
                " " + license.getCancelledDate().format(formatter));
            expiredBadge.getElement().getThemeList().add("badge error");
            expiredBadge.getStyle()
                .set("font-weight", "bold")
                .set("font-size", "var(--aura-font-size-m, var(--lumo-font-size-m))")
                .set("margin-bottom", "0.5rem");
            cardContent.add(expiredBadge);
        } else if (isCurrentlyValid) {
            // License is currently valid
            Span validBadge = new Span(Translations.translate("license.currently-valid", "Currently Valid"));
            validBadge.getElement().getThemeList().add("badge success");
            validBadge.getStyle()
                .set("font-weight", "bold")
                .set("font-size", "var(--aura-font-size-m, var(--lumo-font-size-m))")
                .set("margin-bottom", "0.5rem");
            cardContent.add(validBadge);
        } else if (now.isBefore(license.getStartDate())) {
            // License starts in the future
            Span futureBadge = new Span(Translations.translate("license.valid-from", "Valid from") +
                " " + license.getStartDate().format(formatter));
            futureBadge.getElement().getThemeList().add("badge contrast");
            futureBadge.getStyle()
                .set("font-weight", "bold")
                .set("font-size", "var(--aura-font-size-m, var(--lumo-font-size-m))")
                .set("margin-bottom", "0.5rem");
            cardContent.add(futureBadge);
        } else if (now.isAfter(license.getEndDate())) {
            // License has ended
            Span expiredBadge = new Span(Translations.translate("license.expired-since", "Expired since") +
                " " + license.getEndDate().format(formatter));
            expiredBadge.getElement().getThemeList().add("badge error");
            expiredBadge.getStyle()
                .set("font-weight", "bold")
                .set("font-size", "var(--aura-font-size-m, var(--lumo-font-size-m))")
                .set("margin-bottom", "0.5rem");
            cardContent.add(expiredBadge);
        }

        // License status badge
        HorizontalLayout statusLayout = new HorizontalLayout();
        statusLayout.setSpacing(true);
        Span statusLabel = new Span(Translations.translate("license.status", "Status") + ": ");
        statusLayout.add(statusLabel);

        Span statusValue = new Span(license.getStatus() == LicenseStatus.PENDING_PAYMENT
                ? Translations.translate("license.status.pending-payment", "Awaiting payment")
                : license.getStatus().toString());
        statusValue.getElement().getThemeList().add("badge " + getLicenseStatusTheme(license));
        statusLayout.add(statusValue);

        // Get latest payment status for this license.
        Payment latestPayment = null;
        try {
            latestPayment = paymentManagementService.getLatestPaymentsByLicense(license).orElse(null);

            if (latestPayment != null) {
                Span paymentLabel = new Span(Translations.translate("license.payment-status", "Payment") + ": ");
                statusLayout.add(paymentLabel);

                Span paymentStatus = new Span(latestPayment.getStatus().toString());
                paymentStatus.getElement().getThemeList().add("badge " + getPaymentStatusTheme(latestPayment.getStatus()));
                statusLayout.add(paymentStatus);
            }
        } catch (Exception e) {
            // If no payment found, don't show payment status
        }

        cardContent.add(statusLayout);

        // The name of the licence line, if any, followed by the subscription formula
        if (license.getName() != null && !license.getName().isBlank()) {
            H3 licenseName = new H3(license.getName());
            licenseName.getStyle().set("margin", "0");
            Button renameButton = new Button(LineAwesomeIcon.PEN_SOLID.create());
            renameButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
            renameButton.setTooltipText(Translations.translate("license.rename"));
            renameButton.setAriaLabel(Translations.translate("license.rename"));
            renameButton.addClickListener(e -> openRenameDialog(license));
            HorizontalLayout nameRow = new HorizontalLayout(licenseName, renameButton);
            nameRow.setAlignItems(FlexComponent.Alignment.CENTER);
            nameRow.setSpacing(true);
            cardContent.add(nameRow);
            cardContent.add(new Span(translations.formulaName(license.getSubscriptionFormula())));
        } else {
            H3 formulaName = new H3(translations.formulaName(license.getSubscriptionFormula()));
            formulaName.getStyle().set("margin-top", "0");
            cardContent.add(formulaName);
        }

        // License price information (always show price, even for pending payments)
        // Show base license price with VAT breakdown if available
        if (license.getPriceExVat() != null) {
            String priceText = Translations.translate("license.license-price", "License Price") +
                ": €" + String.format("%.2f", license.getPriceExVat()) + " " +
                Translations.translate("license.excl-vat", "excl. VAT");
            cardContent.add(new Span(priceText));

            // Show VAT breakdown
            if (license.hasVat()) {
                cardContent.add(new Span(Translations.translate("license.vat", "VAT") + " (" +
                    String.format("%.0f", license.getVatRate()) + "%): " +
                    "€" + String.format("%.2f", license.getVatAmount())));
                cardContent.add(new Span(Translations.translate("license.total-incl-vat", "Total incl. VAT") +
                    ": €" + String.format("%.2f", license.getPriceInclVat())));
            } else if (license.isReverseCharge()) {
                Span reverseChargeNote = new Span(
                    Translations.translate("license.reverse-charge-note", "VAT reverse charge applies"));
                reverseChargeNote.getStyle()
                    .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                    .set("font-style", "italic")
                    .set("color", "var(--vaadin-text-color-secondary)");
                cardContent.add(reverseChargeNote);
            }
        } else if (license.getPrice() != null) {
            // Fallback for licenses without VAT breakdown
            cardContent.add(new Span(Translations.translate("license.license-price", "License Price") +
                ": €" + String.format("%.2f", license.getPrice())));
        }

        if (license.getPricePaid() != null) {
            // A licence awaiting payment, or with payments of which none is paid,
            // shows the amount as still to pay rather than as paid.
            List<PaymentStatus> paymentStatuses = paymentStatusesOf(license);
            // The amount shown is pricePaid in both cases; only the label changes.
            cardContent.add(new Span(Translations.translate(priceLabelKey(license.getStatus(), paymentStatuses))
                    + ": €" + String.format("%.2f", license.getPricePaid())));
        }

        if (showsSeats(license)) {
            cardContent.add(new Span(Translations.translate("license.seats") + ": " + seatsOf(license)));
        }

        // Display dimension counts if available
        if (license.hasDimensionCounts()) {
            Map<String, Integer> dimensionCounts = license.getDimensionCountsMap();
            for (Map.Entry<String, Integer> entry : dimensionCounts.entrySet()) {
                // users is shown on the seats line instead, so it is skipped here.
                if (!"users".equals(entry.getKey())) {
                    cardContent.add(new Span(capitalize(entry.getKey()) + ": " + entry.getValue()));
                }
            }
        }

        cardContent.add(new Span(Translations.translate("license.start-date", "Start Date") +
            ": " + license.getStartDate().format(formatter)));
        cardContent.add(new Span(Translations.translate("license.end-date", "End Date") +
            ": " + license.getEndDate().format(formatter)));

        // Show cancellation info if license is cancelled
        if (license.getStatus() == LicenseStatus.CANCELLED && license.getCancelledDate() != null) {
            if (showsOutstandingAmount(license)) {
                cardContent.add(new Span(Translations.translate("license.outstanding-amount", "Outstanding Amount") +
                    ": €" + String.format("%.2f", license.getOutstandingAmount())));
            }

            // Open credit
            if (license.getOpenCredit() != null && license.getOpenCredit().compareTo(java.math.BigDecimal.ZERO) > 0) {
                Span openCreditSpan = new Span(Translations.translate("license.open-credit", "Open Credit") +
                    ": €" + String.format("%.2f", license.getOpenCredit()));
                openCreditSpan.getStyle()
                    .set("font-weight", "bold")
                    .set("color", "var(--aura-green-text, var(--lumo-success-text-color))");
                cardContent.add(openCreditSpan);
            }
        }

        // Payment action button
        // - Show "Complete Payment" if payment is OPEN/PENDING and not expired
        // - Show "Retry Payment" if payment failed/expired/cancelled
        if (latestPayment != null && !latestPayment.isSuccessful() &&
            license.getStatus() != LicenseStatus.CANCELLED) {
            // Cancelled licences get no payment button, even with an unpaid last payment.
            addPaymentActionButton(latestPayment, license, cardContent);
        }

        // Add renewal button if license is expired or expiring within 10 days and no future renewal exists
        LocalDate tenDaysFromNow = now.plusDays(10);
        // Example: with today as day 0, an end date on day 10 or earlier qualifies and day 11 does
        // not.
        boolean expiresInLessThan10Days = license.getEndDate().isBefore(tenDaysFromNow) ||
                                          license.getEndDate().isEqual(tenDaysFromNow);
        boolean isExpired = now.isAfter(license.getEndDate());

        // No renewal offer when the policy hides purchases, or when an active licence in the same
        // line already starts on or after this one's end.
        if (purchasable && (expiresInLessThan10Days || isExpired) && !hasFutureRenewal(license)) {
            Button renewButton = new Button(Translations.translate("license.renew", "Renew License"));
            renewButton.addThemeVariants(ButtonVariant.PRIMARY, ButtonVariant.SMALL);
            renewButton.addClickListener(e -> renewLicense(license));
            cardContent.add(renewButton);
        }

        card.add(cardContent);
        return card;
    }

    /** The card's seats line: the limit next to the used seats, or alone where there is no limit. */
    private String seatsOf(License license) {
        Integer users = license.getDimensionCount("users");
        OptionalInt limit = users == null ? OptionalInt.empty() : OptionalInt.of(users);
        Account account = getModel().getAccount();
        // A licence opening a new line has no seats in use yet, and without an account there is
        // nothing to count. Both cases show 0 used.
        long used = license.isOpeningNewLine() || account == null
                ? 0 : userSeatService.usedSeats(account.getId(), LicenseLine.of(license));
        return seatsLabel(used, limit);
    }

    private void openRenameDialog(License license) {
        ResponsiveDialog dialog = new ResponsiveDialog(Translations.translate("license.rename"), 420, null);
        dialog.setDraggable(true);
        TextField nameField = new TextField(Translations.translate("license.line"));
        nameField.setValue(license.getName() == null ? "" : license.getName());
        nameField.setWidthFull();
        nameField.setRequired(true);
        dialog.setContent(nameField);

        Button cancelButton = new Button(Translations.translate("button.cancel"), e -> dialog.close());
        Button saveButton = new Button(Translations.translate("common.save"), e -> {
            // Trimmed first, so a name of spaces only is rejected.
            String name = nameField.getValue() == null ? "" : nameField.getValue().trim();
            if (name.isEmpty()) {
                Notification.show(Translations.translate("license.line.name-required"), 3000, Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.ERROR);
                return;
            }
            try {
                // The licence is loaded again by id rather than renamed through the card's
                // instance. If it no longer exists, orElseThrow lands in the catch below and the
                // error is shown.
                licenseLineService.rename(licenseService.getById(license.getId()).orElseThrow(), name);
            } catch (Exception ex) {
                logger.error("Renaming licence {} failed", license.getId(), ex);
                Notification.show(Translations.translate("license.error", "Error") + ": " + ex.getMessage(), 5000, Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.ERROR);
                return;
            }
            dialog.close();
            // Rebuilds the cards and the line selector, so the new name shows in both.
            refreshLicenseDetails();
        });
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);
        dialog.addRightFooterComponent(cancelButton);
        dialog.addRightFooterComponent(saveButton);
        dialog.setDefaultKey(saveButton);
        dialog.open();
        nameField.focus();
    }

    /**
     * Adds the appropriate payment action button based on payment state.
     * - If payment is OPEN/PENDING and not expired: "Complete Payment" (redirect to checkout URL)
     * - If payment is EXPIRED, FAILED or CANCELLED, or open but expired: "Retry Payment" (create new payment)
     */
    private void addPaymentActionButton(Payment payment, License license, VerticalLayout cardContent) {
        LocalDateTime now = LocalDateTime.now();

        // Check if payment is in a state where user can complete/retry
        if (payment.getStatus() == PaymentStatus.OPEN || payment.getStatus() == PaymentStatus.PENDING) {
            // Check if payment has expired
            boolean isExpired = payment.getExpiresAt() != null && now.isAfter(payment.getExpiresAt());

            // A payment without an expiry time counts as not expired. An open payment without a
            // checkout URL cannot be resumed, so it falls back to a new payment. PAID and any
            // status not listed get no button.
            if (!isExpired && payment.getCheckoutUrl() != null && !payment.getCheckoutUrl().isEmpty()) {
                // Payment is open and not expired - show complete payment button
                Button completePaymentButton = new Button(Translations.translate("license.complete-payment",
                    "Complete Payment"));
                completePaymentButton.addThemeVariants(ButtonVariant.PRIMARY, ButtonVariant.SMALL);
                completePaymentButton.getStyle().set("margin-top", "0.5rem");
                completePaymentButton.addClickListener(e -> {
                    getUI().ifPresent(ui -> ui.getPage().open(payment.getCheckoutUrl(), "_self"));
                });
                cardContent.add(completePaymentButton);

                // Add helper text
                Span helperText = new Span(Translations.translate("license.complete-payment-info",
                    "Click to complete your payment and activate this license."));
                helperText.getStyle()
                    .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                    .set("color", "var(--vaadin-text-color-secondary)")
                    .set("font-style", "italic");
                cardContent.add(helperText);
            } else {
                // Payment is expired or has no checkout URL - show retry button
                addRetryPaymentButton(license, cardContent);
            }
        } else if (payment.getStatus() == PaymentStatus.EXPIRED ||
                   payment.getStatus() == PaymentStatus.FAILED ||
                   payment.getStatus() == PaymentStatus.CANCELLED) {
            // Payment failed, expired or was cancelled - show retry button
            addRetryPaymentButton(license, cardContent);
        }
    }

    /**
     * Adds a "Retry Payment" button that creates a new payment for the license.
     */
    private void addRetryPaymentButton(License license, VerticalLayout cardContent) {
        Button retryPaymentButton = new Button(Translations.translate("license.retry-payment", "Retry Payment"));
        retryPaymentButton.addThemeVariants(ButtonVariant.PRIMARY, ButtonVariant.SMALL);
        retryPaymentButton.getStyle().set("margin-top", "0.5rem");
        retryPaymentButton.addClickListener(e -> retryPayment(license));
        cardContent.add(retryPaymentButton);

        // Add helper text
        Span helperText = new Span(Translations.translate("license.retry-payment-info",
            "The previous payment failed or expired. Click to create a new payment."));
        helperText.getStyle()
            .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
            .set("color", "var(--aura-red-text, var(--lumo-error-text-color))")
            .set("font-style", "italic");
        cardContent.add(helperText);
    }

    /**
     * Creates a new payment for an existing license.
     */
    private void retryPayment(License license) {
        try {
            // The payment returns to this view after checkout.
            String redirectUrl = buildAbsoluteUrl("/" + viewRouteTemplate);
            // Rebuilt from the licence in the same format as a first purchase.
            String description = paymentDescription(translations, license.getSubscriptionFormula(),
                    license.hasDimensionCounts() ? formatDimensionCounts(license.getDimensionCountsMap()) : null,
                    license.getLicenseDuration());

            PaymentResponse response = paymentService.createPaymentForLicense(
                    license,
                    description,
                    redirectUrl,
                    null
            );

            if (response.isSuccess()) {
                Notification.show(Translations.translate("license.payment-created",
                        "New payment created. Redirecting to checkout..."),
                        3000,
                        Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.SUCCESS);

                // Redirect to checkout
                getUI().ifPresent(ui -> {
                    ui.getPage().open(response.getCheckoutUrl(), "_self");
                });
            } else {
                Notification.show(
                        Translations.translate("license.payment-error", "Payment error") + ": " +
                                response.getErrorMessage(),
                        5000,
                        Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.ERROR);
            }
        } catch (Exception ex) {
            Notification.show(
                    Translations.translate("license.error", "Error") + ": " + ex.getMessage(),
                    5000,
                    Notification.Position.MIDDLE)
                    .addThemeVariants(NotificationVariant.ERROR);
        }
    }

    /**
     * Checks if a license has an active renewal in its line that starts on or after
     * the license's end date and whose start date is still in the future.
     * This prevents offering a renewal when the licence has already been renewed
     * for a future period.
     */
    private boolean hasFutureRenewal(License license) {
        return hasFutureRenewal(license, getModel().getActiveLicenses(), LocalDate.now());
    }

    /**
     * Whether a licence is shown on top rather than in the history: expired ones
     * never, cancelled ones only until their cancellation date, the others while
     * they have no end date or have not ended yet.
     */
    static boolean isShownOnTop(License license, LocalDate today) {
        if (license.getStatus() == LicenseStatus.EXPIRED) {
            return false;
        }
        if (license.getStatus() == LicenseStatus.CANCELLED) {
            // On the cancellation day itself the licence already moves to the history, because
            // isAfter(today) is strict. A cancelled licence without a cancellation date never
            // shows on top.
            return license.getCancelledDate() != null && license.getCancelledDate().toLocalDate().isAfter(today);
        }
        // An end date equal to today still counts as running, so the licence stays on top through
        // its last day. A null end date keeps it on top for good.
        return license.getEndDate() == null || !license.getEndDate().isBefore(today);
    }

    /** The licences tucked behind the history expander, newest first. */
    static List<License> historyOf(List<License> licenses, LocalDate today) {
        // nullsLast wraps reverseOrder, so licences without a start date come after all dated ones
        // instead of first.
        return licenses.stream()
                .filter(license -> !isShownOnTop(license, today))
                .sorted(Comparator.comparing(License::getStartDate, Comparator.nullsLast(Comparator.reverseOrder())))
                .toList();
    }

    /**
     * The most recent history licence of each user group that has no licence
     * shown on top anymore; these lines can be renewed.
     */
    static List<License> expiredLines(List<License> licenses, LocalDate today) {
        // A group that still has any licence on top is live and gets no renewal offer, even when
        // older licences of it sit in the history. Licences opening a new line are left out on
        // both sides.
        Set<Long> liveGroupIds = licenses.stream()
                .filter(license -> !license.isOpeningNewLine() && license.getUserGroup() != null)
                .filter(license -> isShownOnTop(license, today))
                .map(license -> license.getUserGroup().getId())
                .collect(Collectors.toSet());
        // historyOf is newest first, so the first licence seen on a group is the latest
        Map<Long, License> latestPerGroup = new LinkedHashMap<>();
        for (License license : historyOf(licenses, today)) {
            if (!license.isOpeningNewLine() && license.getUserGroup() != null
                    && !liveGroupIds.contains(license.getUserGroup().getId())) {
                latestPerGroup.putIfAbsent(license.getUserGroup().getId(), license);
            }
        }
        return List.copyOf(latestPerGroup.values());
    }

    /** The choices for the line selector, with one entry per expired user group inserted before "new". */
    static List<LineChoice> lineChoices(List<License> licenses, LocalDate today, String newLineLabel,
                                        String currentLineLabel, UnaryOperator<String> expiredLineLabel) {
        List<LineChoice> choices = new ArrayList<>(lineChoices(
                licenses.stream().filter(license -> isShownOnTop(license, today)).toList(),
                newLineLabel, currentLineLabel));
        List<License> history = historyOf(licenses, today);
        // expired lines slot in next to their siblings, before the trailing "new"
        int position = choices.getLast().line().opensNewLine() ? choices.size() - 1 : choices.size();
        // Example: top choices [A, B, new] with expired groups X and Y give [A, B, X, Y, new].
        // When the list is only the placeholder choice, which has no "new", the expired lines are
        // appended after it.
        for (License latest : expiredLines(licenses, today)) {
            LicenseLine line = LicenseLine.inGroup(latest.getUserGroup());
            // Expired choices carry no current licence, so a purchase on them goes ahead as if the
            // line had none. The label is built from the name found among the history licences.
            choices.add(position++, new LineChoice(line, expiredLineLabel.apply(lineName(history, line)), null));
        }
        return choices;
    }

    /** The choices offered by the line selector: one per user group, or the shared line, plus "new". */
    static List<LineChoice> lineChoices(List<License> topLicenses, String newLineLabel, String currentLineLabel) {
        Map<Long, List<License>> byGroup = new LinkedHashMap<>();
        List<License> withoutGroup = new ArrayList<>();
        for (License license : topLicenses) {
            // Licences opening a new line are not offered as a line of their own
            if (license.isOpeningNewLine()) {
                continue;
            }
            if (license.getUserGroup() == null) {
                withoutGroup.add(license);
            } else {
                byGroup.computeIfAbsent(license.getUserGroup().getId(), id -> new ArrayList<>()).add(license);
            }
        }
        // Order: the line without group comes first, then the groups in the order their first
        // licence appears.
        List<LineChoice> choices = new ArrayList<>();
        if (!withoutGroup.isEmpty()) {
            choices.add(new LineChoice(LicenseLine.withoutGroup(), lineLabel(withoutGroup, currentLineLabel), currentlyValid(withoutGroup)));
        }
        byGroup.values().forEach(line ->
                choices.add(new LineChoice(LicenseLine.inGroup(line.getFirst().getUserGroup()), lineLabel(line, currentLineLabel), currentlyValid(line))));
        // With no existing line there is a single placeholder choice and no "new". The selector is
        // then hidden and purchases go to the line without group.
        if (choices.isEmpty()) {
            return List.of(new LineChoice(LicenseLine.withoutGroup(), currentLineLabel, null));
        }
        choices.add(new LineChoice(LicenseLine.newLine(), newLineLabel, null));
        return choices;
    }

    private static String lineLabel(List<License> line, String currentLineLabel) {
        // The first non-blank licence name in the line wins. Otherwise the group name is used, and
        // otherwise the generic label, which is what the line without group gets.
        return line.stream().map(License::getName).filter(name -> name != null && !name.isBlank()).findFirst()
                .orElseGet(() -> line.getFirst().getUserGroup() != null ? line.getFirst().getUserGroup().getName() : currentLineLabel);
    }

    private static License currentlyValid(List<License> line) {
        // Licences missing either date are skipped before the validity check. When none is valid
        // the result is null.
        return line.stream()
                .filter(license -> license.getStartDate() != null && license.getEndDate() != null)
                .filter(LicenseUtil::isLicenseCurrentlyValid)
                .findFirst().orElse(null);
    }

    /** Keeps the chosen line selected across rebuilds, matched on new-line flag and group id, not on instance. */
    static LineChoice keptChoice(List<LineChoice> choices, LicenseLine previous) {
        // Choices are rebuilt with new LicenseLine objects each time, so identity would never
        // match. A previous line no longer offered falls back to the first choice. choices is
        // never empty here, because lineChoices always returns at least one entry.
        if (previous != null) {
            for (LineChoice choice : choices) {
                if (choice.line().opensNewLine() == previous.opensNewLine()
                        && Objects.equals(choice.line().groupId(), previous.groupId())) {
                    return choice;
                }
            }
        }
        return choices.getFirst();
    }

    /** The line's name: the first licence's name in it, else its user group's. Null for a new line. */
    static String lineName(List<License> licenses, LicenseLine line) {
        if (line.opensNewLine()) {
            return null;
        }
        // The first match wins, so callers put first the licences whose name should prevail.
        return licenses.stream()
                .filter(line::contains)
                .map(License::getName)
                .filter(name -> name != null && !name.isBlank())
                .findFirst().orElseGet(() -> line.group() == null ? null : line.group().getName());
    }

    /**
     * Whether the license tracks seats at all, i.e. has a users dimension count.
     */
    static boolean showsSeats(License license) {
        return license.getDimensionCount("users") != null;
    }

    /** "used / limit", or just the used count where there is no limit to show. */
    static String seatsLabel(long used, OptionalInt limit) {
        // Example: 3 used of 5 gives "3 / 5", and 3 used with no limit gives "3".
        return limit.isPresent() ? used + " / " + limit.getAsInt() : String.valueOf(used);
    }

    /**
     * Whether a new licence line needs a name: once there would be more than one line.
     */
    static boolean needsName(int linesAfterPurchase) {
        return linesAfterPurchase > 1;
    }

    /**
     * The label for the amount on a card: still to pay while the licence awaits
     * payment or when it has payments of which none is paid, paid otherwise.
     */
    static String priceLabelKey(LicenseStatus status, List<PaymentStatus> paymentStatuses) {
        // Examples: PENDING_PAYMENT is always to pay. ACTIVE with payments [FAILED, OPEN] is to
        // pay. ACTIVE with no payments, or with one PAID among them, is paid.
        boolean unpaid = status == LicenseStatus.PENDING_PAYMENT
                || (!paymentStatuses.isEmpty() && !paymentStatuses.contains(PaymentStatus.PAID));
        return unpaid ? "license.price-to-pay" : "license.price-paid";
    }

    private List<PaymentStatus> paymentStatusesOf(License license) {
        try {
            // A failed lookup counts as no payments. priceLabelKey then shows the amount as paid
            // unless the licence awaits payment.
            return paymentManagementService.getPaymentsByLicense(license).stream().map(Payment::getStatus).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * The outstanding amount is shown whenever it is set, an explicit zero included.
     */
    static boolean showsOutstandingAmount(License license) {
        return license.getOutstandingAmount() != null;
    }

    /**
     * Example: the source ends on day E. An ACTIVE licence in the same line starting on E or
     * later, and after today, counts as a renewal. One starting the day before E does not, nor one
     * starting today, nor one still awaiting payment.
     */
    static boolean hasFutureRenewal(License source, List<License> activeLicenses, LocalDate today) {
        if (activeLicenses == null || activeLicenses.isEmpty()) {
            return false;
        } else {
            LicenseLine line = LicenseLine.of(source);
            LocalDate licenseEndDate = source.getEndDate();
            // Only an active licence in the same line that starts in the future,
            // on or after the source's end date, counts as a renewal.
            return activeLicenses.stream()
                    .anyMatch(l -> l.getStatus() == LicenseStatus.ACTIVE
                            && line.contains(l)
                            && l.getStartDate().isAfter(today)
                            && !l.getStartDate().isBefore(licenseEndDate));
        }
    }

    private String getLicenseStatusTheme(License license) {
        // Lumo badge themes; any status not listed gets primary.
        switch (license.getStatus()) {
            case ACTIVE: return "success";
            case TRIAL: return "contrast";
            case EXPIRING_SOON: return "warning";
            case PENDING_PAYMENT: return "warning";
            case EXPIRED: return "error";
            case CANCELLED: return "error";
            default: return "primary";
        }
    }

    private String getPaymentStatusTheme(PaymentStatus status) {
        switch (status) {
            case PAID: return "success";
            case OPEN: case PENDING: return "primary";
            case CANCELLED: case EXPIRED: case FAILED: return "error";
            default: return "contrast";
        }
    }

    /**
     * Rebuilds the whole purchase part on every entry. The maps and the shared selector are reset
     * first because the new cards register listeners on the new fields. Entries left over from a
     * previous build would point at components no longer shown.
     */
    private void updateFormulasDisplay() {
        formulasContainer.removeAll();
        inputsContainer.removeAll();
        dimensionFields.clear();
        priceDisplayMap.clear();
        formulaCards.clear();
        centralDurationSelector = null;

        if (!showsPurchasePart()) {
            showPurchaseManagedElsewhere();
            return;
        }
        formulasTitle.setVisible(true);

        updateLineSelector();

        // Get active durations for the selector
        List<LicenseDuration> activeDurations;
        if (previewConfiguration != null) {
            // In preview mode, only load durations for the specific configuration
            activeDurations = licenseDurationService.getAllDurations()
                    .stream()
                    .filter(d -> d.getSubscriptionConfiguration() != null &&
                            d.getSubscriptionConfiguration().getId().equals(previewConfiguration.getId()))
                    .filter(LicenseDuration::isActive)
                    .collect(Collectors.toList());
        } else {
            activeDurations = licenseDurationService.getActiveDurations();
        }

        List<SubscriptionFormula> formulas = getModel().getAvailableFormulas();

        if (formulas != null && !formulas.isEmpty()) {
            // Check if we need to show dimension inputs (only if at least one formula has dimension pricing)
            boolean hasDimensionPricing = formulas.stream()
                    .anyMatch(SubscriptionFormula::hasDimensionPricing);

            // Show duration selector even for non-dimension formulas if durations are available
            if (hasDimensionPricing || (activeDurations != null && !activeDurations.isEmpty())) {
                // Must run before the cards are built. createFormulaCard reads dimensionFields and
                // centralDurationSelector to compute its first price and to hook its listeners.
                // When this is skipped both stay empty and every card shows its formula price
                // without discount.
                createDimensionInputFields(formulas, activeDurations);
                inputsContainer.setVisible(true);
            } else {
                inputsContainer.setVisible(false);
            }

            // Create formula cards
            for (SubscriptionFormula formula : formulas) {
                Div formulaCard = createFormulaCard(formula);
                formulaCards.put(formula, formulaCard);
                formulasContainer.add(formulaCard);
            }

            // Set up listener for duration changes to update prices
            if (centralDurationSelector != null) {
                // Registered only after every card is in priceDisplayMap, since the listener walks
                // that map when the duration changes.
                setupCentralDurationSelectorListener();
            }

            // Runs last because it needs the dimension fields, the duration selector and
            // formulaCards to exist. Its field.setValue calls fire the value listeners the cards
            // registered, so preselected counts show up in the prices.
            applyPreselection(activeDurations);
        } else {
            inputsContainer.setVisible(false);
            Span noFormulasMessage = new Span(Translations.translate("license.no-formulas",
                    "No subscription formulas available."));
            formulasContainer.add(noFormulasMessage);
        }
    }

    /**
     * Hides every purchase control and shows that purchases are managed elsewhere.
     */
    private void showPurchaseManagedElsewhere() {
        lineContainer.removeAll();
        lineContainer.setVisible(false);
        // Cleared so purchaseFormula and updateLineSelector never read components that are no
        // longer shown.
        lineSelector = null;
        newLineNameField = null;
        existingLineNameField = null;
        inputsContainer.setVisible(false);
        formulasTitle.setVisible(false);
        formulasContainer.add(new Span(Translations.translate("license.purchase-managed-elsewhere")));
    }

    /**
     * Rebuilds the shared line selector, keeping the previous choice and the names already entered.
     */
    private void updateLineSelector() {
        // The old state is read before the components are dropped, so a rebuild after a refresh
        // keeps the chosen line and any names already typed.
        LicenseLine previousLine = lineSelector == null || lineSelector.getValue() == null ? null : lineSelector.getValue().line();
        String previousNewName = newLineNameField == null ? null : newLineNameField.getValue();
        String previousExistingName = existingLineNameField == null ? null : existingLineNameField.getValue();
        lineContainer.removeAll();
        lineSelector = null;
        newLineNameField = null;
        existingLineNameField = null;
        // No line selector in preview mode
        if (previewMode) {
            lineContainer.setVisible(false);
            return;
        }
        List<License> topLicenses = topLicenses();
        List<LineChoice> choices = lineChoices();
        // With fewer than two choices there is nothing to choose
        if (choices.size() < 2) {
            lineContainer.setVisible(false);
            return;
        }
        lineSelector = new ComboBox<>(Translations.translate("license.line"));
        lineSelector.setItems(choices);
        lineSelector.setItemLabelGenerator(LineChoice::label);
        // The first choice never opens a new line, because "new" is only ever appended after
        // existing lines. The name fields therefore start hidden, and the listener added below is
        // not needed for this initial value.
        lineSelector.setValue(choices.getFirst());
        lineSelector.setWidth("300px");

        // Name for a new line, shown next to the selector; marked required once there would be more than one line
        newLineNameField = new TextField(Translations.translate("license.line.new-name"));
        newLineNameField.setWidth("300px");
        // With the selector shown there is at least one existing line. For example, one existing
        // line plus the new one gives needsName(2), which is true.
        newLineNameField.setRequiredIndicatorVisible(needsName(existingLineCount(choices) + 1));
        newLineNameField.setVisible(false);
        // When none of the licences in the line without group has a name, offer to name it as well
        Optional<License> unnamedLineWithoutGroup = topLicenses.stream()
                .filter(LicenseLine.withoutGroup()::contains)
                .findFirst()
                .filter(license -> topLicenses.stream()
                        .filter(LicenseLine.withoutGroup()::contains)
                        .allMatch(l -> l.getName() == null || l.getName().isBlank()));
        // Present only when every top licence in the line without group is unnamed. A single named
        // licence in that line leaves the field out.
        if (unnamedLineWithoutGroup.isPresent()) {
            existingLineNameField = new TextField(Translations.translate("license.line.existing-name"));
            existingLineNameField.setWidth("300px");
            existingLineNameField.setValue(previousExistingName != null && !previousExistingName.isBlank()
                    ? previousExistingName : LicenseLineService.defaultLineName(unnamedLineWithoutGroup.get()));
            existingLineNameField.setVisible(false);
        }
        if (previousNewName != null) {
            newLineNameField.setValue(previousNewName);
        }
        lineSelector.addValueChangeListener(event -> {
            boolean extraLicence = event.getValue() != null && event.getValue().line().opensNewLine();
            newLineNameField.setVisible(extraLicence);
            newLineNameField.setInvalid(false);
            if (existingLineNameField != null) {
                existingLineNameField.setVisible(extraLicence);
            }
        });
        // Set after the listener exists, so a kept "new" choice fires the change event and makes
        // the name fields visible. When the kept choice equals the first one no event fires and
        // the fields stay hidden, which matches that choice.
        lineSelector.setValue(keptChoice(choices, previousLine));

        HorizontalLayout row = new HorizontalLayout(lineSelector, newLineNameField);
        if (existingLineNameField != null) {
            row.add(existingLineNameField);
        }
        row.setAlignItems(FlexComponent.Alignment.BASELINE);
        row.getStyle().set("flex-wrap", "wrap");
        lineContainer.add(row);
        lineContainer.setVisible(true);
    }

    private List<License> allLicenses() {
        return getModel().getActiveLicenses() == null ? List.of() : getModel().getActiveLicenses();
    }

    private List<License> topLicenses() {
        LocalDate today = LocalDate.now();
        return allLicenses().stream().filter(license -> isShownOnTop(license, today)).toList();
    }

    private List<LineChoice> lineChoices() {
        return lineChoices(allLicenses(), LocalDate.now(),
                Translations.translate("license.line.new"),
                Translations.translate("license.line.current"),
                name -> Translations.translate("license.line.expired", name));
    }

    private String lineName(LicenseLine line) {
        return lineName(Stream.concat(topLicenses().stream(), historyOf(allLicenses(), LocalDate.now()).stream()).toList(), line);
    }

    /** The number of choices that stand for an existing line rather than a new one. */
    private static int existingLineCount(List<LineChoice> choices) {
        return (int) choices.stream().filter(choice -> !choice.line().opensNewLine()).count();
    }

    /** The line chosen in the selector; without a selector, the first line choice. */
    private LineChoice selectedLineChoice() {
        if (lineSelector != null && lineSelector.getValue() != null) {
            return lineSelector.getValue();
        }
        // Without a selector there is one existing line or only the placeholder, so the first
        // choice is where purchases go.
        return lineChoices().getFirst();
    }

    private void applyPreselection(List<LicenseDuration> activeDurations) {
        Account account = getModel().getAccount();
        // Preview has no account, and preselection is looked up per account.
        if (previewMode || account == null) {
            return;
        }
        preselectionProvider.forAccount(account).ifPresent(preselection -> {
            preselection.dimensionCounts().forEach((code, count) -> {
                IntegerField field = dimensionFields.get(code);
                // Codes without a field and counts below 1 are ignored, in line with the fields'
                // minimum.
                if (field != null && count != null && count >= 1) {
                    field.setValue(count);
                }
            });
            if (preselection.durationMonths() != null && centralDurationSelector != null && activeDurations != null) {
                // Matched on the number of months, not on the duration itself; the first active
                // duration with that length wins.
                activeDurations.stream()
                        .filter(d -> preselection.durationMonths().equals(d.getDurationMonths()))
                        .findFirst()
                        .ifPresent(centralDurationSelector::setSelectedDuration);
            }
            if (preselection.formulaName() != null) {
                formulaCards.forEach((formula, card) -> {
                    // Case-insensitive match on the untranslated formula name, and every matching
                    // card gets marked.
                    if (preselection.formulaName().equalsIgnoreCase(formula.getName())) {
                        card.getStyle().set("border", "2px solid var(--vaadin-focus-ring-color, var(--lumo-primary-color))");
                        Span chosen = new Span(Translations.translate("license.preselected-formula", "Your choice"));
                        chosen.getElement().getThemeList().add("badge");
                        card.addComponentAsFirst(chosen);
                    }
                });
            }
        });
    }

    /**
     * Set up listener on the central duration selector to update all formula prices.
     */
    private void setupCentralDurationSelectorListener() {
        centralDurationSelector.addDurationChangeListener(event -> {
            // Update all formula prices when duration changes
            for (Map.Entry<SubscriptionFormula, PriceDisplayComponents> entry : priceDisplayMap.entrySet()) {
                SubscriptionFormula formula = entry.getKey();
                PriceDisplayComponents components = entry.getValue();

                // Each card is recomputed with the same method used when it was built, so both
                // paths give the same figures.
                if (formula.hasDimensionPricing()) {
                    updateTotalPrice(formula, components.totalPriceSpan, centralDurationSelector);
                    updatePricePerMonthDisplay(formula, centralDurationSelector, components.pricePerMonthLabel, components.totalPriceSpan);
                } else {
                    updateSimpleTotalPrice(formula, components.totalPriceSpan, centralDurationSelector);
                    updatePricePerMonthDisplaySimple(formula, centralDurationSelector, components.pricePerMonthLabel);
                }
            }
        });
    }

    /**
     * Creates shared input fields for dimension quantities.
     * These fields are used by all formula cards.
     *
     * @param formulas The list of subscription formulas
     * @param activeDurations List of active license durations (for discount options)
     */
    private void createDimensionInputFields(List<SubscriptionFormula> formulas, List<LicenseDuration> activeDurations) {
        VerticalLayout dimensionLayout = new VerticalLayout();
        dimensionLayout.setSpacing(true);
        dimensionLayout.setPadding(false);
        dimensionLayout.getStyle().set("background-color", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)");
        dimensionLayout.getStyle().set("border-radius", "var(--vaadin-radius-m)");
        dimensionLayout.getStyle().set("padding", "1rem");

        Span infoText = new Span(Translations.translate("license.dimension-info",
            "Enter the quantities for each dimension. The total price will be calculated accordingly."));
        infoText.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
        infoText.getStyle().set("color", "var(--vaadin-text-color-secondary)");
        dimensionLayout.add(infoText);

        // Collect unique dimensions from all formulas
        Map<String, PricingDimension> uniqueDimensions = new HashMap<>();
        for (SubscriptionFormula formula : formulas) {
            if (formula.getDimensions() != null) {
                for (SubscriptionFormulaDimension formulaDimension : formula.getDimensions()) {
                    PricingDimension dimension = formulaDimension.getPricingDimension();
                    // Dimensions are shared by code across formulas. The first formula listing a
                    // code supplies its name, order and description.
                    uniqueDimensions.putIfAbsent(dimension.getCode(), dimension);
                }
            }
        }

        // Sort dimensions by display order then name
        List<PricingDimension> sortedDimensions = uniqueDimensions.values().stream()
                .sorted((d1, d2) -> {
                    // A null display order sorts after every set one, and ties go by name.
                    int orderCompare = Integer.compare(
                        d1.getDisplayOrder() != null ? d1.getDisplayOrder() : Integer.MAX_VALUE,
                        d2.getDisplayOrder() != null ? d2.getDisplayOrder() : Integer.MAX_VALUE
                    );
                    if (orderCompare != 0) return orderCompare;
                    return d1.getName().compareTo(d2.getName());
                })
                .toList();

        // Create input field for each dimension
        for (PricingDimension dimension : sortedDimensions) {
            IntegerField field = new IntegerField(translations.dimensionName(dimension));
            // Starts at 1 so every dimension-priced card shows a price from the first render.
            field.setMin(1);
            field.setValue(1);
            field.setStepButtonsVisible(true);
            field.setWidth("300px");
            field.setHelperText(translations.dimensionDescription(dimension));

            dimensionFields.put(dimension.getCode(), field);
            dimensionLayout.add(field);
        }

        // Add single shared duration selector if durations are available
        if (activeDurations != null && !activeDurations.isEmpty()) {
            Span durationInfoText = new Span(Translations.translate("license.duration-selector-info",
                "Select a license duration. Discounts will be applied to all formulas."));
            durationInfoText.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
            durationInfoText.getStyle().set("color", "var(--vaadin-text-color-secondary)");
            durationInfoText.getStyle().set("margin-top", "1rem");
            dimensionLayout.add(durationInfoText);

            // Create single shared duration selector
            centralDurationSelector = new LicenseDurationSelector(translations);
            centralDurationSelector.setDurations(activeDurations);
            centralDurationSelector.setLabel(Translations.translate("license.select-duration",
                "Select License Duration"));
            centralDurationSelector.setWidthFull();
            centralDurationSelector.setRequired(true);

            // Clear error when user makes a selection
            centralDurationSelector.addDurationChangeListener(event -> {
                // Pairs with the error message set in purchaseFormula when no duration was chosen.
                if (event.getValue() != null) {
                    centralDurationSelector.clearError();
                }
            });

            dimensionLayout.add(centralDurationSelector);
        }

        inputsContainer.add(dimensionLayout);
    }

    /**
     * Creates a subscription formula card with optional pricing tier information.
     *
     * @param formula The subscription formula to display
     * @return Div containing the formula card
     */
    private Div createFormulaCard(SubscriptionFormula formula) {
        Div card = new Div();
        card.addClassName("formula-card");
        card.getStyle()
            .set("flex", "1")
            .set("min-width", "300px")
            .set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)")
            .set("border-radius", "var(--vaadin-radius-m)")
            .set("box-shadow", "var(--aura-shadow-s, var(--lumo-box-shadow-s))");

        VerticalLayout cardContent = new VerticalLayout();
        cardContent.setSpacing(true);
        cardContent.setPadding(true);

        // Add formula header
        addFormulaHeader(formula, cardContent);

        // Add base price (for non-dimension formulas)
        addBasePrice(formula, cardContent);

        // Add dimension pricing information if available
        if (formula.hasDimensionPricing()) {
            addDimensionPricingTiers(formula, cardContent);
        }

        // Add price display components
        PriceDisplayComponents priceComponents = createPriceDisplayComponents();
        priceDisplayMap.put(formula, priceComponents);

        // Set up dimension field listeners for formulas with dimension pricing
        if (formula.hasDimensionPricing()) {
            // Priced immediately with the selector as it is now, which may have no duration
            // selected yet.
            updateTotalPrice(formula, priceComponents.totalPriceSpan, centralDurationSelector);
            updatePricePerMonthDisplay(formula, centralDurationSelector, priceComponents.pricePerMonthLabel, priceComponents.totalPriceSpan);

            // Every dimension-priced card listens to every shared field, including dimensions the
            // formula does not use, so one change updates all of them.
            for (IntegerField field : dimensionFields.values()) {
                field.addValueChangeListener(event -> {
                    updateTotalPrice(formula, priceComponents.totalPriceSpan, centralDurationSelector);
                    updatePricePerMonthDisplay(formula, centralDurationSelector, priceComponents.pricePerMonthLabel, priceComponents.totalPriceSpan);
                });
            }
        } else {
            // For non-dimension formulas, show simple price
            updateSimpleTotalPrice(formula, priceComponents.totalPriceSpan, centralDurationSelector);
            updatePricePerMonthDisplaySimple(formula, centralDurationSelector, priceComponents.pricePerMonthLabel);
        }

        cardContent.add(priceComponents.totalPriceSpan);
        cardContent.add(priceComponents.pricePerMonthLabel);

        // Add purchase button
        cardContent.add(createPurchaseButton(formula));

        // Add features list
        addFeatures(formula, cardContent);

        card.add(cardContent);
        return card;
    }

    /**
     * Adds pricing tier information for formulas with dimension-based pricing.
     */
    private void addDimensionPricingTiers(SubscriptionFormula formula, VerticalLayout cardContent) {
        // Sort dimensions by display order then name
        List<SubscriptionFormulaDimension> sortedFormulaDimensions = formula.getDimensions().stream()
                .sorted((fd1, fd2) -> {
                    PricingDimension d1 = fd1.getPricingDimension();
                    PricingDimension d2 = fd2.getPricingDimension();
                    int orderCompare = Integer.compare(
                        d1.getDisplayOrder() != null ? d1.getDisplayOrder() : Integer.MAX_VALUE,
                        d2.getDisplayOrder() != null ? d2.getDisplayOrder() : Integer.MAX_VALUE
                    );
                    if (orderCompare != 0) return orderCompare;
                    return d1.getName().compareTo(d2.getName());
                })
                .toList();

        for (SubscriptionFormulaDimension formulaDimension : sortedFormulaDimensions) {
            if (formulaDimension.hasPriceTiers()) {
                PricingDimension dimension = formulaDimension.getPricingDimension();
                Span dimensionTitle = new Span(translations.dimensionName(dimension) + " "
                    + Translations.translate("license.pricing-tiers", "Pricing") + ":");
                dimensionTitle.getStyle().set("font-weight", "bold");
                dimensionTitle.getStyle().set("margin-top", "10px");
                cardContent.add(dimensionTitle);

                for (SubscriptionFormulaPriceTier tier : formulaDimension.getPriceTiers()) {
                    Span tierInfo = new Span("• " +
                            translations.displayRange(dimension, tier.getFromCount(), tier.getToCount()) +
                            " @ €" + tier.getPricePerUnit() +
                            " / " + translations.dimensionUnit(dimension));
                    cardContent.add(tierInfo);
                }
            }
        }
    }

    /**
     * Updates the total price display for a formula based on current dimension values.
     */
    private void updateTotalPrice(SubscriptionFormula formula, Span totalPriceSpan, LicenseDurationSelector durationSelector) {
        try {
            Map<String, Integer> dimensionCounts = getDimensionCounts();

            // Calculate price for the formula's fixed duration
            BigDecimal priceForFormulaDuration = formula.calculateTotalPrice(dimensionCounts);

            // Apply discount for the selected duration (not the formula's duration)
            BigDecimal finalPrice;
            if (durationSelector != null && durationSelector.getSelectedDuration() != null) {
                // The formula price covers getDurationMonths months. It is brought to a monthly
                // price at four decimals, HALF_UP, then scaled to the chosen duration before the
                // discount. Example: 100 for 3 months gives 33.3333 a month, and for 12 months
                // that is 399.9996, shown as 400.00 by %.2f.
                LicenseDuration selectedDuration = durationSelector.getSelectedDuration();

                // Calculate price per month based on formula price
                BigDecimal pricePerMonth = priceForFormulaDuration.divide(
                    BigDecimal.valueOf(formula.getDurationMonths()),
                    4,
                    RoundingMode.HALF_UP
                );

                // Calculate total for the selected duration and apply discount
                BigDecimal totalBeforeDiscount = pricePerMonth.multiply(
                    BigDecimal.valueOf(selectedDuration.getDurationMonths())
                );
                finalPrice = selectedDuration.calculateDiscountedPrice(totalBeforeDiscount);

                // Update price display
                if (selectedDuration.hasDiscount()) {
                    totalPriceSpan.setText(Translations.translate("license.total-price", "Total Price") +
                            ": €" + String.format("%.2f", finalPrice) + " " +
                            Translations.translate("license.excl-vat", "excl. VAT") + " (" + selectedDuration.getDiscountPercentage() +
                            "% " + Translations.translate("common.discount", "discount") + ")");
                } else {
                    totalPriceSpan.setText(Translations.translate("license.total-price", "Total Price") +
                            ": €" + String.format("%.2f", finalPrice) + " " +
                            Translations.translate("license.excl-vat", "excl. VAT"));
                }
            } else {
                // No duration selected - use formula price without discount
                finalPrice = priceForFormulaDuration;
                totalPriceSpan.setText(Translations.translate("license.total-price", "Total Price") +
                        ": €" + String.format("%.2f", finalPrice) + " " +
                        Translations.translate("license.excl-vat", "excl. VAT"));
            }

            // Add detailed breakdown
            List<String> breakdown = formula.getPricingBreakdown(dimensionCounts,
                    Translations.translate("license.base-price"),
                    tier -> tier.getPricingDimension() == null
                            ? tier.getDisplayRange()
                            : translations.displayRange(tier.getPricingDimension(), tier.getFromCount(), tier.getToCount()));
            // The breakdown lines go into the title attribute, so they show as a browser tooltip
            // on hover.
            if (breakdown.size() > 0) {
                String breakdownText = String.join("\n", breakdown);
                totalPriceSpan.getElement().setProperty("title", breakdownText);
            }

        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException becomes error text on the card; other exceptions reach
            // the caller.
            totalPriceSpan.setText(Translations.translate("license.error", "Error") + ": " + e.getMessage());
        }
    }

    /**
     * Updates the price per month display for formulas with dimension pricing.
     */
    private void updatePricePerMonthDisplay(SubscriptionFormula formula, LicenseDurationSelector durationSelector,
                                           Span pricePerMonthLabel, Span totalPriceSpan) {
        // No selector means no durations are active, and the monthly line is never shown.
        if (durationSelector == null) {
            pricePerMonthLabel.setVisible(false);
            return;
        }

        LicenseDuration selectedDuration = durationSelector.getSelectedDuration();

        if (selectedDuration != null) {
            try {
                Map<String, Integer> dimensionCounts = getDimensionCounts();

                // Calculate base price for formula duration
                BigDecimal priceForFormulaDuration = formula.calculateTotalPrice(dimensionCounts);
                // Calculate base price per month
                BigDecimal basePricePerMonth = priceForFormulaDuration.divide(
                    BigDecimal.valueOf(formula.getDurationMonths()),
                    4,
                    RoundingMode.HALF_UP
                );

                // Calculate total for selected duration
                BigDecimal totalBeforeDiscount = basePricePerMonth.multiply(
                    BigDecimal.valueOf(selectedDuration.getDurationMonths())
                );

                // Apply discount
                BigDecimal totalPriceWithDiscount = selectedDuration.calculateDiscountedPrice(totalBeforeDiscount);

                // Calculate effective price per month after discount
                BigDecimal effectivePricePerMonth = totalPriceWithDiscount.divide(
                    BigDecimal.valueOf(selectedDuration.getDurationMonths()),
                    2,
                    RoundingMode.HALF_UP
                );

                // The discounted total is divided back by the chosen months at two decimals.
                // Example: 399.9996 over 12 months gives 33.33. Any exception above hides the
                // label instead of showing an error.
                pricePerMonthLabel.setText(Translations.translate("license.price-per-month", "Price per month") +
                        ": €" + String.format("%.2f", effectivePricePerMonth));
                pricePerMonthLabel.setVisible(true);
            } catch (Exception e) {
                pricePerMonthLabel.setVisible(false);
            }
        } else {
            pricePerMonthLabel.setVisible(false);
        }
    }

    /**
     * Updates the total price display for simple formulas (without dimensions).
     */
    private void updateSimpleTotalPrice(SubscriptionFormula formula, Span totalPriceSpan, LicenseDurationSelector durationSelector) {
        // Calculate price for the formula's fixed duration
        BigDecimal priceForFormulaDuration = formula.getPrice();

        // Apply discount for the selected duration (not the formula's duration)
        BigDecimal finalPrice;
        // Same arithmetic as updateTotalPrice, starting from the formula's flat price instead of
        // the dimension-based total.
        if (durationSelector != null && durationSelector.getSelectedDuration() != null) {
            LicenseDuration selectedDuration = durationSelector.getSelectedDuration();

            // Calculate price per month based on formula price
            BigDecimal pricePerMonth = priceForFormulaDuration.divide(
                BigDecimal.valueOf(formula.getDurationMonths()),
                4,
                RoundingMode.HALF_UP
            );

            // Calculate total for the selected duration and apply discount
            BigDecimal totalBeforeDiscount = pricePerMonth.multiply(
                BigDecimal.valueOf(selectedDuration.getDurationMonths())
            );
            finalPrice = selectedDuration.calculateDiscountedPrice(totalBeforeDiscount);

            // Update price display
            if (selectedDuration.hasDiscount()) {
                totalPriceSpan.setText(Translations.translate("license.total-price", "Total Price") +
                        ": €" + String.format("%.2f", finalPrice) + " " +
                        Translations.translate("license.excl-vat", "excl. VAT") + " (" + selectedDuration.getDiscountPercentage() +
                        "% " + Translations.translate("common.discount", "discount") + ")");
            } else {
                totalPriceSpan.setText(Translations.translate("license.total-price", "Total Price") +
                        ": €" + String.format("%.2f", finalPrice) + " " +
                        Translations.translate("license.excl-vat", "excl. VAT"));
            }
        } else {
            // No duration selected - use formula price without discount
            finalPrice = priceForFormulaDuration;
            totalPriceSpan.setText(Translations.translate("license.total-price", "Total Price") +
                    ": €" + String.format("%.2f", finalPrice) + " " +
                    Translations.translate("license.excl-vat", "excl. VAT"));
        }
    }

    /**
     * Updates the price per month display for simple formulas (without dimensions).
     */
    private void updatePricePerMonthDisplaySimple(SubscriptionFormula formula, LicenseDurationSelector durationSelector, Span pricePerMonthLabel) {
        if (durationSelector == null) {
            pricePerMonthLabel.setVisible(false);
            return;
        }

        LicenseDuration selectedDuration = durationSelector.getSelectedDuration();

        if (selectedDuration != null) {
            // Calculate base price for formula duration
            BigDecimal priceForFormulaDuration = formula.getPrice();
            // Calculate base price per month
            BigDecimal basePricePerMonth = priceForFormulaDuration.divide(
                BigDecimal.valueOf(formula.getDurationMonths()),
                4,
                RoundingMode.HALF_UP
            );

            // Calculate total for selected duration
            BigDecimal totalBeforeDiscount = basePricePerMonth.multiply(
                BigDecimal.valueOf(selectedDuration.getDurationMonths())
            );

            // Apply discount
            BigDecimal totalPriceWithDiscount = selectedDuration.calculateDiscountedPrice(totalBeforeDiscount);

            // Calculate effective price per month after discount
            BigDecimal effectivePricePerMonth = totalPriceWithDiscount.divide(
                BigDecimal.valueOf(selectedDuration.getDurationMonths()),
                2,
                RoundingMode.HALF_UP
            );

            pricePerMonthLabel.setText(Translations.translate("license.price-per-month", "Price per month") +
                    ": €" + String.format("%.2f", effectivePricePerMonth));
            pricePerMonthLabel.setVisible(true);
        } else {
            pricePerMonthLabel.setVisible(false);
        }
    }

    static String paymentDescription(SubscriptionTranslationService translations,
                                     SubscriptionFormula formula, String dimensions, LicenseDuration duration) {
        // Result shape: the translated description, then " (3 users)" when dimensions are given,
        // then " - " and the duration name. A null or blank dimensions string is left out, and so
        // is a null duration.
        StringBuilder description = new StringBuilder(
                Translations.translate("license.payment-description", translations.formulaName(formula)));
        if (dimensions != null && !dimensions.isBlank()) {
            description.append(' ').append(dimensions);
        }
        if (duration != null) {
            description.append(" - ").append(translations.durationName(duration));
        }
        return description.toString();
    }

    /**
     * Gets the current dimension counts from the shared dimension input fields.
     * Only returns dimensions with non-null, positive values.
     *
     * @return Map of dimension codes to quantities
     */
    private Map<String, Integer> getDimensionCounts() {
        // The fields have a minimum of 1 but can still be cleared in the browser. Null and
        // non-positive values are left out rather than sent as zero.
        Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, IntegerField> entry : dimensionFields.entrySet()) {
            Integer value = entry.getValue().getValue();
            if (value != null && value > 0) {
                counts.put(entry.getKey(), value);
            }
        }
        return counts;
    }

    private String formatDimensionCounts(Map<String, Integer> dimensionCounts) {
        if (dimensionCounts == null || dimensionCounts.isEmpty()) {
            return "";
        }
        // Example: {users=3, projects=2} gives "(3 users, 2 projects)" in the map's iteration
        // order. An empty or null map gives "", which paymentDescription skips.
        StringBuilder sb = new StringBuilder("(");
        boolean first = true;
        for (Map.Entry<String, Integer> entry : dimensionCounts.entrySet()) {
            if (!first) sb.append(", ");
            sb.append(entry.getValue()).append(" ").append(entry.getKey());
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    private void renewLicense(License currentLicense) {
        // The licence itself is put first, so its own name wins over other top licences in the
        // line.
        renew(currentLicense, LicenseLine.of(currentLicense), currentLicense,
                lineName(Stream.concat(Stream.of(currentLicense), topLicenses().stream()).toList(),
                        LicenseLine.of(currentLicense)));
    }

    /**
     * Renews the line of an expired user group, based on its most recent licence.
     */
    private void renewExpiredLine(License latest) {
        LicenseLine line = LicenseLine.inGroup(latest.getUserGroup());
        // No current licence is passed, since an expired line has nothing valid to replace. The
        // name comes from the line's top and history licences.
        renew(latest, line, null, lineName(line));
    }

    /**
     * Renews with the template's formula, dimensions and duration; the price is
     * recalculated rather than taken from the template.
     */
    private void renew(License template, LicenseLine line, License currentLicense, String name) {
        try {
            Account account = getModel().getAccount();
            if (account == null) {
                Notification.show(Translations.translate("license.no-account", "No account selected"), 3000, Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.ERROR);
                return;
            }

            SubscriptionFormula formula = template.getSubscriptionFormula();
            Map<String, Integer> dimensionCounts = template.getDimensionCountsMap();
            LicenseDuration duration = template.getLicenseDuration();
            // The price comes from calculateNewLicensePrice for the template's formula, dimensions
            // and duration, not from the template's stored price.
            java.math.BigDecimal newLicensePrice = licenseService.calculateNewLicensePrice(
                    formula, dimensionCounts, duration);

            LicensePurchaseConfirmationDialog confirmDialog = new LicensePurchaseConfirmationDialog(
                    account,
                    formula,
                    dimensionCounts,
                    duration,
                    newLicensePrice,
                    currentLicense,  // Pass current license for validation
                    line,
                    licensePurchaseService,
                    vatService,
                    translations
            );

            confirmDialog.setConfirmationCallback(confirmed -> {
                if (confirmed) {
                    // Renewals pass no existing-line name; only a new-line purchase names the line
                    // without group.
                    proceedWithPurchase(formula, dimensionCounts, duration, confirmDialog.getStartDate(),
                            line, currentLicense, name, null);
                }
            });

            confirmDialog.open();

        } catch (Exception ex) {
            Notification.show(Translations.translate("license.error", "Error") + ": " + ex.getMessage(), 3000, Notification.Position.MIDDLE)
                    .addThemeVariants(NotificationVariant.ERROR);
        }
    }

    private void purchaseFormula(SubscriptionFormula formula, LicenseDuration selectedDuration) {
        try {
            // Get current account
            Account account = getModel().getAccount();
            if (account == null) {
                Notification.show(Translations.translate("license.no-account", "No account selected"), 3000, Notification.Position.MIDDLE)
                    .addThemeVariants(NotificationVariant.ERROR);
                return;
            }

            // Validate duration selection
            if (centralDurationSelector != null && selectedDuration == null) {
                // A duration is required only when a selector exists. With no active durations
                // selectedDuration stays null and the purchase goes on without one.
                centralDurationSelector.setErrorMessage(Translations.translate("license.duration-required", "Please select a license duration"));
                return;
            }

            // Get dimension counts if formula uses dimension pricing
            Map<String, Integer> dimensionCounts = formula.hasDimensionPricing() ? getDimensionCounts() : new HashMap<>();

            // Validate that all required dimensions have values
            if (formula.hasDimensionPricing()) {
                for (SubscriptionFormulaDimension formulaDimension : formula.getDimensions()) {
                    if (formulaDimension.isRequired()) {
                        String code = formulaDimension.getPricingDimension().getCode();
                        // getDimensionCounts drops empty and non-positive fields, so a cleared
                        // field shows up here as a missing key.
                        if (!dimensionCounts.containsKey(code) || dimensionCounts.get(code) <= 0) {
                            Notification.show(Translations.translate("license.dimension-required",
                                    "Please enter a value for") + " " + translations.dimensionName(formulaDimension.getPricingDimension()),
                                3000, Notification.Position.MIDDLE)
                                .addThemeVariants(NotificationVariant.ERROR);
                            return;
                        }
                    }
                }
            }

            // The chosen line's currentLicense is null for the "new" choice, for expired lines,
            // for the placeholder choice and for a line with no licence valid today.
            LineChoice choice = selectedLineChoice();
            // An existing line keeps its name; a new line takes the entered one
            String newLineName = lineName(choice.line());
            String existingLineName = null;
            if (choice.line().opensNewLine()) {
                // A new line always needs a non-blank name here, whatever the required indicator
                // showed. The value is trimmed, so a name of spaces only counts as empty.
                newLineName = newLineNameField == null || newLineNameField.getValue() == null ? "" : newLineNameField.getValue().trim();
                if (newLineName.isEmpty()) {
                    if (newLineNameField != null) {
                        newLineNameField.setInvalid(true);
                        newLineNameField.setErrorMessage(Translations.translate("license.line.name-required"));
                    }
                    Notification.show(Translations.translate("license.line.name-required"), 3000, Notification.Position.MIDDLE)
                            .addThemeVariants(NotificationVariant.ERROR);
                    return;
                }
                // Only sent along with a new line, to name the unnamed line without group at the
                // same moment. A blank value leaves it null.
                if (existingLineNameField != null && existingLineNameField.getValue() != null && !existingLineNameField.getValue().isBlank()) {
                    existingLineName = existingLineNameField.getValue().trim();
                }
            }
            // Effectively final copies, because newLineName is reassigned above and the
            // confirmation lambda cannot capture it.
            String name = newLineName;
            String existingName = existingLineName;

            // Calculate the new license price
            java.math.BigDecimal newLicensePrice = licenseService.calculateNewLicensePrice(
                    formula, dimensionCounts, selectedDuration);

            // Get current active license for the chosen line if any
            License currentActiveLicense = choice.currentLicense();

            // Show confirmation dialog with account validation
            LicensePurchaseConfirmationDialog confirmDialog = new LicensePurchaseConfirmationDialog(
                    account,
                    formula,
                    dimensionCounts,
                    selectedDuration,
                    newLicensePrice,
                    currentActiveLicense,
                    choice.line(),
                    licensePurchaseService,
                    vatService,
                    translations
            );
            confirmDialog.setConfirmationCallback(confirmed -> {
                if (confirmed) {
                    // Proceed with purchase
                    proceedWithPurchase(formula, dimensionCounts, selectedDuration, confirmDialog.getStartDate(),
                            choice.line(), currentActiveLicense, name, existingName);
                }
            });
            confirmDialog.open();

        } catch (Exception ex) {
            Notification.show(Translations.translate("license.error", "Error") + ": " + ex.getMessage(), 3000, Notification.Position.MIDDLE)
                .addThemeVariants(NotificationVariant.ERROR);
        }
    }

    /**
     * Proceeds with the license purchase after confirmation.
     */
    private void proceedWithPurchase(SubscriptionFormula formula,
                                     Map<String, Integer> dimensionCounts,
                                     LicenseDuration selectedDuration,
                                     LocalDate startDate,
                                     LicenseLine line,
                                     License currentActiveLicense,
                                     String name,
                                     String existingLineName) {
        try {
            // Create purchase request
            LicensePurchaseService.LicensePurchaseRequest request =
                    new LicensePurchaseService.LicensePurchaseRequest(
                            getModel().getAccount(),
                            formula,
                            dimensionCounts,
                            selectedDuration,
                            currentActiveLicense,
                            startDate,
                            line,
                            name,
                            existingLineName
                    );

            // Passed to the checkout as the address to return to after payment.
            String redirectUrl = buildAbsoluteUrl("/" + viewRouteTemplate);
            String description = paymentDescription(translations, formula,
                    formula.hasDimensionPricing() && !dimensionCounts.isEmpty()
                            ? formatDimensionCounts(dimensionCounts) : null,
                    selectedDuration);

            LicenseCheckout.Outcome outcome = new LicenseCheckout(
                    licensePurchaseService, paymentService, licenseService)
                    .checkout(request, description, redirectUrl);
            switch (outcome) {
                case LicenseCheckout.GoToCheckout goTo ->
                        getUI().ifPresent(ui -> ui.getPage().open(goTo.checkoutUrl(), "_self"));
                case LicenseCheckout.PaidWithCredit paid -> {
                    Notification.show(
                            Translations.translate("license.purchase-success-with-credit",
                                    "License successfully purchased using available credit!"),
                            5000,
                            Notification.Position.MIDDLE)
                            .addThemeVariants(NotificationVariant.SUCCESS);
                    // Paid in full with credit, so there is no checkout; the view is loaded again
                    // to show the new licence.
                    getUI().ifPresent(ui -> ui.getPage().setLocation("/" + viewRouteTemplate));
                }
                case LicenseCheckout.PaymentNotCreated failed ->
                        Notification.show(Translations.translate("license.payment-error", "Payment error")
                                        + ": " + failed.errorMessage(), 3000, Notification.Position.MIDDLE)
                                .addThemeVariants(NotificationVariant.ERROR);
            }

        } catch (Exception ex) {
            logger.error("License purchase failed", ex);
            Notification.show(Translations.translate("license.error", "Error") + ": " + ex.getMessage(), 3000, Notification.Position.MIDDLE)
                .addThemeVariants(NotificationVariant.ERROR);
        }
    }

    /**
     * Checks if the new license configuration (formula, duration and dimensions) is different from the current license.
     *
     * @param currentLicense The current active license
     * @param newFormula The formula the user wants to purchase
     * @param newDimensionCounts The dimension counts for the new license
     * @param newDuration The duration for the new license
     * @return true if the configuration is different, false if it's the same or there is no current license
     */
    private boolean isLicenseConfigurationDifferent(License currentLicense, SubscriptionFormula newFormula,
                                                    Map<String, Integer> newDimensionCounts, LicenseDuration newDuration) {
        if (currentLicense == null) {
            return false; // No current license
        }

        // Check if formula is different
        if (!currentLicense.getSubscriptionFormula().getId().equals(newFormula.getId())) {
            return true;
        }

        // Check if duration is different
        if (newDuration != null) {
            if (currentLicense.getLicenseDuration() == null) {
                return true; // No duration on current license, but new one specifies duration
            }
            if (!currentLicense.getLicenseDuration().getId().equals(newDuration.getId())) {
                return true; // Different duration
            }
        }

        // Check if dimension counts are different (only for dimension-based pricing)
        Map<String, Integer> currentDimensions = currentLicense.getDimensionCountsMap();

        if (newDimensionCounts != null && !newDimensionCounts.isEmpty()) {
            // Compare each dimension count
            if (currentDimensions.size() != newDimensionCounts.size()) {
                return true; // Different number of dimensions
            }

            for (Map.Entry<String, Integer> entry : newDimensionCounts.entrySet()) {
                Integer currentValue = currentDimensions.get(entry.getKey());
                if (currentValue == null || !currentValue.equals(entry.getValue())) {
                    return true; // Different value for this dimension
                }
            }

            // All dimensions are the same
            return false;
        } else {
            // New purchase has no dimensions, check if current license also has none
            return !currentDimensions.isEmpty();
        }
    }

    /**
     * Builds an absolute URL from a relative path using the current HTTP request.
     *
     * @param path Relative path (e.g., "/my-route")
     * @return Absolute URL (e.g., "http://localhost:8080/app/my-route")
     */
    private String buildAbsoluteUrl(String path) {
        // Needs a current request, so this is only reached from request handling such as click
        // listeners.
        HttpServletRequest request = (HttpServletRequest) VaadinService.getCurrentRequest();
        String scheme = request.getScheme();
        String host = request.getServerName();
        int port = request.getServerPort();
        String contextPath = request.getContextPath();

        String portPart = (port == 80 && "http".equals(scheme)) || (port == 443 && "https".equals(scheme))
                ? ""
                : ":" + port;

        return scheme + "://" + host + portPart + contextPath + path;
    }

    private String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Adds the formula header (name and description) to the card content.
     */
    private void addFormulaHeader(SubscriptionFormula formula, VerticalLayout cardContent) {
        H3 formulaName = new H3(translations.formulaName(formula));
        cardContent.add(formulaName);

        String formulaDescription = translations.formulaDescription(formula);
        if (formulaDescription != null && !formulaDescription.isEmpty()) {
            Span description = new Span(formulaDescription);
            cardContent.add(description);
        }
    }

    /**
     * Adds the base price display when the formula has a positive price.
     */
    private void addBasePrice(SubscriptionFormula formula, VerticalLayout cardContent) {
        if (formula.getPrice() != null && formula.getPrice().compareTo(BigDecimal.ZERO) > 0) {
            // The BigDecimal is concatenated as is, not formatted, so 120.5 prints as "€120.5",
            // unlike the %.2f totals. A zero or null price shows no base price line.
            Span basePrice = new Span(Translations.translate("license.base-price", "Base Price") +
                ": €" + formula.getPrice() + " / " +
                formula.getDurationMonths() + " " + Translations.translate("license.months", "months"));
            cardContent.add(basePrice);
        }
    }

    /**
     * Creates the price display components (total price and per-month label).
     */
    private PriceDisplayComponents createPriceDisplayComponents() {
        Span totalPriceSpan = new Span();
        totalPriceSpan.getStyle().set("font-weight", "bold");
        totalPriceSpan.getStyle().set("font-size", "1.2em");
        totalPriceSpan.getStyle().set("margin-top", "10px");

        Span pricePerMonthLabel = new Span();
        pricePerMonthLabel.getStyle().set("font-size", "0.9em");
        pricePerMonthLabel.getStyle().set("color", "var(--vaadin-text-color-secondary)");
        pricePerMonthLabel.getStyle().set("margin-top", "0.5rem");
        pricePerMonthLabel.setVisible(false);

        return new PriceDisplayComponents(totalPriceSpan, pricePerMonthLabel);
    }

    /**
     * Creates the purchase button for the formula card.
     */
    private Button createPurchaseButton(SubscriptionFormula formula) {
        Button purchaseButton = new Button(previewMode
            ? Translations.translate("license.purchase", "Purchase") + " (Preview)"
            : Translations.translate("license.purchase", "Purchase"));
        purchaseButton.addThemeVariants(ButtonVariant.PRIMARY);
        // In preview the button is disabled and gets no click listener at all.
        purchaseButton.setEnabled(!previewMode);

        if (previewMode) {
            purchaseButton.getElement().setAttribute("title",
                Translations.translate("subscription-configuration.preview-disabled", "Disabled in preview mode"));
        } else {
            purchaseButton.addClickListener(e -> {
                // The duration is read at click time, so it reflects a selection made after the
                // card was built.
                LicenseDuration selectedDuration = centralDurationSelector != null ? centralDurationSelector.getSelectedDuration() : null;
                purchaseFormula(formula, selectedDuration);
            });
        }

        return purchaseButton;
    }

    /**
     * Adds the features list for a formula.
     */
    private void addFeatures(SubscriptionFormula formula, VerticalLayout cardContent) {
        if (formula.getFeatures() != null && !formula.getFeatures().isEmpty()) {
            Span featuresTitle = new Span(Translations.translate("license.features", "Features") + ":");
            featuresTitle.getStyle().set("font-weight", "bold");
            featuresTitle.getStyle().set("margin-top", "10px");
            cardContent.add(featuresTitle);

            for (ApplicationListItem feature : formula.getFeatures()) {
                Span featureItem = new Span("• " + feature.getLabel());
                cardContent.add(featureItem);
            }
        }
    }

    /**
     * Container class for price display components.
     */
    private static class PriceDisplayComponents {
        Span totalPriceSpan;
        Span pricePerMonthLabel;

        PriceDisplayComponents(Span totalPriceSpan, Span pricePerMonthLabel) {
            this.totalPriceSpan = totalPriceSpan;
            this.pricePerMonthLabel = pricePerMonthLabel;
        }
    }

    /**
     * One entry of the shared line selector: the line itself, its label, and the
     * licence currently valid within it, if any.
     */
    record LineChoice(LicenseLine line, String label, License currentLicense) {
    }

    /**
     * Represents the current license state for change detection.
     */
    record CurrentLicense(Long id, LicenseStatus status) {

        static CurrentLicense of(Optional<License> license) {
            // An empty result becomes (null, null), so "no licence" equals "no licence" and
            // differs from any actual licence.
            return license.map(l -> new CurrentLicense(l.getId(), l.getStatus()))
                .orElse(new CurrentLicense(null, null));
        }
    }
}
