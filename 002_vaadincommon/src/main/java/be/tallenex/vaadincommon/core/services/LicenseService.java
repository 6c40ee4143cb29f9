package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.config.LicenseConfig;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.DimensionCounts;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseDetailsRow;
import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseFactory;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.PaymentRepository;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.payment.PaymentStatus;
import be.tallenex.vaadincommon.core.session.SessionLicenseDetails;
import be.tallenex.vaadincommon.core.util.LicenseUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles the license lifecycle: creating trial, active and pending-payment licenses, pricing
 * them, cancelling with credit, the daily status and notification jobs, and building the
 * per-session license details.
 */
@Service
public class LicenseService extends AbstractService<License, LicenseRepository> {

    private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

    private final LicenseFactory licenseFactory;
    private final EmailService emailService;
    private final LicenseConfig licenseConfig;
    private final SubscriptionFormulaRepository subscriptionFormulaRepository;
    private final SubscriptionConfigurationService subscriptionConfigurationService;
    private final CommonApplicationProperties commonApplicationProperties;
    private final PaymentRepository paymentRepository;
	private final MemberLicenseService memberLicenseService;

    public LicenseService(
            LicenseRepository repository,
            LicenseFactory licenseFactory,
            EmailService emailService,
            LicenseConfig licenseConfig,
            SubscriptionFormulaRepository subscriptionFormulaRepository,
            SubscriptionConfigurationService subscriptionConfigurationService,
            CommonApplicationProperties commonApplicationProperties, PaymentRepository paymentRepository, MemberLicenseService memberLicenseService) {
        super(repository);
        this.licenseFactory = licenseFactory;
        this.emailService = emailService;
        this.licenseConfig = licenseConfig;
        this.subscriptionFormulaRepository = subscriptionFormulaRepository;
        this.subscriptionConfigurationService = subscriptionConfigurationService;
        this.commonApplicationProperties = commonApplicationProperties;
        this.paymentRepository = paymentRepository;
		this.memberLicenseService = memberLicenseService;
    }

	/**
     * Creates a trial license for an account
     */
    @Transactional
    public License createTrialLicense(Account account, SubscriptionFormula subscriptionFormula) {
        // Check if trial licenses are enabled
        if (!licenseConfig.getTrial().isEnabled()) {
            // When trials are disabled, this falls back to an active license, so callers still get
            // a saved license rather than an empty result.
            logger.info("Trial licenses are disabled. Creating active license instead.");
            return createActiveLicense(account, subscriptionFormula);
        }
        
        // Create the license via factory
        License license = licenseFactory.buildTrialLicense(account, subscriptionFormula, licenseConfig.getTrial().getDays());
        return repository.save(license);
    }
    
