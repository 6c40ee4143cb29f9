package be.tallenex.vaadincommon.core.ui.components.scheduler;

import java.time.LocalDateTime;

/**
 * Represents an event in the scheduler component.
 * 
 * <p>Events are displayed on the timeline at specific time ranges and 
 * can be associated with resources.</p>
 * 
 * <p>Example implementation:</p>
 * <pre>{@code
 * public class MyEvent implements SchedulerEvent {
 *     @Override
 *     public String getId() {
 *         return "event-1";
 *     }
 *     
 *     @Override
 *     public String getTitle() {
 *         return "Team Meeting";
 *     }
 *     
 *     @Override
 *     public LocalDateTime getStartTime() {
 *         return LocalDateTime.of(2024, 1, 15, 10, 0);
 *     }
 *     
 *     @Override
 *     public LocalDateTime getEndTime() {
 *         return LocalDateTime.of(2024, 1, 15, 11, 0);
 *     }
 *     
 *     @Override
 *     public String getResourceId() {
 *         return "room-1";
 *     }
 * }
 * }</pre>
 */
public interface SchedulerEvent {
    
    /**
     * Gets the unique identifier of the event.
     * 
     * @return The event ID
     */
    String getId();
    
    /**
     * Gets the title of the event.
     * 
     * @return The event title
     */
    String getTitle();
    
    /**
     * Gets the start time of the event.
     * 
     * @return The start time
     */
    LocalDateTime getStartTime();
    
    /**
     * Gets the end time of the event.
     * 
     * @return The end time
     */
    LocalDateTime getEndTime();
    
    /**
     * Gets the ID of the resource this event belongs to.
     * 
     * @return The resource ID
     */
    String getResourceId();
    
    /**
     * Gets the description of the event.
     * 
     * @return The event description, or null if none
     */
    default String getDescription() {
        // Members with defaults are optional, so an implementation only needs id, title, start,
        // end and resource id. Callers must handle a null description.
        return null;
    }
    
    /**
     * Gets the color for this event.
     * 
     * @return The color, or null for default
     */
    default String getColor() {
        // Null means "use the default colour". Callers must not assume a value is present.
        return null;
    }
    
    /**
     * Determines whether this event can be dragged.
     * 
     * @return true if the event can be dragged, false otherwise
     */
    default boolean isDraggable() {
        // Dragging is enabled unless an implementation overrides this to return false.
        return true;
    }
    
    /**
     * Determines whether this event can be resized.
     * 
     * @return true if the event can be resized, false otherwise
     */
    default boolean isResizable() {
        // Resizing is enabled unless an implementation overrides this to return false.
        return true;
    }
}
