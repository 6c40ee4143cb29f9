package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.config.configoptions.ApplicationListItemResource;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListFactory;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListItemFactory;
import be.tallenex.vaadincommon.core.data.ApplicationListItemRepository;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslation;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslationRepository;
import be.tallenex.vaadincommon.core.data.ApplicationListRepository;
import be.tallenex.vaadincommon.core.dto.ApplicationListItemMapperConfig;
import be.tallenex.vaadincommon.core.dto.ApplicationListMapperConfig;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemEditDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemOverviewDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemTranslationDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.list.ApplicationListEditDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.list.ApplicationListOverviewDTO;

import io.micrometer.common.util.StringUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ApplicationListService extends AbstractService<ApplicationList, ApplicationListRepository> {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationListService.class);

    public static final String FEATURES_LIST_CODE = "features";

    private final ApplicationListItemRepository applicationListItemRepository;
    private final ApplicationListItemTranslationRepository translationRepository;
    private final AccountRepository accountRepository;

    private final FeatureConfig featureConfig;
    private final ApplicationListItemMapperConfig itemMapper;
    private final ApplicationListMapperConfig listMapper;
    private final ApplicationListFactory applicationListFactory;
    private final ApplicationListItemFactory applicationListItemFactory;
    private final ApplicationListItemTranslationCache translationCache;
    private final ApplicationListItemLockPolicy lockPolicy;

    public ApplicationListService(ApplicationListRepository applicationListRepository,
                                  ApplicationListItemRepository applicationListItemRepository,
                                  ApplicationListItemTranslationRepository translationRepository,
                                  AccountRepository accountRepository,
                                  FeatureConfig featureConfig,
                                  ApplicationListItemMapperConfig itemMapper,
                                  ApplicationListMapperConfig listMapper,
                                  ApplicationListFactory applicationListFactory,
                                  ApplicationListItemFactory applicationListItemFactory,
                                  ApplicationListItemTranslationCache translationCache) {
        // Without a lock policy every item counts as unlocked, so deletes, deactivations and code
        // changes are never refused.
        this(applicationListRepository, applicationListItemRepository, translationRepository, accountRepository,
                featureConfig, itemMapper, listMapper, applicationListFactory, applicationListItemFactory,
                translationCache, item -> false);
    }

    @Autowired
    public ApplicationListService(ApplicationListRepository applicationListRepository,
                                  ApplicationListItemRepository applicationListItemRepository,
                                  ApplicationListItemTranslationRepository translationRepository,
                                  AccountRepository accountRepository,
                                  FeatureConfig featureConfig,
                                  ApplicationListItemMapperConfig itemMapper,
                                  ApplicationListMapperConfig listMapper,
                                  ApplicationListFactory applicationListFactory,
                                  ApplicationListItemFactory applicationListItemFactory,
                                  ApplicationListItemTranslationCache translationCache,
                                  ApplicationListItemLockPolicy lockPolicy) {
        super(applicationListRepository);
        this.applicationListItemRepository = applicationListItemRepository;
        this.translationRepository = translationRepository;
        this.accountRepository = accountRepository;
        this.featureConfig = featureConfig;
        this.itemMapper = itemMapper;
        this.listMapper = listMapper;
        this.applicationListFactory = applicationListFactory;
        this.applicationListItemFactory = applicationListItemFactory;
        this.translationCache = translationCache;
        this.lockPolicy = lockPolicy;
    }

    /**
     * Whether the item is <em>locked</em> by the lock policy, so it may not be deleted or
     * de-activated and its code may not change (the item can still be renamed). Unsaved items are
     * never locked.
     *
     * @param item any list item (saved or unsaved)
     * @return true when the item is locked
     */
    public boolean isLocked(ApplicationListItem item) {
        // An unsaved item (null id) and a null item return false without consulting the policy.
        // The policy only ever sees persisted items from this method.
        return item != null && item.getId() != null && lockPolicy.isLocked(item);
    }

    /**
     * Why the given item is locked, for a lock indicator.
     *
     * @param item any list item (saved or unsaved)
     * @return the i18n message key of the lock reason
     */
    public String lockedReasonKey(ApplicationListItem item) {
        // Unlike isLocked, this delegates without the null and unsaved checks. Ask for a reason
        // only after isLocked returned true.
        return lockPolicy.lockedReasonKey(item);
    }

    /**
     * Refusal raised when an edit or removal targets a locked item.
     */
    private IllegalStateException lockedRefusal(ApplicationListItem item) {
        // The message is translated when the exception is built, so its text is already localized
        // for display to the user.
        return new IllegalStateException(Translations.translate(lockPolicy.lockedReasonKey(item)));
    }

    /**
     * Refuses an edit or removal on the given item when it is locked.
     *
     * @param item the item to be edited or removed
     * @throws IllegalStateException when the item is locked
     */
    private void refuseIfLocked(ApplicationListItem item) {
        // This asks the policy directly, without the unsaved-item shortcut of isLocked. A null
        // item is never refused.
        if (item != null && lockPolicy.isLocked(item)) {
            throw lockedRefusal(item);
        }
    }

    /**
     * Seeds the Features list of the system account (id -1) on startup. Only runs when the license is
     * enabled. An existing Features list without an account is moved to the system account instead.
     * Runs once the core migrations (FlywayConfiguration, order 0) have created the system account.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Order(50)
    public void init() {
        // Seeding runs only when licensing is on and the system account (id -1) has no Features
        // list yet, so restarts after the first seed do nothing. When no account with id -1
        // exists, nothing is created or moved.
        if (featureConfig.getLicense().isEnabled() && !repository.existsByCodeAndAccountId(FEATURES_LIST_CODE, -1L)) {
            accountRepository.findById(-1L).ifPresent(account -> {
                // A Features list with no account is moved to the system account rather than
                // duplicated.
                if (repository.existsByCodeAndAccountIsNull(FEATURES_LIST_CODE)) {
                    logger.info("Upgrading features list");
                    repository.findByCodeAndAccountIsNull(FEATURES_LIST_CODE).ifPresent(featuresList -> {
                        featuresList.setAccount(account);
                        repository.save(featuresList);
                    });
                } else {
                    logger.info("Creating features list");
                    createList(account, FEATURES_LIST_CODE, "Features", "Features that can be included in subscription formulas");
                }
            });
        }
    }

    /**
     * Creates and saves a new application list with the given account, code, name, and description. Delegates to the factory.
     *
     * @param account     The account this list belongs to
     * @param code        The unique code for the list
     * @param name        The name of the list
     * @param description The description of the list
     * @return The saved application list
     */
    @Transactional
    public ApplicationList createList(Account account, String code, String name, String description) {
        ApplicationList list = applicationListFactory.buildApplicationList(account, code, name, description);
        return repository.save(list);
    }

    /**
     * Creates and saves a new application list with the given account ID, code, name, and description. Looks up the Account entity by ID, then delegates to the factory.
     *
     * @param accountId   The ID of the account this list belongs to
     * @param code        The unique code for the list
     * @param name        The name of the list
     * @param description The description of the list
     * @return The saved application list
     */
    @Transactional
    public ApplicationList createList(Long accountId, String code, String name, String description) {
        ApplicationList list = applicationListFactory.buildApplicationList(
                accountRepository.findById(accountId).orElseThrow(),
                code, name, description);
        return repository.save(list);
    }
    /**
     * Finds a system-owned application list by its code. These are global lists owned by the system account (id -1).
     *
     * @param code The code of the list to find
     * @return The application list, or empty if not found
     */
    public Optional<ApplicationList> findSystemListByCode(String code) {
        return repository.findByCodeAndAccountId(code, -1L);
    }


    /**
     * Finds an application list by its code and account.
     *
     * @param code    The code of the list to find
     * @param account The account that owns the list
     * @return The application list, or empty if not found
     */
    public Optional<ApplicationList> findListByCodeAndAccount(String code, Account account) {
        return repository.findByCodeAndAccount(code, account);
    }

    /**
     * Finds an application list by code, preferring account-specific over system-owned.
     * If the account is null or has no list with the given code, falls back to system-owned (account id -1).
     *
     * @param code    The code of the list to find
     * @param account The account to prefer (may be null for system context)
     * @return The application list, or empty if not found
     */
    public Optional<ApplicationList> findListByCodeWithFallback(String code, Account account) {
        if (account != null) {
            Optional<ApplicationList> accountList = repository.findByCodeAndAccount(code, account);
            if (accountList.isPresent()) {
                return accountList;
            }
        }
        return findSystemListByCode(code);
    }

    /**
     * Gets a list by its UUID.
     */
    @Transactional(readOnly = true)
    public Optional<ApplicationList> getListByUuid(String uuid) {
        return repository.findByUuid(uuid);
    }

    /**
     * Gets an item from a list by its value/code.
     */
    @Transactional(readOnly = true)
    public Optional<ApplicationListItem> getItemByListAndValue(ApplicationList list, String value) {
        return applicationListItemRepository.findByListAndValue(list, value);
    }

    /**
     * Saves an application list item and refreshes its cached translations.
     *
     * @param applicationListItem The application list item to save
     */
    public void save(ApplicationListItem applicationListItem) {
        applicationListItemRepository.save(applicationListItem);
        translationCache.refreshItem(applicationListItem.getId());
    }

    /**
     * Hard-deletes an item by id. Refused with an {@link IllegalStateException} when the item is
     * locked.
     */
    @Transactional
    public void deleteItemById(Long applicationListItemId) {
        // The lock check runs on the loaded entity. An unknown id skips the check and goes
        // straight to deleteById.
        applicationListItemRepository.findById(applicationListItemId).ifPresent(this::refuseIfLocked);
        applicationListItemRepository.deleteById(applicationListItemId);
        // The flush writes the delete to the database before the cache refresh runs. Any
        // constraint failure therefore surfaces here, inside the transaction.
        applicationListItemRepository.flush();
        translationCache.refreshItem(applicationListItemId);
    }

    /**
     * Soft-deactivates an item by id. Refused with an {@link IllegalStateException} when the item is
     * locked.
     */
    @Transactional
    public void deactivateItemById(Long applicationListItemId) {
        // An unknown id does nothing and throws nothing. A locked item throws before setActive, so
        // it stays active.
        applicationListItemRepository.findById(applicationListItemId).ifPresent(item -> {
            refuseIfLocked(item);
            item.setActive(false);
            applicationListItemRepository.save(item);
            translationCache.refreshItem(applicationListItemId);
        });
    }

    /**
     * Gets a list item by its UUID.
     */
    public Optional<ApplicationListItem> getItemByUuid(String uuid) {
        return applicationListItemRepository.findByUuid(uuid);
    }

    /**
     * Gets a list item by its id.
     */
    public Optional<ApplicationListItem> getItemById(Long id) {
        return applicationListItemRepository.findById(id);
    }

    /**
     * Returns all application lists belonging to an account.
     */
    @Transactional(readOnly = true)
    public List<ApplicationList> getAllListsOfAccount(Long accountId) {
        return repository.findByAccountId(accountId);
    }

    /**
     * Returns the codes of all application lists that have a row for the given account.
     */
    public List<String> getListCodesOfAccount(Long accountId) {
        return repository.findCodesByAccountId(accountId);
    }


    /**
     * Returns all application lists.
     *
     * @return All application lists
     */
    public List<ApplicationList> findAllLists() {
        return repository.findAll();
    }

    /**
     * Saves a list. Handles persisting the list entity.
     *
     * @param list The list to save
     * @return The saved list
     */
    @Transactional
    public ApplicationList saveList(ApplicationList list) {
        return repository.save(list);
    }

    /**
     * Saves a list item. Handles persisting the item entity. Auto-increments displayOrder when the
     * item is new and no rank was assigned.
     *
     * @param item The item to save
     * @return The saved item
     */
    @Transactional
    public ApplicationListItem saveItem(ApplicationListItem item) {
        // A rank is assigned only to new items that belong to a list, because nextDisplayOrder
        // needs the list. An explicit rank, including on an existing item, is kept as given.
        if (item.getId() == null && item.getDisplayOrder() == null && item.getList() != null) {
            item.setDisplayOrder(applicationListItemRepository.nextDisplayOrder(item.getList()));
        }
        ApplicationListItem saved = applicationListItemRepository.save(item);
        // The cache is refreshed with the id of the saved instance, which for a new item exists
        // only after the save.
        translationCache.refreshItem(saved.getId());
        return saved;
    }

    /**
     * Deletes a list item. Refused with an {@link IllegalStateException} when the item is locked.
     * Also refreshes the item in the translation cache.
     *
     * @param item The item to delete
     */
    @Transactional
    public void deleteItem(ApplicationListItem item) {
        refuseIfLocked(item);
        applicationListItemRepository.delete(item);
        // The id is read after the delete. The cache entry for that id is refreshed so it no
        // longer serves the removed item.
        translationCache.refreshItem(item.getId());
    }

    /**
     * Adds or updates a translation for an application list item. When a translation is added the cache will be notified.
     *
     * @param applicationListItem  The application list item to translate
     * @param locale               The locale identifier (e.g., "en", "nl", "fr")
     * @param label                The localized display label
     * @param translatedDescription The localized description (optional)
     * @return The created or updated translation
     */
    @Transactional
    public ApplicationListItemTranslation addOrUpdateTranslation(ApplicationListItem applicationListItem, String locale, String label, String translatedDescription) {
        // There is at most one translation per item and locale: an existing row is updated in
        // place, and otherwise a new one is created.
        Optional<ApplicationListItemTranslation> existing = translationRepository.findByApplicationListItemAndLocale(applicationListItem, locale);

        ApplicationListItemTranslation translation;
        if (existing.isPresent()) {
            translation = existing.get();
            translation.setLabel(label);
            translation.setDescription(translatedDescription);
        } else {
            translation = new ApplicationListItemTranslation(applicationListItem, locale, label, translatedDescription);
        }

        ApplicationListItemTranslation saved = translationRepository.save(translation);
        translationCache.cacheTranslation(saved);
        return saved;
    }

    /**
     * Deletes a translation for an application list item
     */
    @Transactional
    public void removeTranslation(ApplicationListItem applicationListItem, String locale) {
        translationRepository.findByApplicationListItemAndLocale(applicationListItem, locale)
                .ifPresent(translationRepository::delete);

        // The cache entry is forgotten even when no translation row existed for that locale.
        translationCache.forgetTranslation(applicationListItem.getId(), locale);
    }

    /**
     * Gets all translations for an application list item
     */
    public List<ApplicationListItemTranslation> getTranslations(ApplicationListItem applicationListItem) {
        return translationRepository.findByApplicationListItem(applicationListItem);
    }

    /**
     * Gets the translation for a specific locale
     */
    public Optional<ApplicationListItemTranslation> getTranslation(ApplicationListItem applicationListItem, String locale) {
        return translationRepository.findByApplicationListItemAndLocale(applicationListItem, locale);
    }

    /**
     * Gets the localized display label for an item in the given locale
     */
    public String getLocalizedLabel(ApplicationListItem applicationListItem, Locale locale) {
        // Only the language part of the locale is used, so Locale("nl", "BE") and Locale("nl")
        // both look up "nl".
        if (locale == null) return applicationListItem.getDisplayLabel();
        return applicationListItem.getDisplayLabel(locale.getLanguage());
    }

    /**
     * Gets the localized description for an item in the given locale
     */
    public String getLocalizedDescription(ApplicationListItem applicationListItem, Locale locale) {
        if (locale == null) return applicationListItem.getDescription();
        return applicationListItem.getDescriptionForLocale(locale.getLanguage());
    }

    /**
     * Gets all active items of the system list with the given code, sorted by display order
     */
    public List<ApplicationListItem> getActiveItemsForList(String listCode, Locale locale) {
        // When no system list has the code, the result is an empty list, not an exception.
        return findSystemListByCode(listCode)
                .map(list -> list.getItems().stream()
                        .filter(ApplicationListItem::isActive)
                        .sorted(this::createItemsComparator)
                        .toList())
                .orElse(List.of());
    }

    /**
     * Orders by displayOrder ascending with missing ranks last. For example, ranks [3, null, 1]
     * sort to [1, 3, null].
     */
    private int createItemsComparator(ApplicationListItem a, ApplicationListItem b) {
        // null displayOrder sorts to the end; two nulls compare as equal, so the stable
        // sort keeps them in their original order.
        if (a.getDisplayOrder() == null && b.getDisplayOrder() == null) {
            return 0;
        }
        if (a.getDisplayOrder() == null) {
            return 1;
        }
        if (b.getDisplayOrder() == null) {
            return -1;
        }
        return a.getDisplayOrder().compareTo(b.getDisplayOrder());
    }

    /**
     * Checks if an item has a translation in the given locale
     */
    public boolean hasTranslation(ApplicationListItem applicationListItem, String locale) {
        return translationRepository.existsByApplicationListItemAndLocale(applicationListItem, locale);
    }

    /**
     * Gets all application list items for a given list ID, optionally filtered by label
     *
     * @param listId   The list ID
     * @param filter   Optional filter for item label (case-insensitive)
     * @param pageable Pageable for pagination and sorting
     * @return Page of ApplicationListItems matching the criteria
     */
    public Page<ApplicationListItem> getApplicationListItemsByListId(Long listId, String filter, PageRequest pageable) {
        if (StringUtils.isEmpty(filter)) {
            return applicationListItemRepository.findByListId(listId, pageable);
        } else {
            return applicationListItemRepository.findByListIdAndLabelLikeIgnoreCase(
                    listId,
                    "%" + filter + "%",
                    pageable
            );
        }
    }

    /**
     * Gets all application lists for a given account ID, optionally filtered by name
     *
     * @param accountId The account ID
     * @param filter    Optional filter for list name (case-insensitive)
     * @param pageable  Pageable for pagination and sorting
     * @return List of ApplicationLists matching the criteria
     */
    public List<ApplicationList> getApplicationListsByAccountId(Long accountId, String filter, PageRequest pageable) {
        if (StringUtils.isEmpty(filter)) {
            return repository.findByAccountId(accountId, pageable);
        }
        return repository.findByAccountIdAndNameLikeIgnoreCase(
                accountId,
                "%" + filter + "%",
                pageable
        );
    }

    /**
     * Gets an application list by account ID and code
     *
     * @param accountId The account ID
     * @param code      The list code
     * @return Optional list if found
     */
    public Optional<ApplicationList> getApplicationListByAccountId(Long accountId, String code) {
        return repository.findByAccountIdAndCode(accountId, code);
    }

    /**
     * Gets an application list item by account ID, list code, and item value
     *
     * @param accountId The account ID
     * @param listCode  The list code
     * @param itemValue The item value/code
     * @return The first matching item
     */
    public ApplicationListItem getApplicationListItemByAccountId(Long accountId, String listCode, String itemValue) {
        List<ApplicationListItem> items = applicationListItemRepository.findByList_AccountIdAndList_CodeAndValue(accountId, listCode, itemValue);
        // An empty result throws NoSuchElementException. When several items match, the first in
        // repository order is returned.
        return items.getFirst();
    }

    // ==================== RestAPI Group Methods ====================
    /**
     * Finds all application list items by a list of IDs.
     *
     * @param ids The list of application list item IDs
     * @return List of ApplicationListItemResource DTOs matching the IDs
     */
    public List<ApplicationListItemResource> findApplicationListItemsByIds(List<Long> ids) {
        // A null or empty id list returns an empty result without running the IN query.
        if (ids == null || ids.isEmpty()) return List.of();
        return resourcesOf(applicationListItemRepository.findResourceRowsByIdIn(ids));
    }

    /**
     * Projection rows ({@code [id, value, displayOrder, list id]}) mapped to resource DTOs,
     * sorted by rank with missing ranks last.
     */
    static List<ApplicationListItemResource> resourcesOf(List<Object[]> rows) {
        // Each row must hold Long, String, Integer and Long in this order. Any other type fails
        // with a ClassCastException while mapping.
        return rows.stream()
                .map(row -> {
                    ApplicationListItemResource resource = new ApplicationListItemResource();
                    resource.setId((Long) row[0]);
                    resource.setCode((String) row[1]);
                    resource.setItemRank((Integer) row[2]);
                    resource.setListId((Long) row[3]);
                    return resource;
                })
                .sorted(Comparator.comparing(ApplicationListItemResource::getItemRank,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    /**
     * Maps a list of application list items to resource DTOs.
     *
     * @param allItems The list of application list items
     * @return List of ApplicationListItemResource DTOs
     */
    private List<ApplicationListItemResource> mapToResourceList(List<ApplicationListItem> allItems) {
        return allItems.stream()
                .sorted(this::createItemsComparator)
                .map(this::mapToResource)
                .toList();
    }

    /**
     * Maps a single application list item to a resource DTO.
     *
     * @param item The application list item
     * @return ApplicationListItemResource DTO
     */
    private ApplicationListItemResource mapToResource(ApplicationListItem item) {
        ApplicationListItemResource resource = new ApplicationListItemResource();
        resource.setId(item.getId());
        resource.setCode(item.getValue());
        resource.setItemRank(item.getDisplayOrder());
        // The item must belong to a list, otherwise this throws a NullPointerException.
        resource.setListId(item.getList().getId());
        return resource;
    }

    /**
     * Finds application list items by account ID and list code filtered by active status.
     *
     * @param accountId The account ID
     * @param listCode  The list code
     * @param active    The active status the items must have
     * @return The matching items, sorted by display order
     */
    public List<ApplicationListItem> findApplicationListItemsByListCode(Long accountId, String listCode, boolean active) {
        List<ApplicationListItem> allItems = applicationListItemRepository
                .findByList_AccountIdAndList_CodeAndActive(accountId, listCode, active);

        return allItems.stream()
                .sorted(this::createItemsComparator)
                .toList();
    }

    /**
     * Finds an application list item by ID.
     *
     * @param id The item ID
     * @return Optional ApplicationListItem if found
     */
    public Optional<ApplicationListItem> findApplicationListItemById(Long id) {
        return applicationListItemRepository.findById(id);
    }

    /**
     * Creates a new application list item.
     *
     * @param listId       The list ID
     * @param value        The item value/code
     * @param displayLabel The display label
     * @param displayOrder The display order
     * @param active       Whether the item is active
     * @return The created item
     */
    @Transactional
    public ApplicationListItem createApplicationListItem(Long listId, String value, String displayLabel,
                                                          Integer displayOrder, boolean active) {
        ApplicationList list = repository.findById(listId)
                .orElseThrow(() -> new IllegalArgumentException("ApplicationList not found with id: " + listId));

        // Items created here start without a description. The rank is passed through unchanged and
        // may be null.
        ApplicationListItem applicationListItem = applicationListItemFactory.buildApplicationListItem(list, value, displayLabel, null, displayOrder);
        applicationListItem.setActive(active);

        ApplicationListItem saved = applicationListItemRepository.save(applicationListItem);
        // A newly created item is added to the cache, whereas updates elsewhere refresh an
        // existing entry.
        translationCache.cacheNewItem(saved);
        return saved;
    }

    /**
     * Gets the items of an application list, sorted by display order.
     *
     * @param listId The list ID
     * @return List of ApplicationListItem entities
     */
    @Transactional(readOnly = true)
    public List<ApplicationListItem> getApplicationListItems(Long listId) {
        ApplicationList list = repository.findById(listId)
                .orElseThrow(() -> new IllegalArgumentException("ApplicationList not found with id: " + listId));

        // Sorting happens in memory with the same nulls-last rule as the other item lists.
        return applicationListItemRepository.findByList(list).stream().sorted(this::createItemsComparator).toList();
    }

    // ==================== DTO Methods ====================

    /**
     * Saves or updates an application list from a DTO. Creates a new list if dto.isNew(), otherwise
     * updates the existing list by id.
     *
     * @param dto The list DTO to save
     */
    @Transactional
    public void save(ApplicationListEditDTO dto) {
        if (dto == null) {
            throw new IllegalArgumentException("ApplicationListEditDTO is required");
        }

        ApplicationList applicationList;
        if (dto.isNew()) {
            applicationList = applicationListFactory.buildApplicationList();
        } else {
            // An unknown id throws NoSuchElementException.
            applicationList = getById(dto.getId()).orElseThrow();
        }

        listMapper.updateEntityFromDTO(dto, applicationList);

        // The account is set after the mapper, so it always comes from the DTO's account id. An
        // unknown id throws NoSuchElementException.
        applicationList.setAccount(accountRepository.findById(dto.getAccountId()).orElseThrow());

        this.save(applicationList);
    }

    /**
     * Gets application list overview DTOs for a given account ID, optionally filtered by name.
     *
     * @param accountId The account ID
     * @param filter    Optional filter for list name (case-insensitive)
     * @param pageable  Pageable for pagination and sorting
     * @return List of ApplicationListOverviewDTO objects
     */
    @Transactional(readOnly = true)
    public List<ApplicationListOverviewDTO> getApplicationListOverviewDTOs(Long accountId, String filter, PageRequest pageable) {
        return getApplicationListsByAccountId(accountId, filter, pageable).stream()
                .map(applicationList -> {
                    ApplicationListOverviewDTO dto = new ApplicationListOverviewDTO();
                    listMapper.toOverviewDTO(applicationList, dto);
                    // Lists with a translation key localize their name (and description);
                    // other lists show the name they carry.
                    dto.setName(resolveListName(applicationList.getCode(), dto.getName()));
                    dto.setDescription(resolveListDescription(applicationList.getCode()));
                    return dto;
                })
                .sorted(Comparator.comparing(ApplicationListOverviewDTO::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The name to present for a list: the translation of {@code applicationList.<code>.name} when one
     * exists, otherwise the name the list already carries. Blank names fall back to the code so a
     * list without a name is still identifiable.
     */
    private String resolveListName(String code, String persistedName) {
        String key = "applicationList." + code + ".name";
        // For example, code "colors" uses the key "applicationList.colors.name". If that key has
        // no translation, the stored name is shown, or "colors" when the name is blank.
        String fallback = StringUtils.isBlank(persistedName) ? code : persistedName;
        return translationOrFallback(Translations.translate(key), key, fallback);
    }

    /**
     * The description of a list, translated from {@code applicationList.<code>.description};
     * empty when there is no translation.
     */
    private String resolveListDescription(String code) {
        String key = "applicationList." + code + ".description";
        // Lists without a description translation show an empty description. The stored
        // description is not used here.
        return translationOrFallback(Translations.translate(key), key, "");
    }

    /**
     * Resolves a translation lookup: a result that is null or equal to the key means
     * "no translation found" and the fallback applies.
     *
     * @param translated the raw lookup result
     * @param key the lookup key
     * @param fallback the value to use when no translation was found
     * @return the translation, or the fallback
     */
    static String translationOrFallback(String translated, String key, String fallback) {
        // A lookup that returns the key itself counts as missing. For example, translate("x.name")
        // returning "x.name" yields the fallback.
        return translated == null || translated.equals(key) ? fallback : translated;
    }

    /**
     * Creates or updates an application list item from a DTO. When the DTO is new, a new item will
     * be created. Otherwise an existing item will be updated.
     *
     * @param dto The item edit DTO
     * @return The ID of the saved item
     */
    @Transactional
    public Long save(ApplicationListItemEditDTO dto) {
        if (dto == null) {
            throw new IllegalArgumentException("ApplicationListItemEditDTO is required");
        }

        ApplicationListItem item;
        if (dto.isNew()) {
            item = new ApplicationListItem();
            ApplicationList list = repository.findById(dto.getListId()).orElseThrow();
            item.setList(list);
            // The code is normalized before the duplicate check, so the check and the stored value
            // use the same form. It is written back into the DTO because the mapper below copies
            // the value from the DTO, not from a local variable.
            dto.setValue(ApplicationListItemCodes.normalize(dto.getValue()));
            refuseIfCodeTaken(list, dto.getValue());
            // A new item without a rank is appended at the end of its list.
            if (dto.getDisplayOrder() == null) {
                // The rank is put on the DTO before updateEntityFromDTO runs, so the mapper copies
                // it onto the entity. Setting it on the item here would be overwritten by the
                // mapper.
                dto.setDisplayOrder(applicationListItemRepository.nextDisplayOrder(list));
            }
        } else {
            item = applicationListItemRepository.findById(dto.getId()).orElseThrow();
            // A locked item may be renamed, but its code may not change, and it may not be
            // de-activated (a delete is refused in deleteItemById & deactivateItemById).
            if (lockPolicy.isLocked(item)) {
                if (!Objects.equals(item.getValue(), dto.getValue())) {
                    throw lockedRefusal(item);
                }
                if (!dto.isActive()) {
                    throw lockedRefusal(item);
                }
            }
            if (!Objects.equals(item.getValue(), dto.getValue())) {
                dto.setValue(ApplicationListItemCodes.normalize(dto.getValue()));
                if (!Objects.equals(ApplicationListItemCodes.normalize(item.getValue()), dto.getValue())) {
                    refuseIfCodeTaken(item.getList(), dto.getValue());
                }
            }
        }

        // Mapping runs only after every refusal above has passed. Translations are synced on the
        // entity before the save, so they are written with the item, and the cache is refreshed
        // afterwards.
        itemMapper.updateEntityFromDTO(dto, item);
        syncTranslations(item, dto.getTranslations());

        item = applicationListItemRepository.save(item);
        translationCache.refreshItem(item.getId());
        return item.getId();
    }

    /**
     * Refuses an empty item code or one already taken within the same list.
     *
     * @throws IllegalStateException when the code is empty or already taken
     */
    private void refuseIfCodeTaken(ApplicationList list, String code) {
        // A null code passes both checks. Only an empty code is refused as missing.
        if (code != null && code.isEmpty()) {
            throw new IllegalStateException(
                    Translations.translate("application.list.item.value.required"));
        }
        // The lookup compares against normalized values, so two codes that normalize to the same
        // form count as duplicates.
        if (code != null && !applicationListItemRepository.findByListAndNormalizedValue(list, code).isEmpty()) {
            throw new IllegalStateException(
                    Translations.translate("application.list.item.duplicateCode",
                            resolveListName(list.getCode(), list.getName()), code));
        }
    }

    /**
     * Applies the DTO translations to the item: a blank label removes the translation, otherwise it
     * is updated or added.
     */
    private void syncTranslations(ApplicationListItem item, List<ApplicationListItemTranslationDTO> translations) {
        // A null list leaves all translations untouched. Locales missing from a non-null list are
        // kept as they are.
        if (translations == null) {
            return;
        }

        for (ApplicationListItemTranslationDTO translationDTO : translations) {
            // A blank label removes that locale's translation. Any description sent with it is
            // dropped as well.
            if (StringUtils.isBlank(translationDTO.getLabel())) {
                item.removeTranslation(translationDTO.getLocale());
                continue;
            }

            item.getTranslations().stream()
                    .filter(translation -> translation.getLocale().equals(translationDTO.getLocale()))
                    .findFirst()
                    .ifPresentOrElse(
                            translation -> {
                                translation.setLabel(translationDTO.getLabel());
                                translation.setDescription(translationDTO.getDescription());
                            },
                            () -> item.addTranslation(translationDTO.getLocale(), translationDTO.getLabel(), translationDTO.getDescription()));
        }
    }

    /**
     * Gets an item's edit DTO by its UUID.
     *
     * @param uuid The item's UUID
     * @return Optional containing the edit DTO if found
     */
    @Transactional(readOnly = true)
    public Optional<ApplicationListItemEditDTO> getItemEditDTOByUuid(String uuid) {
        return applicationListItemRepository.findByUuid(uuid).map(item -> {
            ApplicationListItemEditDTO dto = new ApplicationListItemEditDTO();
            itemMapper.toEditDTO(item, dto);
            return dto;
        });
    }

    /**
     * Gets an item's overview DTO by its id.
     *
     * @param id The item's id
     * @return The overview DTO
     */
    @Transactional(readOnly = true)
    public ApplicationListItemOverviewDTO getItemOverviewDTOById(Long id) {
        ApplicationListItem item = applicationListItemRepository.findById(id).orElseThrow();
        ApplicationListItemOverviewDTO dto = new ApplicationListItemOverviewDTO();
        itemMapper.toOverviewDTO(item, dto);
        return dto;
    }

    /**
     * Gets a list's edit DTO by its UUID.
     *
     * @param uuid The list's UUID
     * @return Optional containing the edit DTO if found
     */
    public Optional<ApplicationListEditDTO> getListDTOByUuid(String uuid) {
        return getListByUuid(uuid).map(list -> {
            ApplicationListEditDTO dto = new ApplicationListEditDTO();
            listMapper.toEditDTO(list, dto);
            dto.setName(resolveListName(list.getCode(), dto.getName()));
            dto.setDescription(resolveListDescription(list.getCode()));
            return dto;
        });
    }
}