	/**
     * Creates a trial license for a newly registered account.
     * Uses the active subscription configuration and checks if trial licenses are enabled.
     * 
     * @param account The newly registered account
     * @return Optional containing the created trial license, or empty if trial licenses are disabled
     */
    @Transactional
    public Optional<License> createTrialLicenseForNewAccount(Account account) {
        // Get the active subscription configuration
        Optional<SubscriptionConfiguration> activeConfig = subscriptionConfigurationService.getActiveConfiguration();
        
        // Without an active configuration this returns empty instead of throwing, so registration
        // can go on without a license.
        if (activeConfig.isEmpty()) {
            logger.warn("No active subscription configuration found. Cannot create trial license for new account.");
            return Optional.empty();
        }
        
        SubscriptionConfiguration config = activeConfig.get();
        
        // Check if trial licenses are enabled
        if (!config.isTrialLicensesEnabled()) {
            logger.info("Trial licenses are disabled in the active configuration. Not creating license for new account.");
            return Optional.empty();
        }
        
        // Get trial duration from configuration
        int trialDays = config.getTrialLicenseDurationDays();
        
        // Get active subscription formulas
        List<SubscriptionFormula> activeFormulas = config.getSubscriptionFormulas().stream()
                .filter(SubscriptionFormula::isActive)
                .toList();
        
        // At least one active formula is required, because the fallback below takes element 0.
        if (activeFormulas.isEmpty()) {
            logger.warn("No active subscription formulas found in configuration. Cannot create trial license for new account.");
            return Optional.empty();
        }
        
        // First, check if there's a formula marked as default for trial licenses
        SubscriptionFormula formula = activeFormulas.stream()
                .filter(SubscriptionFormula::isUseForTrialLicense)
                .findFirst()
                .orElseGet(() -> {
                    logger.debug("No formula marked for trial licenses, using first active formula");
                    return activeFormulas.get(0);
                });
        
        // Create the trial license
        License license = licenseFactory.buildTrialLicense(account, formula, trialDays);
        
        // For formulas with dimension pricing, set trial dimension counts
        if (formula.hasDimensionPricing()) {
            for (SubscriptionFormulaDimension dimension : formula.getDimensions()) {
                Integer trialCount = dimension.getTrialCount();
                // Null, zero or negative trial counts are skipped, so those dimensions stay unset
                // on the trial license.
                if (trialCount != null && trialCount > 0) {
                    license.setDimensionCount(dimension.getPricingDimension().getCode(), trialCount);
                }
            }
        }
        
        // The license is saved only after the dimension counts are set, so the counts are stored
        // in the same save.
        license = repository.save(license);
        logger.info("Created trial license for new account: {} with formula: {} for {} days", 
                account.getId(), formula.getName(), trialDays);
        
        return Optional.of(license);
    }
    
    /**
     * Finds a formula suitable for trial licenses
     * @return Optional containing a formula, if one is found
     */
    private Optional<SubscriptionFormula> findFormulaForTrial() {
        // A configured formula id takes precedence and is looked up by id alone, with no active
        // check here.
        Long formulaId = licenseConfig.getTrial().getFormulaId();
        
        if (formulaId != null) {
            // Use the formula specified in configuration
            return subscriptionFormulaRepository.findById(formulaId);
        } else {
            // Use the first active formula
            List<SubscriptionFormula> activeFormulas = subscriptionFormulaRepository.findByActiveTrue();
            
            if (activeFormulas.isEmpty()) {
                return Optional.empty();
            }
            
            // Takes the first active formula in the order the repository returns them.
            return Optional.of(activeFormulas.get(0));
        }
    }
    
    /**
     * Creates an active license for an account
     */
    @Transactional
    public License createActiveLicense(Account account, SubscriptionFormula subscriptionFormula) {
        License license = licenseFactory.buildActiveLicense(account, subscriptionFormula);
        return repository.save(license);
    }

    /**
     * Creates an active license for an account priced by user count
     */
    @Deprecated
    @Transactional
    public License createActiveLicense(Account account, SubscriptionFormula subscriptionFormula, Integer userCount) {
        // With per-user pricing and a user count, the price and breakdown come from the tiers.
        // Otherwise the flat formula price is used and userCount is ignored.
        License license = licenseFactory.buildActiveLicense(account, subscriptionFormula);
        
        if (userCount != null && subscriptionFormula.hasPerUserPricing()) {
            license.setUserCount(userCount);
            license.setPricePaid(subscriptionFormula.calculateTotalPrice(userCount));
            List<String> breakdown = subscriptionFormula.getPricingBreakdown(userCount);
            license.setPriceTiersSnapshot(String.join("\n", breakdown));
        } else {
            license.setPricePaid(subscriptionFormula.getPrice());
        }
        
        return repository.save(license);
    }


    /**
     * Creates an active license with the full calculated price
     */
    @Transactional
    public License createActiveLicense(Account account, SubscriptionFormula subscriptionFormula, Map<String, Integer> dimensionCounts, LicenseDuration licenseDuration, LocalDate licenseStart) {
        return repository.save(buildPricedLicense(account, subscriptionFormula, dimensionCounts, licenseDuration, licenseStart));
    }

