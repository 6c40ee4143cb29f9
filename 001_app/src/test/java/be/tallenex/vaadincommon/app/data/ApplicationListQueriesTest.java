/*
 * Checks against the database how ApplicationListService ranks new items and how
 * ApplicationListItemTranslationCache serves their labels. Item translations must be served by the
 * cache both before and after a reload, and a missing or blanked translation falls back to the
 * item's own label. The second test checks the lookup of a list by code: first in the given
 * account, then among the lists created under id -1. Each test adds a random eight-character
 * suffix to its names, so rows left by other tests or runs in the shared database do not collide.
 */
package be.tallenex.vaadincommon.app.data;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.services.ApplicationListItemTranslationCache;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemEditDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemTranslationDTO;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Application list items (new items appended by rank; item labels translated through the
 * translation cache): the item queries against MariaDB. A list is looked up in the account first,
 * then among the system account's lists.
 */
class ApplicationListQueriesTest extends AppTestBase {

    @Autowired AccountRepository accounts;
    @Autowired ApplicationListService lists;
    @Autowired ApplicationListItemTranslationCache cache;

    @Test
    void newItemsGoAfterTheHighestRankAndTheirTranslationsReachTheCache() {
        // The suffix keeps the account name and list code unique, because the database outlives a
        // single test.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        Account account = accounts.save(new Account("lists-" + suffix));
        ApplicationList list = lists.createList(account, "colours-" + suffix, "Colours", null);

        // save returns the stored item's id; the ids are used below to read each item's overview
        // and to query the cache by id.
        Long red = lists.save(item(list, "red", null, "nl", "Rood"));
        Long green = lists.save(item(list, "green", null, null, null));
        lists.save(item(list, "blue", 10, null, null));
        Long white = lists.save(item(list, "white", null, null, null));
        // Traces the ranking. Red, saved first into an empty list with no rank, gets 1 and green
        // gets 2. Blue is stored at the 10 it was given, and white, again with no rank, goes after
        // the highest: 10 + 1 = 11, not 3.
        assertThat(List.of(red, green, white).stream().map(id -> lists.getItemOverviewDTOById(id).getDisplayOrder()))
                .containsExactly(1, 2, 11);

        String code = list.getCode();
        assertThat(cache.getLabelByCode(code, "red", "nl")).isEqualTo("Rood");
        // There is no "fr" translation, so the lookup falls back to the item's own label, which
        // item() always sets to value + " label".
        assertThat(cache.getLabelByCode(code, "red", "fr")).isEqualTo("red label");
        // Green was saved with an empty translation list, so the lookup by id also gives its own
        // label.
        assertThat(cache.getLabelById(green, "nl")).isEqualTo("green label");
        cache.reloadCache();
        // The same "nl" label must still be served once the cache has been reloaded.
        assertThat(cache.getLabelByCode(code, "red", "nl")).isEqualTo("Rood");
        // A translation entry from the cache carries the item's own label as its default next to
        // the translated one.
        assertThat(cache.getTranslationById(red, "nl").getDefaultLabel()).isEqualTo("red label");

        // a blank label removes the translation; the item falls back to its own label
        ApplicationListItemEditDTO edit = lists.getItemEditDTOByUuid(lists.getItemById(red).orElseThrow().getUuid()).orElseThrow();
        // The whole translation list is replaced, so the only "nl" entry left has a label of a
        // single space.
        edit.setTranslations(List.of(translation("nl", " ")));
        lists.save(edit);
        // No reloadCache call comes before this check, so the save itself must bring the cache up
        // to date.
        assertThat(cache.getLabelByCode(code, "red", "nl")).isEqualTo("red label");
    }

    @Test
    void aListIsFoundInTheAccountFirstAndThenAmongTheSystemsLists() {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        Account account = accounts.save(new Account("lists-" + suffix));
        String code = "sizes-" + suffix;
        // createList is called with the id -1 instead of an Account; the lookups below fall back
        // to this list.
        ApplicationList system = lists.createList(-1L, code, "Sizes", null);
        // With no account given, only the fallback lists can match.
        assertThat(lists.findListByCodeWithFallback(code, null)).contains(system);
        assertThat(lists.findListByCodeWithFallback(code, account)).contains(system);

        ApplicationList own = lists.createList(account, code, "Sizes", null);
        // Both lists now share the code, and the account's own list wins over the one under -1.
        assertThat(lists.findListByCodeWithFallback(code, account)).contains(own);
    }

    /**
     * Builds an unsaved item DTO. A null rank leaves the position to the service, and a null
     * locale gives an empty translation list rather than one holding a null entry.
     */
    private static ApplicationListItemEditDTO item(ApplicationList list, String value, Integer rank, String locale, String label) {
        ApplicationListItemEditDTO dto = new ApplicationListItemEditDTO();
        dto.setListId(list.getId());
        dto.setValue(value);
        dto.setLabel(value + " label");
        dto.setDisplayOrder(rank);
        dto.setActive(true);
        dto.setTranslations(locale == null ? List.of() : List.of(translation(locale, label)));
        return dto;
    }

    private static ApplicationListItemTranslationDTO translation(String locale, String label) {
        ApplicationListItemTranslationDTO dto = new ApplicationListItemTranslationDTO();
        dto.setLocale(locale);
        dto.setLabel(label);
        return dto;
    }
}
