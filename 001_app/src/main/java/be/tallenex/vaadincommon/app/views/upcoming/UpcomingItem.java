/*
 * Wraps a payload with an item type and a date-time for the upcoming list. Subclasses supply
 * getName, and the natural ordering ranks items by their type's priority alone.
 */
package be.tallenex.vaadincommon.app.views.upcoming;

import java.time.LocalDateTime;

public abstract class UpcomingItem<T>
        implements Comparable<UpcomingItem>
{
    public UpcomingItem(T object, UpcomingItemType type, LocalDateTime dateTime) {
        this.object = object;
        this.type = type;
        this.dateTime = dateTime;
    }

    private T object;
    private UpcomingItemType type;
    private LocalDateTime dateTime;

    public T getObject() {
        return object;
    }


    public UpcomingItemType getType() {
        return type;
    }


    public LocalDateTime getDateTime() {
        return dateTime;
    }


    public abstract String getName();


    /**
     * Items with equal priority compare as equal, so a stable sort keeps their list order;
     * dateTime plays no part.
     */
    public int compareTo(UpcomingItem other) {
        return Integer.compare(getType().getPriority(), other.getType().getPriority());
    }
}