    /**
     * Creates a license awaiting payment (status = PENDING_PAYMENT, full price calculation)
     */
    @Transactional
    public License createPendingPaymentLicense(Account account, SubscriptionFormula subscriptionFormula, Map<String, Integer> dimensionCounts, LicenseDuration licenseDuration, LocalDate licenseStart) {
        License license = buildPricedLicense(account, subscriptionFormula, dimensionCounts, licenseDuration, licenseStart);
        license.setStatus(LicenseStatus.PENDING_PAYMENT);
        return repository.save(license);
    }

    /**
     * Shared license setup for active and pending-payment licenses: start and end date, dimension
     * counts with their pricing breakdown, and the full calculated price.
     */
    private License buildPricedLicense(Account account, SubscriptionFormula subscriptionFormula, Map<String, Integer> dimensionCounts, LicenseDuration licenseDuration, LocalDate licenseStart) {
        License license = licenseFactory.buildActiveLicense(account, subscriptionFormula);

        // A null start keeps the start date set by the factory.
        if (licenseStart != null) {
            license.setStartDate(licenseStart);
        }

        // The end date is derived from the start date as it stands after the override above, so
        // these two steps must stay in this order.
        if (licenseDuration != null) {
            license.setEndDate(license.getStartDate().plusMonths(licenseDuration.getDurationMonths()));
        }
        license.setLicenseDuration(licenseDuration);

        // Dimension counts and the breakdown snapshot are only stored when the formula prices by
        // dimension. Otherwise the counts passed in are not recorded.
        if (dimensionCounts != null && !dimensionCounts.isEmpty() && subscriptionFormula.hasDimensionPricing()) {
            for (Map.Entry<String, Integer> entry : dimensionCounts.entrySet()) {
                    license.setDimensionCount(entry.getKey(), entry.getValue());
            }

            List<String> breakdown = subscriptionFormula.getPricingBreakdown(dimensionCounts);
            license.setPriceTiersSnapshot(String.join("\n", breakdown));
        }

        // The price is computed from the arguments rather than from the license fields set above.
        license.setPrice(calculateNewLicensePrice(subscriptionFormula, dimensionCounts, licenseDuration));
        // The paid price starts out equal to the calculated price
        license.setPricePaid(license.getPrice());
        return license;
    }

    /**
     * The total price for a new license: the formula's base price, or, when a duration is selected,
     * the monthly price times the duration's months with the duration's discount applied.
     */
    public BigDecimal calculateNewLicensePrice(SubscriptionFormula formula,
                                               Map<String, Integer> dimensionCounts,
                                               LicenseDuration selectedDuration) {
        BigDecimal basePrice;
        // With dimension pricing the base comes from the counts. Otherwise it is the formula's
        // flat price and dimensionCounts is ignored.
        if (formula.hasDimensionPricing()) {
            basePrice = formula.calculateTotalPrice(dimensionCounts);
        } else {
            basePrice = formula.getPrice();
        }
        // The base price is spread over the formula's months at 4 decimals, HALF_UP, and then
        // scaled to the chosen duration. For example, a base of 120 on a 12-month formula gives
        // 10.0000 a month, and a 24-month duration gives 240.0000 before its discount. A base of
        // 100 over 3 months gives 33.3333 a month. The formula's duration must not be zero, or the
        // division throws ArithmeticException.
        if (selectedDuration != null) {
            BigDecimal pricePerMonth = basePrice.divide(
                    new BigDecimal(formula.getDurationMonths()), 4, RoundingMode.HALF_UP);
            BigDecimal totalBeforeDiscount = pricePerMonth.multiply(
                    new BigDecimal(selectedDuration.getDurationMonths()));
            return selectedDuration.calculateDiscountedPrice(totalBeforeDiscount);
        }
        return basePrice;
    }

    /**
     * Finds the current valid license for an account
     */
    @Transactional(readOnly = true)
    public Optional<License> findCurrentLicenseForAccount(Account account) {
        return repository.findCurrentLicenseForAccount(account.getId());
    }

