/*
 * Manages subscription formulas: it creates them through the factory, switches their active flag,
 * attaches or detaches features, and queries them by name, uuid, feature, configuration or a
 * free-text filter. The feature operations first look up the system list with code "features" and
 * then the item matching the given value. The read returns an empty list when either lookup finds
 * nothing, while the writes throw. findAllActive sorts in memory with DISPLAY_ORDER, and paged
 * configuration queries get the matching DISPLAY_ORDER_SORT when the caller gave no sort. Each
 * mutating method saves through the repository and returns the saved result.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaFactory;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SubscriptionFormulaService extends AbstractService<SubscriptionFormula, SubscriptionFormulaRepository> {

	/**
	 * The display order for the subscription formulas: the display order is the main criterion, the name the
	 * tie-breaker. {@link #DISPLAY_ORDER_SORT} is the matching database sort.
	 */
	public static final Comparator<SubscriptionFormula> DISPLAY_ORDER =
		Comparator.comparingInt(SubscriptionFormula::getDisplayOrder).thenComparing(formula ->
			formula.getName() == null ? "" : formula.getName()
		);

	/**
	 * The query form of {@link #DISPLAY_ORDER}.
	 */
	public static final Sort DISPLAY_ORDER_SORT =
		Sort.by("displayOrder").and(Sort.by("name"));

	private final SubscriptionFormulaFactory subscriptionFormulaFactory;
	private final ApplicationListService applicationListService;
	private final SubscriptionConfigurationService configurationService;

	public SubscriptionFormulaService(
		SubscriptionFormulaRepository repository,
		SubscriptionFormulaFactory subscriptionFormulaFactory,
		ApplicationListService applicationListService,
		SubscriptionConfigurationService configurationService) {
		super(repository);
		this.subscriptionFormulaFactory = subscriptionFormulaFactory;
		this.applicationListService = applicationListService;
		this.configurationService = configurationService;
	}

	@Transactional
	public SubscriptionFormula createSubscriptionFormula(String name, String description, BigDecimal price, Integer durationMonths) {
		// The saved instance is returned rather than the built one, so callers should keep using
		// the return value.
		var formula = subscriptionFormulaFactory.buildSubscriptionFormula(name, description, price, durationMonths);
		return repository.save(formula);
	}

	@Transactional(readOnly = true)
	public Optional<SubscriptionFormula> findByName(String name) {
		return repository.findByName(name);
	}

	/**
	 * Finds all active subscription formulas of the active subscription configuration, in display order.
	 */
	@Transactional(readOnly = true)
	public List<SubscriptionFormula> findAllActive() {
		// Without an active configuration the result falls back to every active formula, not to an
		// empty list.
		Optional<SubscriptionConfiguration> activeConfig = configurationService.getActiveConfiguration();
		List<SubscriptionFormula> formulas = activeConfig
			.map(repository::findByActiveTrueAndSubscriptionConfiguration)
			.orElseGet(repository::findByActiveTrue);
		// Example: formulas with order/name 2/"B", 1/"Z" and 2/"A" come out as 1/"Z", 2/"A",
		// 2/"B"; a null name sorts like an empty one.
		return formulas.stream().sorted(DISPLAY_ORDER).toList();
	}

	@Transactional(readOnly = true)
	public List<SubscriptionFormula> findByFeature(String featureValue) {
		// A missing list or an unknown value yields an empty list here, whereas addFeature and
		// removeFeature throw in the same cases.
		Optional<ApplicationList> featuresList = applicationListService.findSystemListByCode("features");
		if (featuresList.isEmpty()) {
			return List.of();
		}
		Optional<ApplicationListItem> feature = applicationListService.getItemByListAndValue(featuresList.get(), featureValue);
		if (feature.isEmpty()) {
			return List.of();
		}
		return repository.findByFeature(feature.get());
	}

	@Transactional
	public SubscriptionFormula addFeature(SubscriptionFormula formula, String featureValue) {
		Optional<ApplicationList> featuresList = applicationListService.findSystemListByCode("features");
		if (featuresList.isEmpty()) {
			// A missing list is reported as IllegalStateException and an unknown value as
			// IllegalArgumentException, and in both cases nothing is saved.
			throw new IllegalStateException("Features list not found");
		}
		Optional<ApplicationListItem> feature = applicationListService.getItemByListAndValue(featuresList.get(), featureValue);
		if (feature.isEmpty()) {
			throw new IllegalArgumentException("Feature with value '" + featureValue + "' not found");
		}
		// The passed entity itself is changed before saving, so the caller's object is modified
		// even if the save then fails.
		formula.addFeature(feature.get());
		return repository.save(formula);
	}

	@Transactional
	public SubscriptionFormula removeFeature(SubscriptionFormula formula, String featureValue) {
		Optional<ApplicationList> featuresList = applicationListService.findSystemListByCode("features");
		if (featuresList.isEmpty()) {
			throw new IllegalStateException("Features list not found");
		}
		Optional<ApplicationListItem> feature = applicationListService.getItemByListAndValue(featuresList.get(), featureValue);
		if (feature.isEmpty()) {
			throw new IllegalArgumentException("Feature with value '" + featureValue + "' not found");
		}
		formula.removeFeature(feature.get());
		return repository.save(formula);
	}

	@Transactional
	public SubscriptionFormula activate(SubscriptionFormula formula) {
		// Only the flag changes here.
		formula.setActive(true);
		return repository.save(formula);
	}

	@Transactional
	public SubscriptionFormula deactivate(SubscriptionFormula formula) {
		formula.setActive(false);
		return repository.save(formula);
	}

	@Transactional(readOnly = true)
	public Optional<SubscriptionFormula> findByUuid(String uuid) {
		return repository.findByUuid(uuid);
	}

	@Transactional(readOnly = true)
	public Page<SubscriptionFormula> findAll(String filter, Pageable pageable) {
		// A null, empty or whitespace-only filter lists everything. Otherwise the untrimmed filter
		// is matched against name or description, ignoring case.
		if (filter != null && !filter.trim().isEmpty()) {
			return repository.findByNameContainingIgnoreCaseOrDescriptionContainingIgnoreCase(
				filter, filter, pageable);
		}
		return repository.findAll(pageable);
	}

	@Transactional(readOnly = true)
	public Page<SubscriptionFormula> findBySubscriptionConfigurationId(Long subscriptionConfigurationId, String filter, Pageable pageable) {
		// An explicit caller sort wins, and unpaged requests pass through unchanged. Example: page
		// 2, size 20, unsorted becomes page 2, size 20, sorted by displayOrder then name.
		if (pageable.isPaged() && pageable.getSort().isUnsorted()) {
			pageable = PageRequest.of(
				pageable.getPageNumber(), pageable.getPageSize(), DISPLAY_ORDER_SORT);
		}
		if (filter != null && !filter.trim().isEmpty()) {
			// The same filter value is passed for both the name match and the description match.
			return repository.findBySubscriptionConfigurationIdAndNameContainingIgnoreCaseOrDescriptionContainingIgnoreCase(
				subscriptionConfigurationId, filter, filter, pageable);
		}
		return repository.findBySubscriptionConfigurationId(subscriptionConfigurationId, pageable);
	}
}
