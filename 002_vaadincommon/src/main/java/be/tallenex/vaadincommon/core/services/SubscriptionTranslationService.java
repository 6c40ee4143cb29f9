package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionText;
import be.tallenex.vaadincommon.core.data.SubscriptionTextTarget;
import be.tallenex.vaadincommon.core.data.SubscriptionTextTranslation;
import be.tallenex.vaadincommon.core.data.SubscriptionTextTranslationRepository;
import be.tallenex.vaadincommon.core.i18n.LocaleProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Resolves the translations of subscription content - formula names and descriptions as well as the duration and
 * dimension names and units. Callers ask for the text in the current language and fall back to the entity's default
 * texts when there is no translation, so an untranslated entry never renders empty. The translations are loaded whole
 * once and cached.
 */
@Service
public class SubscriptionTranslationService {

	/** The identity of one text: what it belongs to, which row, and in which language. */
	private record Key(SubscriptionTextTarget target, Long id, String locale) {
	}

	private final SubscriptionTextTranslationRepository repository;
	private final LocaleProvider localeProvider;

	/**
	 * Null means not loaded. It is volatile so that a reset by a writing thread is seen by readers
	 * on other threads.
	 */
	private volatile Map<Key, SubscriptionText> cache;

	/** Counts the resets, so that a load begun before a reset does not store its outdated map. */
	private volatile long version;

	public SubscriptionTranslationService(SubscriptionTextTranslationRepository repository, LocaleProvider localeProvider) {
		this.repository = repository;
		this.localeProvider = localeProvider;
	}

	// The texts of an entity resolved for one language, with the entity's default texts as the fallback.

	public String formulaName(SubscriptionFormula formula) {
		return formulaName(formula, currentLocale());
	}

	public String formulaName(SubscriptionFormula formula, String locale) {
		return text(SubscriptionTextTarget.FORMULA, formula.getId(), locale, SubscriptionText::name, formula.getName());
	}

	public String formulaDescription(SubscriptionFormula formula) {
		return formulaDescription(formula, currentLocale());
	}

	public String formulaDescription(SubscriptionFormula formula, String locale) {
		return text(SubscriptionTextTarget.FORMULA, formula.getId(), locale, SubscriptionText::description, formula.getDescription());
	}

	public String durationName(LicenseDuration duration) {
		return durationName(duration, currentLocale());
	}

	public String durationName(LicenseDuration duration, String locale) {
		return text(SubscriptionTextTarget.DURATION, duration.getId(), locale, SubscriptionText::name, duration.getName());
	}

	public String dimensionName(PricingDimension dimension) {
		return text(SubscriptionTextTarget.DIMENSION, dimension.getId(), currentLocale(), SubscriptionText::name, dimension.getName());
	}

	public String dimensionDescription(PricingDimension dimension) {
		return text(SubscriptionTextTarget.DIMENSION, dimension.getId(), currentLocale(), SubscriptionText::description, dimension.getDescription());
	}

	public String dimensionUnit(PricingDimension dimension) {
		return dimensionUnit(dimension, currentLocale());
	}

	public String dimensionUnit(PricingDimension dimension, String locale) {
		return text(SubscriptionTextTarget.DIMENSION, dimension.getId(), locale, SubscriptionText::unit, dimension.getUnit());
	}

	public String dimensionUnitPlural(PricingDimension dimension) {
		return dimensionUnitPlural(dimension, currentLocale());
	}

	public String dimensionUnitPlural(PricingDimension dimension, String locale) {
		return text(SubscriptionTextTarget.DIMENSION, dimension.getId(), locale, SubscriptionText::unitPlural, dimension.getUnitPlural());
	}

