package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import org.hibernate.annotations.ColumnDefault;

/**
 * Represents a license that binds an Account to a SubscriptionFormula.
 * This entity tracks the subscription period and license status.
 */
@Entity
@Table(name = "license")
@EntityListeners(LicenseChangeEntityListener.class)
public class License extends AbstractEntity {

    /** State snapshot captured on load; not persisted. */
    @Transient
    transient LicenseChangeEntityListener.State loadedState;

    /**
     * Required on both the JPA and column level, although the change listener still tolerates a
     * null account.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "account_id", nullable = false)
    private Account account;

    @ManyToOne(optional = false)
    @JoinColumn(name = "subscription_formula_id", nullable = false)
    private SubscriptionFormula subscriptionFormula;

    /** Optional display name of the license. */
    private String name;

    /** Optional user group linked to this license. */
    @ManyToOne
    @JoinColumn(name = "user_group_id")
    private UserGroup userGroup;

    /**
     * {@code true} = the purchase opens a <b>new</b> line; {@code false} = it expands
     * an <b>existing</b> line identified by {@link #existingLineName}. Nullable.
     */
    private Boolean opensNewLine;

    /**
     * The name of the existing line this purchase expands, used when
     * {@link #opensNewLine} is {@code false}. Nullable.
     */
    private String existingLineName;

    @ManyToOne
    @JoinColumn(name = "license_duration_id")
    private LicenseDuration licenseDuration;

    /**
     * Stored by enum name, so renaming a LicenseStatus constant breaks rows already saved. TRIAL
     * applies only when a constructor does not set the status.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private LicenseStatus status = LicenseStatus.TRIAL;

    @Column(nullable = false)
    private LocalDate startDate;

    /**
     * The no-argument constructor leaves this null. It must be set before persisting and before
     * calling isValid, isAboutToExpire or updateStatus, which all dereference it.
     */
    @Column(nullable = false)
    private LocalDate endDate;

    private LocalDateTime lastRenewalDate;

    private LocalDateTime lastPaymentDate;

    private String paymentReference;

    /**
     * renew() leaves this flag unchanged; auto-renewal is driven elsewhere.
     */
    private boolean autoRenew = false;

    private boolean expirationNotificationSent = false;

    /** {@code true} = this license is handled manually by an admin. Defaults to {@code false}. */
    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean manuallyManaged = false;

    private LocalDateTime cancelledDate;

    /** Outstanding amount for this license's term. */
    @Column(precision = 10, scale = 2)
    private java.math.BigDecimal outstandingAmount;

    /** Credit already consumed. */
    @Column(precision = 10, scale = 2)
    private java.math.BigDecimal usedCredit;

    /** Credit still available. */
    @Column(precision = 10, scale = 2)
    private java.math.BigDecimal openCredit;

    /**
     * @deprecated Legacy single-dimension record count; use
     * {@link #setDimensionCount} / {@link #getDimensionCount} instead.
     */
    @Deprecated
    private Integer userCount;

    /**
     * Per-dimension record counts for this license, serialized as a flat JSON
     * object {@code {"<DIMENSION_CODE>": <count>, ...}} (e.g.
     * {@code {"USERS":5,"COURSES":3}}).
     */
    @Column(length = 2000)
    private String dimensionCounts;

    /** Nominal price of the license. */
    @Column(precision = 10, scale = 2)
    private BigDecimal price;

    /** Amount actually paid for this license. */
    @Column(precision = 10, scale = 2)
    private BigDecimal pricePaid;

    // ------------------------------------------------------------------
    // Price breakdown. All fields are nullable.
    // ------------------------------------------------------------------

    /** Price excluding VAT. */
    @Column(name = "price_ex_vat", precision = 10, scale = 2)
    private BigDecimal priceExVat;

    /** VAT rate as a percentage (e.g. 21.00). */
    @Column(name = "vat_rate", precision = 5, scale = 2)
    private BigDecimal vatRate;

    /** VAT amount. */
    @Column(name = "vat_amount", precision = 10, scale = 2)
    private BigDecimal vatAmount;

    /** Price including VAT. */
    @Column(name = "price_incl_vat", precision = 10, scale = 2)
    private BigDecimal priceInclVat;

    /** Two-letter country code used for the VAT determination (e.g. {@code "BE"}). */
    @Column(name = "vat_country", length = 2)
    private String vatCountry;

    /** Code of the VAT reason applied (e.g. {@code "B2B_REVERSE_CHARGE"}). */
    @Column(name = "vat_reason", length = 50)
    private String vatReason;

    /** Serialized snapshot of the price tiers used for this license. */
    @Column(length = 1000)
    private String priceTiersSnapshot;

    /** {@code true} only when {@link #opensNewLine} is explicitly {@code true}. */
    public boolean isOpeningNewLine() {
        // A null opensNewLine counts as not opening a new line.
        return Boolean.TRUE.equals(opensNewLine);
    }
    
