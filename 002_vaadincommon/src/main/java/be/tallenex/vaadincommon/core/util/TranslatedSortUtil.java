/*
 * Sorts list-item ids by their translated labels, ignoring case, and returns them as a list or as
 * a comma-joined string built from that list.
 */
package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.i18n.Translations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class TranslatedSortUtil {

    private TranslatedSortUtil() {
    }

    public static String orderedIdsByTranslatedLabel(List<Long> itemIds, boolean descending) {
        return orderedIdListByTranslatedLabel(itemIds, descending).stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    public static List<Long> orderedIdListByTranslatedLabel(List<Long> itemIds, boolean descending) {
        // A missing translation counts as an empty label, so such ids come first when ascending
        // and last when descending.
        Comparator<Long> byLabel = Comparator.comparing(
                id -> Objects.requireNonNullElse(Translations.translateApplicationListItemById(id), ""),
                String.CASE_INSENSITIVE_ORDER
        );

        // Null ids are dropped, so the result can be shorter than the input; sorting an ordered
        // stream is stable, so ids with equal labels keep their input order.
        List<Long> sorted = itemIds.stream()
                .filter(Objects::nonNull)
                .sorted(byLabel)
                .collect(Collectors.toCollection(ArrayList::new));

        if (descending) {
            Collections.reverse(sorted);
        }
        return sorted;
    }
}
