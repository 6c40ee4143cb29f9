package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.i18n.LocaleProvider;
import be.tallenex.vaadincommon.core.ui.components.fields.ApplicationListItemListBoxItem;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemEditDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemTranslationDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Data access for the application-list combo boxes (ui.components.fields) and the
 * APPLICATION_LIST_ITEM configuration controls: loads a list and its items, saves items and gives
 * their labels in a locale.
 */
@Service
public class ApplicationListComboBoxService {

    private final ApplicationListService applicationListService;
    private final ApplicationListItemTranslationCache translationCache;
    private final LocaleProvider localeProvider;

    public ApplicationListComboBoxService(ApplicationListService applicationListService,
                                          ApplicationListItemTranslationCache translationCache,
                                          LocaleProvider localeProvider) {
        this.applicationListService = applicationListService;
        this.translationCache = translationCache;
        this.localeProvider = localeProvider;
    }

    /**
     * The account's list with the given code.
     */
    public Optional<ApplicationList> loadApplicationList(String listCode, Long accountId) {
        return applicationListService.getApplicationListByAccountId(accountId, listCode);
    }

    /**
     * The active items of the account's list with the given code, as list box items. The returned
     * list may be modified (callers sort it in place).
     */
    public List<ApplicationListItemListBoxItem> loadListBoxItemsByListCode(Long accountId, String listCode) {
        return applicationListService.findApplicationListItemsByListCode(accountId, listCode, true).stream()
                .map(item -> new ApplicationListItemListBoxItem(item.getId(), item.getValue(), item.getLabel(), item.getDisplayOrder()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public Optional<ApplicationListItem> loadItemById(Long id) {
        return applicationListService.getItemById(id);
    }

    /**
     * Saves an item (a new item without a rank is appended at the end of its list).
     */
    public ApplicationListItem saveItem(ApplicationListItem item) {
        return applicationListService.saveItem(item);
    }

    /**
     * Creates an active item from typed text, the way the item editor saves a new item: the text
     * becomes the item's code (normalized; a code already in the list is refused) and label, and
     * its label in the given locale.
     *
     * @param value  the typed text
     * @param list   the list the item joins
     * @param locale the language the text was typed in, or {@code null}
     * @return the saved item
     * @throws IllegalStateException when the code is empty or already taken
     */
    @Transactional
    public ApplicationListItem createNewItem(String value, ApplicationList list, String locale) {
        ApplicationListItemEditDTO dto = new ApplicationListItemEditDTO();
        dto.setListId(list.getId());
        dto.setValue(value);
        dto.setLabel(value);
        dto.setActive(true);
        if (locale != null) {
            ApplicationListItemTranslationDTO translation = new ApplicationListItemTranslationDTO();
            translation.setLocale(locale);
            translation.setLabel(value);
            dto.setTranslations(List.of(translation));
        }
        return applicationListService.getItemById(applicationListService.save(dto)).orElseThrow();
    }

    /**
     * The language of the effective locale, as used for item translations; {@code null} when
     * there is no effective locale.
     */
    public String getCurrentLocale() {
        Locale locale = localeProvider.getEffectiveLocale();
        return locale != null ? locale.getLanguage() : null;
    }

    /**
     * The item's label in the given language, falling back to its default label.
     */
    public String getTranslatedLabel(Long itemId, String locale) {
        return translationCache.getLabelById(itemId, locale);
    }
}