	/**
	 * The human-readable slab range, translated - "from-to" for a fixed range and "from+" for the open-ended last slab,
	 * in the language's plural ("50-100 media", "100+ exploitable files"). A lone amount of one takes the unit's
	 * singular; any other amount takes the plural.
	 */
	public String displayRange(PricingDimension dimension, Integer from, Integer to) {
		// from must not be null. For example, (50, null) gives "50+ " plus the plural, (1, 1)
		// gives "1 " plus the singular, (5, 5) gives "5 " plus the plural, and (50, 100) gives
		// "50-100 " plus the plural.
		var unit = dimensionUnitPlural(dimension);
		if (to == null) {
			return from + "+ " + unit;
		}
		if (from.equals(to)) {
			return from + " " + (from == 1 ? dimensionUnit(dimension) : unit);
		}
		return from + "-" + to + " " + unit;
	}

	// The raw translations.

	public Optional<SubscriptionText> find(SubscriptionTextTarget target, Long id, String locale) {
		// An unsaved entity (null id) or a null locale has no translation, so the caller's
		// fallback is used.
		if (id == null || locale == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(translations().get(new Key(target, id, locale)));
	}

	@Transactional(readOnly = true)
	public List<SubscriptionText> translationsOf(SubscriptionTextTarget target, Long id) {
		if (id == null) {
			return List.of();
		}
		return repository.findByTargetAndTargetId(target, id).stream()
			.map(SubscriptionTextTranslation::toText)
			.toList();
	}

	/**
	 * Replaces the translations of one entity with the given set. Texts without a name are left out, so their
	 * language falls back to the default texts.
	 */
	@Transactional
	public void saveTranslations(SubscriptionTextTarget target, Long id, List<SubscriptionText> texts) {
		repository.deleteByTargetAndTargetId(target, id);
		// Flush the delete before the new rows are saved.
		repository.flush();
		repository.saveAll(texts.stream()
			.filter(text -> !isBlank(text.name()))
			.map(text -> toEntity(target, id, text))
			.toList());
		// Cleared now and again after commit: a reader on another thread may reload the old rows
		// before this transaction commits. Without an active synchronization only this first reset
		// happens.
		resetCache();
		// Drop the cache again once the transaction has committed.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					resetCache();
				}
			});
		}
	}

	private static SubscriptionTextTranslation toEntity(SubscriptionTextTarget target, Long id, SubscriptionText text) {
		var translation = new SubscriptionTextTranslation();
		translation.setTarget(target);
		translation.setTargetId(id);
		translation.setLocale(text.locale());
		// The filter above guarantees a non-blank name, so trim cannot fail on null here.
		translation.setName(text.name().trim());
		translation.setDescription(trimToNull(text.description()));
		translation.setUnit(trimToNull(text.unit()));
		translation.setUnitPlural(trimToNull(text.unitPlural()));
		return translation;
	}

	private String text(SubscriptionTextTarget target, Long id, String locale, Function<SubscriptionText, String> field, String fallback) {
		// A translation whose field is null or blank also falls back, so a translated name with no
		// description still shows the default description.
		return find(target, id, locale)
			.map(field)
			.filter(value -> !isBlank(value))
			.orElse(fallback);
	}

	/**
	 * Loads all translations once and keeps them. A write drops the cached copy, so the next lookup rereads them.
	 */
	private Map<Key, SubscriptionText> translations() {
		// The field is read once into a local variable, so a reset by another thread between the
		// check and the return cannot make this return null. Two threads may both load; the last
		// map stored wins.
		var loaded = cache;
		if (loaded == null) {
			long seen = version;
			loaded = new HashMap<>();
			for (var row : repository.findAll()) {
				loaded.put(new Key(row.getTarget(), row.getTargetId(), row.getLocale()), row.toText());
			}
			synchronized (this) {
				if (version == seen) {
					cache = loaded;
				}
			}
		}
		return loaded;
	}

	private synchronized void resetCache() {
		version++;
		cache = null;
	}

	private String currentLocale() {
		// Only the language is used, so stored translations match on the language alone and not on
		// region variants.
		return localeProvider.getEffectiveLocale().getLanguage();
	}

	private static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	private static String trimToNull(String value) {
		return isBlank(value) ? null : value.trim();
	}
}
