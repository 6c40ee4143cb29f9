package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that centralises the business rules of buying or changing a licence.
 *
 * <p>It covers three concerns: computing the licence price (with per-dimension
 * pricing, see {@link SubscriptionFormula#hasDimensionPricing()}), sizing and
 * applying pro-rata, future-licence and open credits when the configuration
 * changes, and preparing/executing the purchase as a saved pending-payment
 * licence.
 */
@Service
public class LicensePurchaseService {
	private final LicenseService licenseService;
	private final LicenseRepository licenseRepository;
	private final LicenseLineService lineService;
	private final LicensePurchasePolicy purchasePolicy;

	public LicensePurchaseService(LicenseService licenseService,
			LicenseRepository licenseRepository, LicenseLineService lineService,
			LicensePurchasePolicy purchasePolicy) {
		this.licenseService = licenseService;
		this.licenseRepository = licenseRepository;
		this.lineService = lineService;
		this.purchasePolicy = purchasePolicy;
	}

	/**
	 * Result of a pro-rata credit calculation, exposing the intermediate values
	 * (total period, days remaining) for display.
	 */
	public static class ProRataCreditResult {
		private final BigDecimal originalPrice;
		private final long totalDays;
		private final long daysRemaining;
		private final BigDecimal creditAmount;

		/**
		 * Zero amounts, so hasCredit() is false.
		 */
		private ProRataCreditResult() {
			this.originalPrice = BigDecimal.ZERO;
			this.totalDays = 0;
			this.daysRemaining = 0;
			this.creditAmount = BigDecimal.ZERO;
		}

		public ProRataCreditResult(BigDecimal originalPrice, long totalDays,
				long daysRemaining, BigDecimal creditAmount) {
			this.originalPrice = originalPrice;
			this.totalDays = totalDays;
			this.daysRemaining = daysRemaining;
			this.creditAmount = creditAmount;
		}

		public static ProRataCreditResult noCredit() {
			return new ProRataCreditResult();
		}

		public boolean hasCredit() {
			return creditAmount.compareTo(BigDecimal.ZERO) > 0;
		}

		public BigDecimal getOriginalPrice() {
			return originalPrice;
		}

		public long getTotalDays() {
			return totalDays;
		}

		public long getDaysRemaining() {
			return daysRemaining;
		}

		public BigDecimal getCreditAmount() {
			return creditAmount;
		}
	}

	/**
	 * Calculates the pro-rata credit for a licence being changed at a given
	 * date, based on the original price and the days remaining.
	 *
	 * @param license the licence being changed
	 * @param changeDate the date of the change
	 * @return the calculated credit, or zero credit if none applies
	 */
	public ProRataCreditResult calculateProRataCredit(License license,
			LocalDate changeDate) {
		if (license == null) {
			return ProRataCreditResult.noCredit();
		}
		// trial licences have no credit
		if (license.getStatus() == LicenseStatus.TRIAL) {
			return ProRataCreditResult.noCredit();
		}
		// no days remaining
		if (changeDate.isAfter(license.getEndDate())) {
			return ProRataCreditResult.noCredit();
		}

		// The licence's own price wins; the formula price is used only when the licence has none.
		BigDecimal originalPrice = license.getPrice() != null ? license.getPrice()
				: license.getSubscriptionFormula().getPrice();
		// The day counts exclude the end date. A licence whose start equals its end gives zero
		// total days, which returns no credit and avoids dividing by zero.
		long totalDays = ChronoUnit.DAYS.between(license.getStartDate(),
				license.getEndDate());
		long daysRemaining = ChronoUnit.DAYS.between(changeDate,
				license.getEndDate());

		if (totalDays <= 0 || daysRemaining <= 0) {
			return ProRataCreditResult.noCredit();
		}

		// credit = (price * days remaining) / total days
		BigDecimal creditAmount = originalPrice
				.multiply(new BigDecimal(daysRemaining))
				.divide(new BigDecimal(totalDays), 2,
						RoundingMode.HALF_UP);

		return new ProRataCreditResult(originalPrice, totalDays, daysRemaining,
				creditAmount);
	}

	/**
	 * Calculates the price of a licence for a formula, dimension counts and
	 * duration. Dimension-priced formulas are summed over the chosen dimension
	 * counts; simple formulas fall back to the flat formula price.
	 *
	 * @param formula the subscription formula
	 * @param dimensionCounts the dimension name -&gt; count map (may be empty)
	 * @param duration the period duration
	 * @return the total licence price
	 */
	public BigDecimal calculateLicensePrice(SubscriptionFormula formula,
			Map<String, Integer> dimensionCounts, LicenseDuration duration) {
		BigDecimal basePrice;
		// Dimension pricing is used only when counts are given; otherwise the flat formula price
		// applies.
		if (formula.hasDimensionPricing() && dimensionCounts != null
				&& !dimensionCounts.isEmpty()) {
			basePrice = formula.calculateTotalPrice(dimensionCounts);
		} else {
			basePrice = formula.getPrice();
		}

		// apply duration multiplier and discount, when a duration is given
		if (duration != null) {
			// The formula's duration months must be non-zero, or the divide throws
			// ArithmeticException. For example, 120 over a 12-month formula is 10.0000 per month,
			// so 24 months come to 240.0000 before discount. 100 over 12 months gives 8.3333, so
			// the same 12 months come back as 99.9996.
			BigDecimal pricePerMonth = basePrice.divide(
					new BigDecimal(formula.getDurationMonths().intValue()), 4,
					RoundingMode.HALF_UP);
			BigDecimal totalBeforeDiscount = pricePerMonth
					.multiply(new BigDecimal(duration.getDurationMonths()
							.intValue()));
			return duration.calculateDiscountedPrice(totalBeforeDiscount);
		}

		return basePrice;
	}

	/**
	 * Checks whether a new licence configuration (formula or dimension counts)
	 * differs from an existing licence, used to determine when a change occurs.
	 *
	 * @param currentLicense the current licence (may be null)
	 * @param newFormula the new formula
	 * @param newDimensionCounts the new dimension counts (may be null/empty)
	 * @return true if the configuration is different from the current licence
	 */
	public boolean isConfigurationDifferent(License currentLicense,
			SubscriptionFormula newFormula,
			Map<String, Integer> newDimensionCounts) {
		// With no current licence nothing is being changed, so this returns false.
		if (currentLicense == null) {
			return false;
		}

		// Formulas are compared by id, so the current formula's id must be set.
		if (!currentLicense.getSubscriptionFormula().getId()
				.equals(newFormula.getId())) {
			return true;
		}

		Map<String, Integer> currentDimensions = currentLicense
				.getDimensionCountsMap();
		if (newDimensionCounts != null && !newDimensionCounts.isEmpty()) {
			// The maps are equal when they have the same size and every new key has an equal
			// value. A count of zero under a key differs from a missing key.
			if (currentDimensions.size() != newDimensionCounts.size()) {
				return true;
			}

			for (Map.Entry<String, Integer> entry : newDimensionCounts
					.entrySet()) {
				Integer currentValue = currentDimensions.get(entry.getKey());
				if (currentValue == null
						|| !currentValue.equals(entry.getValue())) {
					return true;
				}
			}
		} else if (!currentDimensions.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * Calculates the credit amount to apply to a new purchase, as the lesser
	 * of the available credit and the new licence price (credits never exceed
	 * the price).
	 *
	 * @param availableCredit the credit available from existing licences
	 * @param newLicensePrice the price of the new licence
	 * @return the credit amount to apply
	 */
	public BigDecimal calculateCreditToApply(BigDecimal availableCredit,
			BigDecimal newLicensePrice) {
		// A null or non-positive credit or price applies no credit.
		if (availableCredit == null
				|| availableCredit.compareTo(BigDecimal.ZERO) <= 0) {
			return BigDecimal.ZERO;
		}

		if (newLicensePrice == null
				|| newLicensePrice.compareTo(BigDecimal.ZERO) <= 0) {
			return BigDecimal.ZERO;
		}

		return availableCredit.min(newLicensePrice);
	}

	/**
	 * Result of a credits calculation: the total amount available plus the
	 * detail of which licences provide credit and of what type.
	 */
	public static class AvailableCreditsResult {
		private final BigDecimal totalAvailableCredit;
		private final List<LicenseCredit> licenseCredits;

		public AvailableCreditsResult(BigDecimal totalAvailableCredit,
				List<LicenseCredit> licenseCredits) {
			this.totalAvailableCredit = totalAvailableCredit;
			this.licenseCredits = licenseCredits;
		}

		public BigDecimal getTotalAvailableCredit() {
			return totalAvailableCredit;
		}

		public List<LicenseCredit> getLicenseCredits() {
			return licenseCredits;
		}
	}

	/**
	 * Calculates every credit type we might want the user to benefit from.
	 *
	 * @param account the account making the purchase
	 * @param currentLicense the current (active) licence (may be null)
	 * @param isConfigurationDifferent whether the new config differs from
	 * current
	 * @param changeDate the date of the change / purchase
	 * @return the available credits result with the detailed list
	 */
	public AvailableCreditsResult calculateAvailableCredits(Account account,
			License currentLicense, boolean isConfigurationDifferent,
			LocalDate changeDate) {
		return calculateAvailableCredits(account,
				currentLicense == null ? LicenseLine.withoutGroup()
						: LicenseLine.of(currentLicense),
				currentLicense, isConfigurationDifferent, changeDate);
	}

	/**
	 * Calculates every credit type ceded by the subscription <em>line</em> of
	 * the target licence, so a purchase/change in one group can never consume
	 * the credit of another group's subscription on the same account. This is
	 * the overload the purchase flow uses.
	 *
	 * @param account the account making the purchase
	 * @param line the subscription line the credits must belong to
	 * @param currentLicense the current (active) licence in that line
	 * @param isConfigurationDifferent whether the new config differs from
	 * current
	 * @param changeDate the date of the change / purchase
	 * @return the available credits result with the detailed list
	 */
	public AvailableCreditsResult calculateAvailableCredits(Account account,
			LicenseLine line, License currentLicense,
			boolean isConfigurationDifferent, LocalDate changeDate) {
		List<LicenseCredit> licenseCredits = new ArrayList<>();
		BigDecimal totalAvailableCredit = BigDecimal.ZERO;

		// 1. pro-rata credit from current licence (only when a change occurs)
		if (currentLicense != null && isConfigurationDifferent) {
			ProRataCreditResult proRataResult = calculateProRataCredit(
					currentLicense, changeDate);
			// The pro-rata entry is listed even when its credit is zero, so completion still sees
			// the current licence as a source. It is listed first and therefore consumed first.
			licenseCredits.add(new LicenseCredit(currentLicense,
					proRataResult.getCreditAmount(),
					LicenseCreditType.PRO_RATA));
			if (proRataResult.hasCredit()) {
				totalAvailableCredit = totalAvailableCredit
						.add(proRataResult.getCreditAmount());
			}
		}

		// 2. Paid-in-advance credit from future licences, only picked up on
		// configuration change.
		if (isConfigurationDifferent) {
			// Future licences are looked up from today, not from changeDate.
			List<License> futureLicenses = licenseRepository
					.findFutureActiveLicenses(account, LocalDate.now());

			for (License futureLicense : futureLicenses) {
				// skip the future licences of other subscription lines
				if (!line.contains(futureLicense)) {
					continue;
				}

				BigDecimal outstandingAmount = futureLicense.getPrice() != null
						? futureLicense.getPrice()
						: futureLicense.getSubscriptionFormula().getPrice();
				if (outstandingAmount != null && outstandingAmount
						.compareTo(BigDecimal.ZERO) > 0) {
					licenseCredits.add(new LicenseCredit(futureLicense,
							outstandingAmount,
							LicenseCreditType.FUTURE_LICENSE));
					totalAvailableCredit = totalAvailableCredit
							.add(outstandingAmount);
				}
			}
		}

		// 3. Open credit left over on cancelled licences.
		List<License> cancelledLicensesWithCredit = licenseRepository
				.findCancelledLicensesWithOpenCredit(account);

		// Open credit is collected on every purchase, whether or not the configuration changed.
		for (License cancelledLicense : cancelledLicensesWithCredit) {
			BigDecimal openCredit = cancelledLicense.getOpenCredit();
			if (openCredit != null
					&& openCredit.compareTo(BigDecimal.ZERO) > 0) {
				licenseCredits.add(new LicenseCredit(cancelledLicense,
						openCredit, LicenseCreditType.OPEN_CREDIT));
				totalAvailableCredit = totalAvailableCredit.add(openCredit);
			}
		}

		return new AvailableCreditsResult(totalAvailableCredit, licenseCredits);
	}

	/**
	 * Applies credits to licences sequentially (first-come, first-served).
	 * Credits are consumed in order until the credit amount to apply is
	 * exhausted.
	 *
	 * @param licenseCredits the list of available credits with their types
	 * @param amountToApply the total amount to apply
	 * @return list of credit applications with amounts applied
	 */
	private List<CreditApplication> applyCreditsToLicenses(
			List<LicenseCredit> licenseCredits, BigDecimal amountToApply) {
		List<CreditApplication> applications = new ArrayList<>();
		BigDecimal remainingToApply = amountToApply;

		// Each credit gets an application, even when zero is applied, and credits are consumed in
		// list order. For example, credits of 30, 50 and 20 against 60 apply 30, 30 and 0.
		for (LicenseCredit licenseCredit : licenseCredits) {
			BigDecimal amountFromThisLicense = BigDecimal.ZERO;

			if (remainingToApply.compareTo(BigDecimal.ZERO) > 0) {
				amountFromThisLicense = licenseCredit.getAvailableCredit()
						.min(remainingToApply);
				remainingToApply = remainingToApply
						.subtract(amountFromThisLicense);
			}

			applications.add(new CreditApplication(licenseCredit.getLicense(),
					licenseCredit.getType(), licenseCredit.getAvailableCredit(),
					amountFromThisLicense));
		}

		return applications;
	}

	/**
	 * The kind of credit a licence provides.
	 */
	public enum LicenseCreditType {
		PRO_RATA,
		FUTURE_LICENSE,
		OPEN_CREDIT
	}

	/**
	 * Represents a credit from a specific licence with details on how much is
	 * available and what type of credit it is.
	 */
	public static class LicenseCredit {
		private final License license;
		private final BigDecimal availableCredit;
		private final LicenseCreditType type;

		public LicenseCredit(License license, BigDecimal availableCredit,
				LicenseCreditType type) {
			this.license = license;
			this.availableCredit = availableCredit;
			this.type = type;
		}

		public License getLicense() {
			return license;
		}

		public BigDecimal getAvailableCredit() {
			return availableCredit;
		}

		public LicenseCreditType getType() {
			return type;
		}
	}

	/**
	 * Represents how much credit from a specific licence gets applied to a new
	 * purchase.
	 */
	public static class CreditApplication {
		private final License license;
		private final LicenseCreditType type;
		private final BigDecimal availableCredit;
		private final BigDecimal appliedAmount;

		public CreditApplication(License license, LicenseCreditType type,
				BigDecimal availableCredit, BigDecimal appliedAmount) {
			this.license = license;
			this.type = type;
			this.availableCredit = availableCredit;
			this.appliedAmount = appliedAmount;
		}

		public License getLicense() {
			return license;
		}

		public LicenseCreditType getType() {
			return type;
		}

		public BigDecimal getAvailableCredit() {
			return availableCredit;
		}

		public BigDecimal getAppliedAmount() {
			return appliedAmount;
		}

		/**
		 * The remaining credit is what stays open on the source licence after this purchase.
		 */
		public BigDecimal getRemainingCredit() {
			return availableCredit.subtract(appliedAmount);
		}
	}

	/**
	 * Determines when a new licence period should start: immediately when the
	 * configuration changes or no current licence runs beyond today, otherwise
	 * at the current licence end date.
	 *
	 * @param currentLicense the current (active) licence (may be null)
	 * @param isConfigurationDifferent whether the new config differs from
	 * current
	 * @return the licence start date
	 */
	public LocalDate determineLicenseStartDate(License currentLicense,
			boolean isConfigurationDifferent) {
		if (isConfigurationDifferent) {
			return LocalDate.now();
		}
		// An end date of today is not after today, so the licence starts today.
		if (currentLicense != null
				&& currentLicense.getEndDate().isAfter(LocalDate.now())) {
			return currentLicense.getEndDate();
		}
		return LocalDate.now();
	}

	// ========== Purchase preparation & execution ==========

	/**
	 * A purchase request: the subscription line being targeted and the
	 * configuration of the licence to create. A request on a line that opens
	 * a new line ignores the given {@code currentLicense}.
	 */
	public static class LicensePurchaseRequest {
		private final Account account;
		private final SubscriptionFormula formula;
		private final Map<String, Integer> dimensionCounts;
		private final LicenseDuration duration;
		private final License currentLicense;
		private final LocalDate licenseStart;
		private final LicenseLine line;
		private final String name;
		private final String existingLineName;

		/**
		 * Targets the line of the current licence, or the ungrouped line when
		 * there is none.
		 */
		public LicensePurchaseRequest(Account account,
				SubscriptionFormula formula,
				Map<String, Integer> dimensionCounts, LicenseDuration duration,
				License currentLicense, LocalDate licenseStart) {
			// Without an explicit line, the name and existing line name stay null.
			this(account, formula, dimensionCounts, duration, currentLicense,
					licenseStart,
					currentLicense == null ? LicenseLine.withoutGroup()
							: LicenseLine.of(currentLicense),
					null, null);
		}

		/**
		 * @param account the account making the purchase
		 * @param formula the chosen formula
		 * @param dimensionCounts the chosen dimension counts (may be empty)
		 * @param duration the chosen duration
		 * @param currentLicense the active licence of the targeted line, or
		 * null
		 * @param licenseStart the licence start date
		 * @param line the targeted subscription line
		 * @param name an optional user-defined name for the created licence
		 * @param existingLineName an optional name for the existing
		 * subscription line
		 */
		public LicensePurchaseRequest(Account account,
				SubscriptionFormula formula,
				Map<String, Integer> dimensionCounts, LicenseDuration duration,
				License currentLicense, LocalDate licenseStart,
				LicenseLine line, String name, String existingLineName) {
			this.account = account;
			this.formula = formula;
			this.dimensionCounts = dimensionCounts;
			this.duration = duration;
			this.currentLicense = currentLicense;
			this.licenseStart = licenseStart;
			this.line = line;
			this.name = name;
			this.existingLineName = existingLineName;
		}

		public LicenseLine getLine() {
			return line;
		}

		public String getName() {
			return name;
		}

		public String getExistingLineName() {
			return existingLineName;
		}

		public Account getAccount() {
			return account;
		}

		public SubscriptionFormula getFormula() {
			return formula;
		}

		public Map<String, Integer> getDimensionCounts() {
			return dimensionCounts;
		}

		public LicenseDuration getDuration() {
			return duration;
		}

		public License getCurrentLicense() {
			return currentLicense;
		}

		public LocalDate getLicenseStart() {
			return licenseStart;
		}
	}

	/**
	 * The prepared purchase: the saved pending-payment licence, the money
	 * figures the payment step needs, and — once {@link #executePurchase}
	 * completed it — the outcome of the credit reconciliation on completion.
	 */
	public static class LicensePurchaseResult {
		private final License newLicense;
		private final BigDecimal amountToPay;
		private final BigDecimal creditApplied;
		private final BigDecimal totalCreditAvailable;
		private final License cancelledLicense;
		private final List<CreditApplication> creditApplications;
		private final List<License> cancelledFutureLicenses;

		public LicensePurchaseResult(License newLicense, BigDecimal amountToPay,
				BigDecimal creditApplied, BigDecimal totalCreditAvailable,
				License cancelledLicense,
				List<CreditApplication> creditApplications) {
			// Without a list of future licences, an empty one is used; null lists are also
			// replaced by empty ones.
			this(newLicense, amountToPay, creditApplied, totalCreditAvailable,
					cancelledLicense, new ArrayList<>(), creditApplications);
		}

		public LicensePurchaseResult(License newLicense, BigDecimal amountToPay,
				BigDecimal creditApplied, BigDecimal totalCreditAvailable,
				License cancelledLicense,
				List<License> cancelledFutureLicenses,
				List<CreditApplication> creditApplications) {
			this.newLicense = newLicense;
			this.amountToPay = amountToPay;
			this.creditApplied = creditApplied;
			this.totalCreditAvailable = totalCreditAvailable;
			this.cancelledLicense = cancelledLicense;
			this.cancelledFutureLicenses = cancelledFutureLicenses != null
					? cancelledFutureLicenses : new ArrayList<>();
			this.creditApplications = creditApplications != null
					? creditApplications : new ArrayList<>();
		}

		public License getNewLicense() {
			return newLicense;
		}

		public BigDecimal getAmountToPay() {
			return amountToPay;
		}

		public BigDecimal getCreditApplied() {
			return creditApplied;
		}

		public BigDecimal getTotalCreditAvailable() {
			return totalCreditAvailable;
		}

		public License getCancelledLicense() {
			return cancelledLicense;
		}

		/** Future licences cancelled on completion. */
		public List<License> getCancelledFutureLicenses() {
			return cancelledFutureLicenses;
		}

		public List<CreditApplication> getCreditApplications() {
			return creditApplications;
		}

		/**
		 * amountToPay must be non-null.
		 */
		public boolean requiresPayment() {
			return amountToPay.compareTo(BigDecimal.ZERO) > 0;
		}

		public boolean wasCreditApplied() {
			return creditApplied.compareTo(BigDecimal.ZERO) > 0;
		}
	}

	/**
	 * Turns a purchase request into a saved pending-payment licence: sizes the
	 * credits server-side, creates the pending licence and pre-applies the
	 * credit. The credits are reconciled against the licences current at
	 * completion, see {@link #completePurchase}.
	 */
	@Transactional
	public LicensePurchaseResult preparePurchase(
			LicensePurchaseRequest request) {
		// fail fast when the account may not buy licences
		requirePurchasesAllowed(request);

		LicenseLine line = request.getLine();
		// a purchase opening a new line takes no credit from a current licence
		License currentLicense = line.opensNewLine() ? null
				: request.getCurrentLicense();

		boolean isConfigurationDifferent = isConfigurationDifferent(
				currentLicense, request.getFormula(),
				request.getDimensionCounts());

		AvailableCreditsResult availableCredits = calculateAvailableCredits(
				request.getAccount(), line, currentLicense,
				isConfigurationDifferent, request.getLicenseStart());

		// The licence is created and saved before the credit is sized, because the credit cap is
		// its computed price.
		License newLicense = licenseService.createPendingPaymentLicense(
				request.getAccount(), request.getFormula(),
				request.getDimensionCounts(), request.getDuration(),
				request.getLicenseStart());
		newLicense.setUserGroup(line.group());
		// marks a licence that founds a fresh line on completion
		newLicense.setOpensNewLine(line.opensNewLine() ? Boolean.TRUE : null);
		// the user-defined licence name, else the current licence's name
		newLicense.setName(request.getName() != null ? request.getName()
				: (currentLicense != null ? currentLicense.getName() : null));
		newLicense.setExistingLineName(request.getExistingLineName());
		newLicense = licenseService.save(newLicense);

		BigDecimal creditToApply = calculateCreditToApply(
				availableCredits.getTotalAvailableCredit(),
				newLicense.getPrice());
		// These applications are only a preview. Preparation never cancels or reduces a source
		// licence; that happens in complete().
		List<CreditApplication> creditApplications = applyCreditsToLicenses(
				availableCredits.getLicenseCredits(), creditToApply);

		// deduct the applied credit from the amount to pay
		if (creditToApply.compareTo(BigDecimal.ZERO) > 0) {
			// The credit never exceeds the price, so the max only guards against a negative
			// result. For example, a price of 200 with credit 80 gives a pricePaid of 120 and a
			// usedCredit of 80.
			newLicense.setPricePaid(newLicense.getPrice().subtract(creditToApply)
					.max(BigDecimal.ZERO));
			newLicense.setUsedCredit(creditToApply);
			newLicense = licenseService.save(newLicense);
		}

		// With no credit applied, pricePaid is whatever the created licence holds, falling back to
		// the full price.
		BigDecimal amountToPay = newLicense.getPricePaid() != null
				? newLicense.getPricePaid() : newLicense.getPrice();

		// Nothing is cancelled yet, so the cancelled licence is null until completion.
		return new LicensePurchaseResult(newLicense, amountToPay, creditToApply,
				availableCredits.getTotalAvailableCredit(), null,
				creditApplications);
	}

	/**
	 * Rejects the purchase when the account's purchase policy does not allow
	 * it.
	 */
	private void requirePurchasesAllowed(LicensePurchaseRequest request) {
		// Both preparePurchase and executePurchase check this before anything is saved.
		if (!purchasePolicy.purchasesAllowed(request.getAccount())) {
			throw new IllegalStateException(
					"Licence purchases are not allowed for this account");
		}
	}

	/**
	 * Activates a paid pending-payment licence and reconciles the credits
	 * against the licences current at completion.
	 *
	 * <p>When the licence opens a new subscription line, the line is opened
	 * here. Otherwise, the current licence of the licence's own group is used.
	 *
	 * <p>A licence that is no longer pending payment is returned as-is.
	 */
	@Transactional
	public License completePurchase(License pending) {
		// re-read the licence within this transaction
		License pendingLicense = licenseService.getById(pending.getId()).orElseThrow(
				() -> new IllegalStateException("License not found: " + pending.getId()));

		// A second completion returns the licence without applying any credit again.
		if (pendingLicense.getStatus() != LicenseStatus.PENDING_PAYMENT) {
			return pendingLicense;
		}

		if (pendingLicense.isOpeningNewLine()) {
			// A new line has no current licence to reconcile. The line is opened only after the
			// licence has been activated.
			Completion completion = complete(pendingLicense, null);
			lineService.openNewLine(completion.license(),
					pendingLicense.getExistingLineName());
			return completion.license();
		}

		Long accountId = pendingLicense.getAccount().getId();
		// The current licence is looked up now, in the pending licence's own group or among
		// ungrouped licences. It may differ from the one the purchase was prepared against.
		License currentLicense = (pendingLicense.getUserGroup() == null
				? licenseRepository.findCurrentLicenseWithoutGroup(accountId)
				: licenseRepository.findCurrentLicenseInGroup(accountId,
						pendingLicense.getUserGroup().getId()))
								.orElse(null);

		return complete(pendingLicense, currentLicense).license();
	}

	/**
	 * Executes a purchase end-to-end: prepares it as a saved pending-payment
	 * licence, then completes it.
	 *
	 * @param request the purchase request
	 * @return the executed purchase result
	 */
	@Transactional
	public LicensePurchaseResult executePurchase(LicensePurchaseRequest request) {
		// fail fast when the account may not buy licences
		requirePurchasesAllowed(request);

		LicensePurchaseResult prepared = preparePurchase(request);
		License prepLicense = prepared.getNewLicense();
		// a purchase opening a new line has no current licence to reconcile
		boolean opensNewLine = prepLicense.isOpeningNewLine();
		// Unlike completePurchase, this uses the current licence from the request rather than
		// looking it up again.
		Completion completion = complete(prepLicense, opensNewLine ? null : request.getCurrentLicense());
		if (opensNewLine) {
			lineService.openNewLine(completion.license(),
					prepLicense.getExistingLineName());
		}
		// The money figures come from preparation, and the cancellations and applications come
		// from completion.
		return new LicensePurchaseResult(completion.license(),
				prepared.getAmountToPay(), prepared.getCreditApplied(),
				prepared.getTotalCreditAvailable(),
				completion.cancelledCurrentLicense(),
				completion.cancelledFutureLicenses(),
				completion.creditApplications());
	}

	/**
	 * The outcome of a completion: the activated licence, the cancelled
	 * current licence, the cancelled future licences and the applied credits.
	 */
	private record Completion(License license,
			License cancelledCurrentLicense,
			List<License> cancelledFutureLicenses,
			List<CreditApplication> creditApplications) {
	}

	/**
	 * Activates a pending-payment licence and applies the credit it used to
	 * the licences of the <em>same subscription line</em>: the current licence
	 * and future licences are cancelled with credit, open credit is reduced.
	 * When the configuration changes, the remaining future licences of the
	 * line are cancelled as well.
	 *
	 * @param currentLicense the active licence of the line, or null when the
	 * licence opens a new subscription line
	 */
	private Completion complete(License pending,
			License currentLicense) {
		LocalDate licenseStart = pending.getStartDate();

		// The change check is redone against the current licence at completion, which may differ
		// from the one seen at preparation. With a null current licence it is false, so no
		// pro-rata or future-licence credit is sought.
		boolean isConfigurationDifferent = isConfigurationDifferent(currentLicense, pending.getSubscriptionFormula(), pending.getDimensionCountsMap());

		// credits stay on the line: a purchase/change in one group can never
		// consume the credit of another group's subscription
		LicenseLine line = LicenseLine.of(pending);
		AvailableCreditsResult availableCredits = calculateAvailableCredits(
				pending.getAccount(), line, currentLicense,
				isConfigurationDifferent, licenseStart);

		// apply no more than the credit used at preparation
		BigDecimal soldCredit = pending.getUsedCredit() != null
				? pending.getUsedCredit() : BigDecimal.ZERO;
		List<CreditApplication> creditApplications = applyCreditsToLicenses(
				availableCredits.getLicenseCredits(),
				soldCredit.min(availableCredits.getTotalAvailableCredit()));

		List<License> cancelledFutureLicenses = new ArrayList<>();
		License cancelledCurrentLicense = null;
		for (CreditApplication application : creditApplications) {
			License sourceLicense = application.getLicense();
			if (application.getType() == LicenseCreditType.PRO_RATA) {
				// The current licence is cancelled only if it still runs past the new start. Its
				// application exists even when the pro-rata credit was zero, so it can be
				// cancelled with nothing applied.
				if (sourceLicense.getEndDate().isAfter(licenseStart)) {
					// end current licence on new licence start using pro rata
					// rules
					cancelledCurrentLicense = licenseService
							.cancelLicenseWithCredit(sourceLicense.getId(),
									application.getAvailableCredit(),
									application.getAppliedAmount());
				}
			} else if (application.getType() == LicenseCreditType.FUTURE_LICENSE) {
				// Every future-licence source gets an application, even one with zero applied, so
				// each future licence of the line that offered credit is cancelled here whether or
				// not any of its credit was used.
				License cancelledFuture = licenseService.cancelLicenseWithCredit(
						sourceLicense.getId(), application.getAvailableCredit(),
						application.getAppliedAmount());
				cancelledFutureLicenses.add(cancelledFuture);
			} else if (application.getType() == LicenseCreditType.OPEN_CREDIT) {
				// The remaining credit is written back even when nothing was applied, leaving the
				// amount unchanged.
				sourceLicense.setOpenCredit(application.getRemainingCredit());
				licenseService.save(sourceLicense);
			}
		}

		// cancel the remaining future licences of the line that no credit
		// was taken from
		if (isConfigurationDifferent) {
			List<License> allFutureLicenses = licenseRepository
					.findFutureActiveLicenses(pending.getAccount(),
							licenseStart);
			for (License futureLicense : allFutureLicenses) {
				// only licences of the same subscription line
				if (!line.contains(futureLicense)) {
					continue;
				}
				boolean alreadyCancelled = cancelledFutureLicenses.stream()
						.anyMatch(cancelled -> cancelled.getId()
								.equals(futureLicense.getId()));
				if (!alreadyCancelled) {
					cancelledFutureLicenses.add(
							licenseService.cancelLicenseWithCredit(
									futureLicense.getId(),
									futureLicense.getPrice(), BigDecimal.ZERO));
				}
			}
		}

		// The licence is activated only after every source licence has been cancelled or reduced.
		pending.setStatus(LicenseStatus.ACTIVE);
		License activated = licenseService.save(pending);

		return new Completion(activated, cancelledCurrentLicense,
				cancelledFutureLicenses, creditApplications);
	}
}