    /**
     * Finds all active licenses for an account
     */
    @Transactional(readOnly = true)
    public List<License> findActiveLicensesForAccount(Account account) {
        return repository.findByAccountAndStatus(account, LicenseStatus.ACTIVE);
    }

    /**
     * Finds all licenses for an account
     */
    @Transactional(readOnly = true)
    public List<License> findAllLicensesForAccount(Account account) {
        List<License> licenses = repository.findByAccount(account);
        
        // Force initialization of relationships
        licenses.forEach(license -> {
            if (license.getSubscriptionFormula() != null) {
                if (license.getSubscriptionFormula().getSubscriptionConfiguration() != null) {
                    license.getSubscriptionFormula().getSubscriptionConfiguration().getName();
                }
            }
        });
        
        return licenses;
    }

    /**
     * Checks if an account has a valid license
     */
    @Transactional(readOnly = true)
    public boolean hasValidLicense(Account account) {
        Optional<License> license = findCurrentLicenseForAccount(account);
        // An account needs both a current license and one that reports itself valid.
        return license.isPresent() && license.get().isValid();
    }

    /**
     * Renews a license
     */
    @Transactional
    public License renewLicense(License license) {
        // Renew logic is in the entity
        license.renew();
        return repository.save(license);
    }

    /**
     * Cancels a license
     */
    @Transactional
    public License cancelLicense(License license) {
        license.setStatus(LicenseStatus.CANCELLED);
        // The cancellation time is truncated to midnight of today.
        license.setCancelledDate(java.time.LocalDate.now().atStartOfDay());
        return repository.save(license);
    }

    /**
     * Cancels a license and records the outstanding amount.
     * <p>
     * creditUsedImmediately: the part of the outstanding amount that was already used as credit
     * right away. It is subtracted from the outstanding amount before the rest is kept as open credit.
     */
    @Transactional
    public License cancelLicenseWithCredit(Long licenseId, BigDecimal outstandingAmount, BigDecimal creditUsedImmediately) {
        // An unknown id throws IllegalArgumentException and nothing is changed.
        License license = repository.findById(licenseId)
                .orElseThrow(() -> new IllegalArgumentException("License not found: " + licenseId));
        license.setStatus(LicenseStatus.CANCELLED);
        license.setCancelledDate(java.time.LocalDate.now().atStartOfDay());

        // The outstanding amount is always recorded; the open credit is reduced by what was
        // already used as credit immediately.
        license.setOutstandingAmount(outstandingAmount);
        BigDecimal openCredit = outstandingAmount;
        // A null, zero or negative creditUsedImmediately leaves the open credit equal to the
        // outstanding amount. For example, outstanding 50 with 20 used gives 30 open. With 80 used
        // it gives 0, because the result is never below zero.
        if (creditUsedImmediately != null && creditUsedImmediately.compareTo(BigDecimal.ZERO) > 0) {
            openCredit = outstandingAmount.subtract(creditUsedImmediately).max(BigDecimal.ZERO);
        }
        license.setOpenCredit(openCredit);

        return repository.save(license);
    }

    /**
     * Convenience overload using the License entity
     */
    @Transactional
    public License cancelLicenseWithCredit(License license, BigDecimal outstandingAmount, BigDecimal creditUsedImmediately) {
        return cancelLicenseWithCredit(license.getId(), outstandingAmount, creditUsedImmediately);
    }

    /**
     * Convenience overload without credit applied immediately
     */
    @Transactional
    public License cancelLicenseWithCredit(License license, BigDecimal outstandingAmount) {
        return cancelLicenseWithCredit(license, outstandingAmount, null);
    }

    /**
     * Reduces a license's open credit by the used amount, never below zero.
     *
     * @param usedAmount the open credit consumed
     */
    @Transactional
    public License reduceOpenCredit(License license, BigDecimal usedAmount) {
        // A missing open credit counts as zero. For example, 30 open minus 45 used gives 0.
        BigDecimal currentOpenCredit = license.getOpenCredit() != null
                ? license.getOpenCredit()
                : BigDecimal.ZERO;
        BigDecimal newOpenCredit = currentOpenCredit.subtract(usedAmount).max(BigDecimal.ZERO);
        license.setOpenCredit(newOpenCredit);
        return repository.save(license);
    }
    