    /**
     * Creates a new License.
     */
    public License() {
        // Status stays TRIAL from the field initializer, and endDate stays null.
        this.startDate = LocalDate.now();
    }
    
    /**
     * Creates a new License with basic information.
     * 
     * @param account The account holding the license
     * @param subscriptionFormula The subscription formula
     * @param status The license status
     * @param startDate The license start date
     * @param endDate The license end date
     */
    public License(
            final Account account,
            final SubscriptionFormula subscriptionFormula,
            final LicenseStatus status,
            final LocalDate startDate,
            final LocalDate endDate) {
        this.account = account;
        this.subscriptionFormula = subscriptionFormula;
        // This overwrites the TRIAL default. Passing null leaves status null, and the column
        // rejects that.
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
    }
    
    /**
     * Creates a new License with more detailed information.
     * 
     * @param account The account holding the license
     * @param subscriptionFormula The subscription formula
     * @param status The license status
     * @param startDate The license start date
     * @param endDate The license end date
     * @param userCount The maximum number of users
     * @param pricePaid The price paid for the license
     */
    public License(
            final Account account,
            final SubscriptionFormula subscriptionFormula,
            final LicenseStatus status,
            final LocalDate startDate,
            final LocalDate endDate,
            final Integer userCount,
            final BigDecimal pricePaid) {
        this.account = account;
        this.subscriptionFormula = subscriptionFormula;
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
        // Only the deprecated userCount is filled; dimensionCounts stays null.
        this.userCount = userCount;
        this.pricePaid = pricePaid;
    }
    
    /**
     * Creates a license for a trial period.
     * 
     * @param account The account requesting the trial
     * @param subscriptionFormula The subscription formula
     * @return A new trial license
     */
    public static License createTrialLicense(
            final Account account, 
            final SubscriptionFormula subscriptionFormula) {
        final LocalDate now = LocalDate.now();
        // The end day itself is still valid (see isValid), so the trial covers 31 calendar days
        // counting today.
        final LocalDate trialEnd = now.plusDays(30);
        
        return new License(
                account,
                subscriptionFormula,
                LicenseStatus.TRIAL,
                now,
                trialEnd);
    }
    
    /**
     * Creates a paid license.
     * 
     * @param account The account requesting the license
     * @param subscriptionFormula The subscription formula
     * @return A new active license
     */
    public static License createActiveLicense(
            final Account account, 
            final SubscriptionFormula subscriptionFormula) {
        final LocalDate now = LocalDate.now();
        // plusMonths clamps to the last valid day, so the 31st plus one month lands on that
        // month's last day. A null duration fails on unboxing.
        final LocalDate licenseEnd = now.plusMonths(subscriptionFormula.getDurationMonths());
        
        return new License(
                account,
                subscriptionFormula,
                LicenseStatus.ACTIVE,
                now,
                licenseEnd);
    }
    
    /**
     * Renews the license.
     */
    public void renew() {
        final LocalDate now = LocalDate.now();
        // The time is always midnight, so two renewals on the same day give the same
        // lastRenewalDate and the same endDate. The second one then changes no tracked field and
        // publishes no event.
        this.lastRenewalDate = now.atStartOfDay();
        
        // Calculate new end date based on duration
        Integer months = (licenseDuration != null) 
                ? licenseDuration.getDurationMonths() 
                : subscriptionFormula.getDurationMonths();
                
        // The term counts from today, not from the previous endDate, so days left on the old term
        // are not carried over.
        this.endDate = now.plusMonths(months);
        this.status = LicenseStatus.ACTIVE;
        // Cleared so that the expiry notice can be sent again for the new term.
        this.expirationNotificationSent = false;
    }
    
    /**
     * Gets the effective duration in months.
     * @return The duration in months
     */
    public Integer getEffectiveDurationMonths() {
        return (licenseDuration != null) 
                ? licenseDuration.getDurationMonths() 
                : subscriptionFormula.getDurationMonths();
    }
    
    /**
     * Calculates the final price after discount.
     * 
     * @param basePrice The base price before discount
     * @return The final price after discount
     */
    public BigDecimal calculateFinalPrice(final BigDecimal basePrice) {
        // Without a discount, the base price comes back unchanged, as the same instance.
        if (licenseDuration != null && licenseDuration.hasDiscount()) {
            return licenseDuration.calculateDiscountedPrice(basePrice);
        }
        return basePrice;
    }
    
    /**
     * Gets the price discount amount.
     * 
     * @param basePrice The base price
     * @return The discount amount
     */
    public BigDecimal getDiscountAmount(final BigDecimal basePrice) {
        if (licenseDuration != null) {
            return licenseDuration.calculateDiscountAmount(basePrice);
        }
        return BigDecimal.ZERO;
    }
    
