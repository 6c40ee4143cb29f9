package be.tallenex.vaadincommon.core.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * The order in which names are shown: alphabetical as people read it, so case is ignored and an
 * accented letter sorts with its base letter ("Émile" before "Zed").
 */
public final class NameOrder {

    private NameOrder() {
    }

    /**
     * Orders by the extracted name; names that differ only in case keep a fixed order. A null name
     * sorts as an empty name, so it comes first.
     */
    public static <T> Comparator<T> byName(Function<? super T, String> name) {
        Collator collator = Collator.getInstance(Locale.ROOT);
        collator.setStrength(Collator.SECONDARY);
        Function<T, String> nonNull = t -> Objects.requireNonNullElse(name.apply(t), "");
        return Comparator.comparing(nonNull, collator::compare)
                .thenComparing(nonNull);
    }
}