    /**
     * Updates payment information for a license
     */
    @Transactional
    public License updatePaymentInformation(License license, String paymentReference) {
        license.setPaymentReference(paymentReference);
        license.setLastPaymentDate(LocalDateTime.now());
        return repository.save(license);
    }

    /**
     * Enables or disables auto-renewal for a license
     */
    @Transactional
    public License setAutoRenew(License license, boolean autoRenew) {
        license.setAutoRenew(autoRenew);
        return repository.save(license);
    }

    /**
     * Scheduled job to update license statuses (EXPIRED, EXPIRING_SOON)
     * Runs daily at midnight
     */
    @Scheduled(cron = "0 0 0 * * ?")
    @Transactional
    public void updateLicenseStatuses() {
        // This config switch disables both the EXPIRED and the EXPIRING_SOON passes.
        if (!licenseConfig.getExpiration().isAutoUpdateStatus()) {
            logger.info("Automatic license status updates are disabled.");
            return;
        }
        
        LocalDate now = LocalDate.now();
        
        // Mark expired licenses that are still active as EXPIRED
        List<License> expiredLicenses = repository.findExpiredLicensesWithActiveStatus(now);
        for (License license : expiredLicenses) {
            license.setStatus(LicenseStatus.EXPIRED);
            repository.save(license);
            logger.info("Updated license status to EXPIRED: {}", license.getId());
        }
        
        // Mark licenses expiring within the notification window as EXPIRING_SOON
        int notificationDays = licenseConfig.getExpiration().getNotificationDays();
        // The window runs from today up to today plus notificationDays. With 30, a license ending
        // within the next 30 days is matched.
        LocalDate warningDate = now.plusDays(notificationDays);
        List<License> licensesAboutToExpire = repository.findLicensesAboutToExpire(now, warningDate);
        for (License license : licensesAboutToExpire) {
            license.setStatus(LicenseStatus.EXPIRING_SOON);
            repository.save(license);
            logger.info("Updated license status to EXPIRING_SOON: {}", license.getId());
        }
    }

    /**
     * Scheduled job to send notifications for expiring licenses
     * Runs daily at 8 AM
     */
    @Scheduled(cron = "0 0 8 * * ?")
    @Transactional
    public void sendExpirationNotifications() {
        if (!licenseConfig.getExpiration().isNotificationsEnabled()) {
            logger.info("License expiration notifications are disabled.");
            return;
        }
        
        int notificationDays = licenseConfig.getExpiration().getNotificationDays();
        LocalDate expirationDate = LocalDate.now().plusDays(notificationDays);
        
        // This picks licenses ending before today plus notificationDays that are not yet notified
        // and not EXPIRED.
        List<License> licensesToNotify = repository.findByEndDateBeforeAndExpirationNotificationSentFalseAndStatusNot(
            expirationDate, LicenseStatus.EXPIRED);
        
        for (License license : licensesToNotify) {
            sendExpirationNotificationEmail(license);
            
            // Mark license as notified
            license.setExpirationNotificationSent(true);
            repository.save(license);
        }
    }
    
    /**
     * Mails the expiry notice of a license to the user who created its account (the e-mail address
     * when set, otherwise the username)
     */
    private void sendExpirationNotificationEmail(License license) {
        String subject = "Your license is about to expire";
        String text = String.format(
            "Dear customer,\n\n" +
            "Your license for the %s formula will expire on %s.\n" +
            "Please renew your license to continue using all features.\n\n" +
            "Thank you,\n" +
            "The Team",
            license.getSubscriptionFormula().getName(),
            license.getEndDate()
        );
        User owner = license.getAccount() != null ? license.getAccount().getCreatedBy() : null;
        String to = owner == null ? null
            : owner.getEmail() != null && !owner.getEmail().isBlank() ? owner.getEmail() : owner.getUsername();
        emailService.sendSimpleMessage(to, subject, text);
    }