    /**
     * Checks if the license is valid.
     */
    public boolean isValid() {
        // The end day itself still counts as valid, because only days after endDate fail. All
        // other statuses are invalid regardless of dates.
        return (status == LicenseStatus.TRIAL || status == LicenseStatus.ACTIVE || status == LicenseStatus.EXPIRING_SOON) 
                && !LocalDate.now().isAfter(endDate);
    }
    
    /**
     * Checks if the license is about to expire.
     */
    public boolean isAboutToExpire() {
        final LocalDate now = LocalDate.now();
        // With an end on day 20, the warning date is day 13, and isAfter flags days 14 through 20:
        // the last 7 days of the term.
        final LocalDate expirationWarningDate = endDate.minusDays(7); // Warning 7 days before expiry
        
        return isValid() && now.isAfter(expirationWarningDate);
    }
    
    /**
     * Updates the status based on the expiration date.
     */
    public void updateStatus() {
        final LocalDate now = LocalDate.now();
        
        // Past the end, any status becomes EXPIRED, including CANCELLED. EXPIRING_SOON is set only
        // for valid statuses, and nothing here moves a license back to ACTIVE.
        if (now.isAfter(endDate)) {
            this.status = LicenseStatus.EXPIRED;
        } else if (isAboutToExpire()) {
            this.status = LicenseStatus.EXPIRING_SOON;
        }
    }

    /** The license's per-dimension record counts, keyed by dimension code. */
    public Map<String, Integer> getDimensionCountsMap() {
        // Parses on every call and returns a new map. Edits to it are not stored until they are
        // passed to setDimensionCountsMap.
        return DimensionCounts.parse(this.dimensionCounts);
    }

    /** Stores the given per-dimension record counts. */
    public void setDimensionCountsMap(final Map<String, Integer> counts) {
        this.dimensionCounts = DimensionCounts.toJson(counts);
    }

    /** Record count for one dimension (by code); {@code null} when absent. */
    public Integer getDimensionCount(final String dimensionCode) {
        return getDimensionCountsMap().get(dimensionCode);
    }

    /** Sets the record count for one dimension (by code); {@code null} removes it. */
    public void setDimensionCount(final String dimensionCode, final Integer count) {
        // Read-modify-write: the whole JSON is rewritten, and removing the last entry stores null.
        final Map<String, Integer> counts = getDimensionCountsMap();
        if (count == null) {
            counts.remove(dimensionCode);
        } else {
            counts.put(dimensionCode, count);
        }
        setDimensionCountsMap(counts);
    }

    /** {@code true} when at least one dimension carries a declared count. */
    public boolean hasDimensionCounts() {
        // The string check skips parsing for empty columns; stored text that cannot be parsed also
        // counts as no counts.
        return this.dimensionCounts != null && !this.dimensionCounts.trim().isEmpty()
                && !getDimensionCountsMap().isEmpty();
    }

    // ------------------------------------------------------------------
    // Price-breakdown convenience helpers.
    // ------------------------------------------------------------------

    /** True when a non-zero VAT amount is recorded on this license. */
    public boolean hasVat() {
        // compareTo ignores scale, so 0 and 0.00 both mean no VAT; a negative amount also returns
        // false.
        return this.vatAmount != null && this.vatAmount.compareTo(BigDecimal.ZERO) > 0;
    }

    /** True when the VAT reason is B2B reverse charge. */
    public boolean isReverseCharge() {
        // Must equal the reason code exactly as stored in vatReason.
        return "B2B_REVERSE_CHARGE".equals(this.vatReason);
    }
    
    public Account getAccount() {
        return account;
    }
    
    public SubscriptionFormula getSubscriptionFormula() {
        return subscriptionFormula;
    }

