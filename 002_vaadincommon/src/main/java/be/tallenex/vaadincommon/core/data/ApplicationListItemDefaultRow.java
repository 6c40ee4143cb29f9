package be.tallenex.vaadincommon.core.data;

/**
 * The default-language texts of one {@link ApplicationListItem}, read without loading the entity.
 *
 * @param id          item id
 * @param listCode    code of the item's list
 * @param value       item value (its code)
 * @param label       default label, may be null
 * @param description default description, may be null
 */
public record ApplicationListItemDefaultRow(
        Long id,
        String listCode,
        String value,
        String label,
        String description
) {
}
