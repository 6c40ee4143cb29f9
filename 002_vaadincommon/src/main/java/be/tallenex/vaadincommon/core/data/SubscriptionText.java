/*
 * Per-locale texts for a subscription item: its name, description and unit labels.
 */
package be.tallenex.vaadincommon.core.data;

public record SubscriptionText(
    String locale,
    String name,
    String description,
    String unit,
    String unitPlural
) {
}