    public String getName() {
        return name;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public Boolean getOpensNewLine() {
        return opensNewLine;
    }

    public String getExistingLineName() {
        return existingLineName;
    }
    
    public LicenseDuration getLicenseDuration() {
        return licenseDuration;
    }
    
    public LicenseStatus getStatus() {
        return status;
    }
    
    public LocalDate getStartDate() {
        return startDate;
    }
    
    public LocalDate getEndDate() {
        return endDate;
    }
    
    public LocalDateTime getLastRenewalDate() {
        return lastRenewalDate;
    }
    
    public LocalDateTime getLastPaymentDate() {
        return lastPaymentDate;
    }
    
    public String getPaymentReference() {
        return paymentReference;
    }
    
    public boolean isAutoRenew() {
        return autoRenew;
    }
    
    public boolean isExpirationNotificationSent() {
        return expirationNotificationSent;
    }

    public boolean isManuallyManaged() {
        return manuallyManaged;
    }

    public LocalDateTime getCancelledDate() {
        return cancelledDate;
    }
    
    public java.math.BigDecimal getOutstandingAmount() {
        return outstandingAmount;
    }

    public java.math.BigDecimal getUsedCredit() {
        return usedCredit;
    }

    public java.math.BigDecimal getOpenCredit() {
        return openCredit;
    }
    
    /**
     * @deprecated See {@link #userCount}; use
     *             {@link #getDimensionCount} / {@link #getDimensionCountsMap}.
     */
    @Deprecated
    public Integer getUserCount() {
        return userCount;
    }

    /**
     * The raw JSON text. The change listener compares this string, so reordering the same keys
     * counts as a change.
     */
    public String getDimensionCounts() {
        return dimensionCounts;
    }
    
    public BigDecimal getPrice() {
        return price;
    }
    
    public BigDecimal getPricePaid() {
        return pricePaid;
    }

    public BigDecimal getPriceExVat() {
        return priceExVat;
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    public BigDecimal getPriceInclVat() {
        return priceInclVat;
    }

    public String getVatCountry() {
        return vatCountry;
    }

    public String getVatReason() {
        return vatReason;
    }

    public String getPriceTiersSnapshot() {
        return priceTiersSnapshot;
    }
    
    /**
     * Account, formula, status, both dates, dimensionCounts and lastRenewalDate are the fields the
     * change listener compares. Changing only other fields publishes no event.
     */
    public void setAccount(final Account account) {
        this.account = account;
    }
    
    public void setSubscriptionFormula(final SubscriptionFormula subscriptionFormula) {
        this.subscriptionFormula = subscriptionFormula;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setUserGroup(final UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public void setOpensNewLine(final Boolean opensNewLine) {
        this.opensNewLine = opensNewLine;
    }

    public void setExistingLineName(final String existingLineName) {
        this.existingLineName = existingLineName;
    }
    
    public void setLicenseDuration(final LicenseDuration licenseDuration) {
        this.licenseDuration = licenseDuration;
    }
    
    public void setStatus(final LicenseStatus status) {
        this.status = status;
    }
    
    public void setStartDate(final LocalDate startDate) {
        this.startDate = startDate;
    }
    
    public void setEndDate(final LocalDate endDate) {
        this.endDate = endDate;
    }
    
    public void setLastRenewalDate(final LocalDateTime lastRenewalDate) {
        this.lastRenewalDate = lastRenewalDate;
    }
    
    public void setLastPaymentDate(final LocalDateTime lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }
    
    public void setPaymentReference(final String paymentReference) {
        this.paymentReference = paymentReference;
    }
    
    public void setAutoRenew(final boolean autoRenew) {
        this.autoRenew = autoRenew;
    }
    
    public void setExpirationNotificationSent(final boolean expirationNotificationSent) {
        this.expirationNotificationSent = expirationNotificationSent;
    }

    public void setManuallyManaged(final boolean manuallyManaged) {
        this.manuallyManaged = manuallyManaged;
    }

    public void setCancelledDate(final LocalDateTime cancelledDate) {
        this.cancelledDate = cancelledDate;
    }
    
    public void setOutstandingAmount(final java.math.BigDecimal outstandingAmount) {
        this.outstandingAmount = outstandingAmount;
    }

    public void setUsedCredit(final java.math.BigDecimal usedCredit) {
        this.usedCredit = usedCredit;
    }

    public void setOpenCredit(final java.math.BigDecimal openCredit) {
        this.openCredit = openCredit;
    }
    
    /**
     * @deprecated See {@link #userCount}; use
     *             {@link #setDimensionCount}/{@link #setDimensionCountsMap}.
     */
    @Deprecated
    public void setUserCount(final Integer userCount) {
        this.userCount = userCount;
    }

    /**
     * Stored without validation; text that does not parse reads back as an empty map.
     */
    public void setDimensionCounts(final String dimensionCounts) {
        this.dimensionCounts = dimensionCounts;
    }
    
    public void setPrice(final BigDecimal price) {
        this.price = price;
    }
    
    public void setPricePaid(final BigDecimal pricePaid) {
        this.pricePaid = pricePaid;
    }

    public void setPriceExVat(final BigDecimal priceExVat) {
        this.priceExVat = priceExVat;
    }

    public void setVatRate(final BigDecimal vatRate) {
        this.vatRate = vatRate;
    }

    public void setVatAmount(final BigDecimal vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setPriceInclVat(final BigDecimal priceInclVat) {
        this.priceInclVat = priceInclVat;
    }

    public void setVatCountry(final String vatCountry) {
        this.vatCountry = vatCountry;
    }

    public void setVatReason(final String vatReason) {
        this.vatReason = vatReason;
    }

    public void setPriceTiersSnapshot(final String priceTiersSnapshot) {
        this.priceTiersSnapshot = priceTiersSnapshot;
    }
}
