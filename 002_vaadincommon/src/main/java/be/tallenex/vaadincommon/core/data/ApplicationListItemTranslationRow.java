package be.tallenex.vaadincommon.core.data;

/**
 * One {@link ApplicationListItemTranslation} together with its item's list code, value and
 * default texts, read without loading the entities.
 *
 * @param itemId          id of the translated item
 * @param listCode        code of the item's list
 * @param value           item value (its code)
 * @param locale          locale of the translation
 * @param label           translated label
 * @param description     translated description, may be null
 * @param itemLabel       the item's default label, may be null
 * @param itemDescription the item's default description, may be null
 */
public record ApplicationListItemTranslationRow(
        Long itemId,
        String listCode,
        String value,
        String locale,
        String label,
        String description,
        String itemLabel,
        String itemDescription
) {
}
