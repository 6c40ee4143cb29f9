/*
 * Keeps an in-memory, per-locale copy of list item labels and descriptions so lookups avoid the
 * database. initializeCache loads the rows returned by both repositories' findCacheRows into fresh
 * maps and then swaps them into the volatile fields, while refreshItem, cacheNewItem,
 * cacheTranslation and forgetTranslation patch single entries in place. Each entry is indexed
 * twice, by item id and by a list-code:value key, and the write paths update both indexes
 * together. Lookups try the locale's map first, then the default entries, and on a default miss
 * load the item's row from the repository and cache it.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListItemDefaultRow;
import be.tallenex.vaadincommon.core.data.ApplicationListItemRepository;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslation;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslationRepository;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslationRow;
import be.tallenex.vaadincommon.core.i18n.LocaleProvider;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cache of the labels and descriptions of application list items, per locale.
 *
 * <p>It caches plain rows ({@link ApplicationListItemDefaultRow} /
 * {@link ApplicationListItemTranslationRow}) rather than entities. The
 * default-language text always comes from the items themselves; locale
 * lookups fall back to it, and a missing default label falls back to the
 * item value.</p>
 */
@Service
public class ApplicationListItemTranslationCache {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationListItemTranslationCache.class);

    private final ApplicationListItemTranslationRepository translationRepository;
    private final ApplicationListItemRepository itemRepository;
    private final LocaleProvider localeProvider;

    /**
     * The loaded translations per locale, indexed twice: by item id and by
     * list code and item value.
     */
    private volatile Map<String, Map<Long, CachedTranslation>> translationsByLocaleAndId = new ConcurrentHashMap<>();
    /**
     * Holds the same entry objects as translationsByLocaleAndId, keyed by codeKey strings; every
     * write path updates both so lookups by id and by code agree.
     */
    private volatile Map<String, Map<String, CachedTranslation>> translationsByLocaleAndCode = new ConcurrentHashMap<>();

    /** Default-language fallback, keyed by item id and by code. */
    private volatile Map<Long, CachedTranslation> defaultsById = new ConcurrentHashMap<>();
    /**
     * Default entries carry a null label and description, so their getters return the default
     * texts and hasTranslation reports false for them.
     */
    private volatile Map<String, CachedTranslation> defaultsByCode = new ConcurrentHashMap<>();

    /**
     * Immutable value placed in both indexes; a translation entry also carries the item's default
     * texts so its getters can fall back field by field.
     */
    public static class CachedTranslation {
        private final Long itemId;
        private final String listCode;
        private final String itemValue;
        private final String label;
        private final String description;
        // default texts are kept even when a translation exists
        private final String defaultLabel;
        private final String defaultDescription;

        public CachedTranslation(Long itemId, String listCode, String itemValue,
                                 String label, String description,
                                 String defaultLabel, String defaultDescription) {
            this.itemId = itemId;
            this.listCode = listCode;
            this.itemValue = itemValue;
            this.label = label;
            this.description = description;
            this.defaultLabel = defaultLabel;
            this.defaultDescription = defaultDescription;
        }

        public Long getItemId() {
            return itemId;
        }

        public String getListCode() {
            return listCode;
        }

        public String getItemValue() {
            return itemValue;
        }

        public String getLabel() {
            // A null translated label yields the default label, which defaultOf and translationOf
            // already set to the item value when the item has no label: value BE with no label
            // gives BE.
            return label != null ? label : defaultLabel;
        }

        public String getDescription() {
            // Falls back independently of the label, so one entry can show a translated label
            // together with the default description.
            return description != null ? description : defaultDescription;
        }

        public String getDefaultLabel() {
            return defaultLabel;
        }

        public String getDefaultDescription() {
            return defaultDescription;
        }

        /**
         * Only the label counts: a translation row with a description but a null label reports
         * false.
         */
        public boolean hasTranslation() {
            return label != null;
        }

        /**
         * Gives the key used by the code index, built the same way as the static lookup key so
         * stored and looked-up keys match.
         */
        private String codeKey() {
            return ApplicationListItemTranslationCache.codeKey(listCode, itemValue);
        }
    }

    public ApplicationListItemTranslationCache(ApplicationListItemTranslationRepository translationRepository,
                                               ApplicationListItemRepository itemRepository,
                                               LocaleProvider localeProvider) {
        this.translationRepository = translationRepository;
        this.itemRepository = itemRepository;
        this.localeProvider = localeProvider;
    }

    /**
     * Runs once after construction and again through reloadCache. Both index levels are built in
     * local maps and assigned to the fields only at the end, so concurrent readers never see a
     * half-filled map.
     */
    @PostConstruct
    @Transactional(readOnly = true)
    public void initializeCache() {
        logger.info("Initializing ApplicationListItem translation cache...");
        long startTime = System.currentTimeMillis();

        Map<Long, CachedTranslation> newDefaultsById = new ConcurrentHashMap<>();
        Map<String, CachedTranslation> newDefaultsByCode = new ConcurrentHashMap<>();
        for (ApplicationListItemDefaultRow item : itemRepository.findCacheRows()) {
            CachedTranslation cached = defaultOf(item);
            newDefaultsById.put(item.id(), cached);
            // A later row with the same list code and value replaces the earlier one here, while
            // both stay in the id index.
            newDefaultsByCode.put(cached.codeKey(), cached);
        }

        Map<String, Map<Long, CachedTranslation>> newByLocaleAndId = new ConcurrentHashMap<>();
        Map<String, Map<String, CachedTranslation>> newByLocaleAndCode = new ConcurrentHashMap<>();
        List<ApplicationListItemTranslationRow> translations = translationRepository.findCacheRows();
        for (ApplicationListItemTranslationRow translation : translations) {
            CachedTranslation cached = translationOf(translation);
            // Rows with the same locale and item id or code key overwrite earlier ones, so the
            // last row returned wins.
            newByLocaleAndId.computeIfAbsent(translation.locale(), k -> new ConcurrentHashMap<>())
                    .put(translation.itemId(), cached);
            newByLocaleAndCode.computeIfAbsent(translation.locale(), k -> new ConcurrentHashMap<>())
                    .put(cached.codeKey(), cached);
        }

        // The four fields are assigned one after another, so a reader running between these lines
        // may briefly see the new defaults together with the old translations.
        defaultsById = newDefaultsById;
        defaultsByCode = newDefaultsByCode;
        translationsByLocaleAndId = newByLocaleAndId;
        translationsByLocaleAndCode = newByLocaleAndCode;

        long duration = System.currentTimeMillis() - startTime;
        logger.info("Translation cache initialized with {} items and {} translations in {} locales in {}ms",
                newDefaultsById.size(), translations.size(), newByLocaleAndId.size(), duration);
    }

    /**
     * Uses only the language part of the effective locale, such as nl; translations stored under
     * any other locale string never match through this overload.
     */
    public CachedTranslation getTranslationById(Long itemId) {
        return getTranslationById(itemId, localeProvider.getEffectiveLocale().getLanguage());
    }

    /**
     * A null locale, an unknown locale or an item with no entry in that locale all fall through to
     * the default entry; null comes back only when the item is neither cached nor found by the
     * repository.
     */
    public CachedTranslation getTranslationById(Long itemId, String locale) {
        if (itemId == null) {
            return null;
        }
        if (locale != null) {
            Map<Long, CachedTranslation> localeCache = translationsByLocaleAndId.get(locale);
            if (localeCache != null) {
                CachedTranslation cached = localeCache.get(itemId);
                if (cached != null) {
                    return cached;
                }
            }
        }
        return getDefaultTranslationById(itemId);
    }

    /**
     * Same fallback chain as the id lookup, but keyed by list code and value; either of them null
     * returns null without touching the repository.
     */
    public CachedTranslation getTranslationByCode(String listCode, String itemValue, String locale) {
        if (listCode == null || itemValue == null) {
            return null;
        }
        if (locale != null) {
            Map<String, CachedTranslation> localeCache = translationsByLocaleAndCode.get(locale);
            if (localeCache != null) {
                CachedTranslation cached = localeCache.get(codeKey(listCode, itemValue));
                if (cached != null) {
                    return cached;
                }
            }
        }
        return getDefaultTranslationByCode(listCode, itemValue);
    }

    public CachedTranslation getTranslationByCode(String listCode, String itemValue) {
        return getTranslationByCode(listCode, itemValue, localeProvider.getEffectiveLocale().getLanguage());
    }

    /**
     * The label getter already falls back to the default label, so null here means only that the
     * item could not be found.
     */
    public String getLabelById(Long itemId, String locale) {
        CachedTranslation translation = getTranslationById(itemId, locale);
        return translation != null ? translation.getLabel() : null;
    }

    public String getLabelById(Long itemId) {
        return getLabelById(itemId, localeProvider.getEffectiveLocale().getLanguage());
    }

    public String getLabelByCode(String listCode, String itemValue, String locale) {
        CachedTranslation translation = getTranslationByCode(listCode, itemValue, locale);
        return translation != null ? translation.getLabel() : null;
    }

    public String getDescriptionById(Long itemId, String locale) {
        CachedTranslation translation = getTranslationById(itemId, locale);
        return translation != null ? translation.getDescription() : null;
    }

    public String getDescriptionByCode(String listCode, String itemValue, String locale) {
        CachedTranslation translation = getTranslationByCode(listCode, itemValue, locale);
        return translation != null ? translation.getDescription() : null;
    }

    /**
     * Does not merely remove anything: it reloads the item from the database at once through
     * refreshItem.
     */
    public void invalidateItem(Long itemId) {
        refreshItem(itemId);
    }

    /**
     * Removes the whole locale from both indexes without reloading it; until reloadCache or a
     * write path adds entries again, lookups in that locale return default entries, since a miss
     * loads only the default row.
     */
    public void invalidateLocale(String locale) {
        logger.debug("Invalidating cache for locale: {}", locale);
        translationsByLocaleAndId.remove(locale);
        translationsByLocaleAndCode.remove(locale);
    }

    /**
     * Reloads one item and its translations from the database; an item that
     * no longer exists is only dropped from the cache.
     */
    @Transactional
    public void refreshItem(Long itemId) {
        if (itemId == null) {
            return;
        }
        // Dropping first removes entries stored under the item's old code key, so if its list code
        // or value changed in the database, no stale code-index entry survives beside the new one.
        dropItem(itemId);

        Optional<ApplicationListItemDefaultRow> item = itemRepository.findCacheRowsById(itemId).stream().findFirst();
        if (item.isEmpty()) {
            logger.debug("Dropped item {} from the translation cache", itemId);
            return;
        }
        cacheDefault(item.get());
        for (ApplicationListItemTranslationRow translationRow
                : translationRepository.findCacheRowsByItemId(itemId)) {
            // Each row is placed under its own locale, recreating locale maps that an earlier
            // invalidateLocale removed.
            putTranslation(translationRow.locale(), translationOf(translationRow));
        }
        logger.debug("Refreshed translation cache for item {}", itemId);
    }

    /**
     * Caches the default texts of a saved item.
     */
    public void cacheNewItem(ApplicationListItem item) {
        // The id is the key in both default indexes, so an unsaved item is rejected before
        // anything is cached.
        Objects.requireNonNull(item.getId(), "the item must be saved");
        cacheDefault(rowOf(item));
    }

    /**
     * Writes a saved translation through to the cache, caching the item's
     * default texts first when they are not cached yet.
     */
    public void cacheTranslation(ApplicationListItemTranslation translation) {
        ApplicationListItem item = Objects.requireNonNull(translation.getApplicationListItem(),
                "the translation's item");
        Objects.requireNonNull(item.getId(), "the item must be saved");
        Objects.requireNonNull(translation.getLocale(), "the translation's locale");

        // Reuses the cached list code, value and default texts rather than reading them from the
        // item, so the new entry matches the default entry already in the indexes.
        CachedTranslation defaults = defaultsById.get(item.getId());
        if (defaults == null) {
            // item not cached yet: cache its defaults first
            defaults = cacheDefault(rowOf(item));
        }
        putTranslation(translation.getLocale(), new CachedTranslation(item.getId(), defaults.getListCode(),
                defaults.getItemValue(),
                translation.getLabel(), translation.getDescription(),
                defaults.getDefaultLabel(), defaults.getDefaultDescription()));
    }

    /**
     * Drops the cached translation of {@code itemId} for the given locale from
     * both indexes. The default-language entry stays.
     */
    public void forgetTranslation(Long itemId, String locale) {
        if (itemId == null || locale == null) {
            return;
        }
        Map<Long, CachedTranslation> idCache = translationsByLocaleAndId.get(locale);
        CachedTranslation removed = idCache != null ? idCache.remove(itemId) : null;
        Map<String, CachedTranslation> codeCache = translationsByLocaleAndCode.get(locale);
        if (removed != null && codeCache != null) {
            // The two-argument remove deletes only if the code key still maps to this exact entry,
            // so a different entry that now holds the same key is kept.
            codeCache.remove(removed.codeKey(), removed);
        }
    }

    public void reloadCache() {
        logger.info("Reloading translation cache...");
        // Rebuilds everything from the database; entries patched in since the last load are
        // replaced by whatever the repositories now return.
        initializeCache();
    }

    /**
     * Creates or edits the translation row, saves it and writes the entity returned by save
     * through to the cache; an unknown item id only logs a warning and changes nothing.
     */
    @Transactional
    public void updateTranslation(Long itemId, String locale, String label, String description) {
        Optional<ApplicationListItem> itemOpt = itemRepository.findById(itemId);
        if (itemOpt.isEmpty()) {
            logger.warn("Cannot update translation: item {} not found", itemId);
            return;
        }

        ApplicationListItem item = itemOpt.get();
        Optional<ApplicationListItemTranslation> existingOpt =
                translationRepository.findByApplicationListItemIdAndLocale(itemId, locale);
        ApplicationListItemTranslation translation;
        if (existingOpt.isPresent()) {
            translation = existingOpt.get();
            translation.setLabel(label);
            translation.setDescription(description);
        } else {
            translation = new ApplicationListItemTranslation(item, locale, label, description);
        }

        // write the saved translation through to the cache
        cacheTranslation(translationRepository.save(translation));
        logger.debug("Updated translation cache for item {} in locale {}", itemId, locale);
    }

    /**
     * Does nothing when no row exists for the item and locale; otherwise the cache entry is
     * forgotten right after delete is called, inside the same transaction.
     */
    @Transactional
    public void deleteTranslation(Long itemId, String locale) {
        translationRepository.findByApplicationListItemIdAndLocale(itemId, locale).ifPresent(translation -> {
            translationRepository.delete(translation);
            forgetTranslation(itemId, locale);
            logger.debug("Deleted translation for item {} in locale {}", itemId, locale);
        });
    }

    /**
     * On a miss the repository is queried and a found row is cached, so later calls hit; an
     * unknown id queries the repository again on every call because nothing is stored for it.
     */
    private CachedTranslation getDefaultTranslationById(Long itemId) {
        CachedTranslation cached = defaultsById.get(itemId);
        if (cached != null) {
            return cached;
        }
        // not cached: load the item's row and cache it
        return itemRepository.findCacheRowsById(itemId).stream().findFirst()
                .map(this::cacheDefault).orElse(null);
    }

    /**
     * Mirrors the id fallback: the first row matching list code and value is cached under both its
     * id and its code key.
     */
    private CachedTranslation getDefaultTranslationByCode(String listCode, String itemValue) {
        CachedTranslation cached = defaultsByCode.get(codeKey(listCode, itemValue));
        if (cached != null) {
            return cached;
        }
        return itemRepository.findCacheRowsByListCodeAndValue(listCode, itemValue).stream().findFirst()
                .map(this::cacheDefault).orElse(null);
    }

    /**
     * Overwrites any entry with the same id or code key; an older entry of this id stored under a
     * different code key is not removed here, which is why refreshItem calls dropItem first.
     */
    private CachedTranslation cacheDefault(ApplicationListItemDefaultRow item) {
        CachedTranslation cached = defaultOf(item);
        defaultsById.put(item.id(), cached);
        defaultsByCode.put(cached.codeKey(), cached);
        return cached;
    }

    /**
     * Creates the locale's map in each index on first use, then stores the same entry object in
     * both.
     */
    private void putTranslation(String locale, CachedTranslation cached) {
        translationsByLocaleAndId.computeIfAbsent(locale, k -> new ConcurrentHashMap<>())
                .put(cached.getItemId(), cached);
        translationsByLocaleAndCode.computeIfAbsent(locale, k -> new ConcurrentHashMap<>())
                .put(cached.codeKey(), cached);
    }

    /** Drops one item: its default entry and its translation in every locale. */
    private void dropItem(Long itemId) {
        // Removes the default entry first, then scans every locale in the id index; code-index
        // entries are found through the removed entry's own code key.
        CachedTranslation defaults = defaultsById.remove(itemId);
        if (defaults != null) {
            defaultsByCode.remove(defaults.codeKey(), defaults);
        }
        for (Map.Entry<String, Map<Long, CachedTranslation>> locale : translationsByLocaleAndId.entrySet()) {
            CachedTranslation removed = locale.getValue().remove(itemId);
            Map<String, CachedTranslation> codeCache = translationsByLocaleAndCode.get(locale.getKey());
            if (removed != null && codeCache != null) {
                codeCache.remove(removed.codeKey(), removed);
            }
        }
    }

    /**
     * Reads the list code through item.getList(), so the item's list must be set when this runs.
     */
    private static ApplicationListItemDefaultRow rowOf(ApplicationListItem item) {
        return new ApplicationListItemDefaultRow(item.getId(), item.getList().getCode(), item.getValue(),
                item.getLabel(), item.getDescription());
    }

    /**
     * Label and description stay null so the entry reports no translation; a missing item label
     * falls back to the item value, while a missing description stays null.
     */
    private static CachedTranslation defaultOf(ApplicationListItemDefaultRow item) {
        return new CachedTranslation(item.id(), item.listCode(), item.value(), null, null,
                item.label() != null ? item.label() : item.value(), item.description());
    }

    /**
     * Applies the same value fallback to the item label carried on the translation row, so default
     * texts match what defaultOf would produce for that item.
     */
    private static CachedTranslation translationOf(ApplicationListItemTranslationRow translation) {
        return new CachedTranslation(translation.itemId(), translation.listCode(), translation.value(),
                translation.label(), translation.description(),
                translation.itemLabel() != null ? translation.itemLabel() : translation.value(),
                translation.itemDescription());
    }

    /**
     * Joins the two parts with a colon: list COUNTRY and value BE give COUNTRY:BE.
     */
    private static String codeKey(String listCode, String itemValue) {
        return listCode + ":" + itemValue;
    }

    /**
     * locales is the live key set of the current map, not a copy; items counts default entries
     * only, and itemsPerLocale counts id-index entries per locale.
     */
    public Map<String, Object> getCacheStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("locales", translationsByLocaleAndId.keySet());
        stats.put("totalLocales", translationsByLocaleAndId.size());
        stats.put("items", defaultsById.size());

        Map<String, Integer> itemsPerLocale = new HashMap<>();
        for (Map.Entry<String, Map<Long, CachedTranslation>> entry : translationsByLocaleAndId.entrySet()) {
            itemsPerLocale.put(entry.getKey(), entry.getValue().size());
        }
        stats.put("itemsPerLocale", itemsPerLocale);
        return stats;
    }
}