    public Optional<License> findCurrentLicenseForAccountById (Long accountId) {
        return repository.findCurrentLicenseForAccount(accountId);
    }

    public boolean isLicenseRequired() {
        return commonApplicationProperties.isLicenseRequired();
    }

    @Transactional(readOnly = true)
    public SessionLicenseDetails getCurrentLicenseDetailsForAccountById(Long accountId) {
        // When licenses are not required, no query runs and the details only carry the
        // not-required flag.
        if (!commonApplicationProperties.isLicenseRequired()) {
            return new SessionLicenseDetails(false);
        }
        // This reads a projection row rather than the entity, and validity is judged against
        // today's date.
        LicenseDetailsRow licence = repository.findCurrentLicenseRowForAccount(accountId).orElse(null);
        if (licence != null
                && LicenseUtil.isLicenseCurrentlyValid(licence.status(), licence.startDate(), licence.endDate(),
                        LocalDate.now())) {
            return detailsOf(licence.endDate(), licence.dimensionCounts(),
                    repository.findFeatureCodesOfLicense(licence.id()),
                    paymentRepository.findLatestStatusByLicenseId(licence.id()));
        }
        // The license is required but there is no currently valid license: the details carry only
        // the required flag.
        return new SessionLicenseDetails(true);
    }

    private static SessionLicenseDetails detailsOf(LocalDate endDate, String dimensionCountsJson, List<String> features,
                                                   Optional<PaymentStatus> latestPayment) {
        SessionLicenseDetails licenseDetails = new SessionLicenseDetails(true);
        // The latest payment decides: PAID means paid, any other status means unpaid, and no
        // payment at all marks the license as free.
        if (latestPayment.isPresent()) {
            licenseDetails.setPaid(latestPayment.get().equals(PaymentStatus.PAID));
        } else {
            licenseDetails.setFree();
        }
        licenseDetails.setLicenseAvailable(true);
        licenseDetails.setValidUntil(endDate);
        licenseDetails.setDimensions(DimensionCounts.parse(dimensionCountsJson));
        licenseDetails.setFeatures(features);
        return licenseDetails;
    }

    public SessionLicenseDetails getCurrentLicenseDetailsForMember(Long accountId, Long userId) {
        // When licenses are not required, null is passed, which yields details with the
        // not-required flag.
        return detailsOf(commonApplicationProperties.isLicenseRequired() ? memberLicenseService.currentLicenseForMember(accountId, userId)
                .orElse(null) : null);
    }

    /**
     * This is true only when licenses are required, the member has no valid license of their own,
     * and the account does have a valid current license.
     */
    public boolean isAssignedNoLicence(Long accountId, Long userId) {
        return commonApplicationProperties.isLicenseRequired() && memberLicenseService.currentLicenseForMember(accountId, userId)
                .filter(l -> LicenseUtil.isLicenseCurrentlyValid(l)).isEmpty()
                && this.findCurrentLicenseForAccountById(accountId)
                .filter(l -> LicenseUtil.isLicenseCurrentlyValid(l)).isPresent();
    }

    private SessionLicenseDetails detailsOf(License license) {
        SessionLicenseDetails licenseDetails = new SessionLicenseDetails(commonApplicationProperties.isLicenseRequired());
        if (commonApplicationProperties.isLicenseRequired() && license != null && LicenseUtil.isLicenseCurrentlyValid(license)) {
            return detailsOf(
                    license.getEndDate(),
                    license.getDimensionCounts(),
                    license.getSubscriptionFormula().getFeatures().stream().map(ApplicationListItem::getValue)
                            .toList(),
                    paymentRepository.findByLicenseOrderByCreatedAtDesc(license).stream().findFirst().map(p -> p.getStatus()));
        }
        return licenseDetails;
    }
}
