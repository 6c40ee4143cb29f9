package be.tallenex.vaadincommon.core.ui.components.scheduler;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.shared.Registration;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic, reusable scheduler/timeline component.
 * 
 * <p>The scheduler provides a calendar-like view of resources and events,
 * supporting multiple view modes, drag and drop, and event editing.</p>
 * 
 * <h2>Features:</h2>
 * <ul>
 *   <li>Multiple view modes (day, week, month)</li>
 *   <li>Resources displayed as rows</li>
 *   <li>Events placed on the timeline</li>
 *   <li>Navigate through time</li>
 *   <li>Drag and drop to move events</li>
 *   <li>Drag edges to resize events</li>
 *   <li>Click on empty slots to create new events</li>
 * </ul>
 * 
 * <p>Example usage:</p>
 * <pre>{@code
 * // Create scheduler
 * SchedulerComponent<MyEvent> scheduler = new SchedulerComponent<>();
 * 
 * // Add resources
 * scheduler.setResources(List.of(
 *     new SchedulerResource("room1", "Conference Room A"),
 *     new SchedulerResource("room2", "Conference Room B")
 * ));
 * 
 * // Add events
 * scheduler.setEvents(myEvents);
 * 
 * // Handle event clicks
 * scheduler.addEventClickListener(event -> {
 *     MyEvent clickedEvent = event.getSchedulerEvent();
 *     // Show event details
 * });
 * 
 * // Handle time slot clicks for creating new events
 * scheduler.addTimeSlotClickListener(event -> {
 *     LocalDateTime dateTime = event.getDateTime();
 *     SchedulerResource resource = event.getResource();
 *     // Create new event at this time
 * });
 * }</pre>
 * 
 * @param <T> The type of event to display
 */
public class SchedulerComponent<T extends SchedulerEvent> extends Composite<VerticalLayout> {
    
    private final SchedulerHeader header;
    private final SchedulerTimeline<T> timeline;
    private final List<SchedulerResource> resources = new ArrayList<>();
    /**
     * These start with the same defaults as SchedulerHeader (WEEK, today) but are separate copies.
     * The header listeners and the setters below keep them in step.
     */
    private SchedulerViewMode viewMode = SchedulerViewMode.WEEK;
    private LocalDate currentDate = LocalDate.now();
    
    /**
     * Creates a new scheduler component.
     */
    public SchedulerComponent() {
        this.header = new SchedulerHeader();
        this.timeline = new SchedulerTimeline<>();
        
        // The constructor never calls refreshTimeline. The timeline first receives mode, date and
        // resources on the first setResources, setViewMode, setCurrentDate or header change.
        initializeComponent();
        setupEventListeners();
    }
    
    private void initializeComponent() {
        VerticalLayout layout = getContent();
        layout.setSizeFull();
        layout.setPadding(false);
        layout.setSpacing(false);
        layout.add(header, timeline);
        // The header keeps its natural height and the timeline takes all remaining space.
        layout.setFlexGrow(0, header);
        layout.setFlexGrow(1, timeline);
    }
    
    private void setupEventListeners() {
        // Header navigation
        header.addDateChangeListener(event -> {
            // The header has already updated its own label. Only this component's copy and the
            // timeline need updating.
            currentDate = event.getNewDate();
            refreshTimeline();
        });
        
        header.addViewModeChangeListener(event -> {
            viewMode = event.getNewViewMode();
            refreshTimeline();
        });
        
        // Timeline events
        timeline.addEventClickListener(event -> {
            // Timeline events are re-fired with this component as source. Callers register
            // listeners here, never on the internal timeline. fromClient is always false.
            fireEvent(new SchedulerEventClickEvent<>(this, false, event.getSchedulerEvent()));
        });
        
        timeline.addEventDropListener(event -> {
            fireEvent(new SchedulerEventDropEvent<>(
                    this, false, event.getSchedulerEvent(), 
                    event.getNewStartTime(), event.getNewResource()));
        });
        
        timeline.addTimeSlotClickListener(event -> {
            fireEvent(new SchedulerTimeSlotClickEvent<>(
                    this, false, event.getDateTime(), event.getResource()));
        });
        
        timeline.addEventResizeListener(event -> {
            fireEvent(new SchedulerEventResizeEvent<>(
                    this, false, event.getSchedulerEvent(),
                    event.getNewStartTime(), event.getNewEndTime()));
        });
    }
    
    /**
     * Sets the resources to display in the scheduler.
     * 
     * @param resources The resources
     */
    public void setResources(List<SchedulerResource> resources) {
        // The caller's list is copied, so later changes to it are not seen until setResources is
        // called again.
        this.resources.clear();
        this.resources.addAll(resources);
        refreshTimeline();
    }
    
    /**
     * Sets the events to display in the scheduler.
     * 
     * @param events The events
     */
    public void setEvents(List<T> events) {
        // Events go straight to the timeline, without the refreshTimeline pass that resources,
        // mode and date get.
        timeline.setEvents(events);
    }
    
    /**
     * Adds an event to the scheduler.
     * 
     * @param event The event to add
     */
    public void addEvent(T event) {
        timeline.addEvent(event);
    }
    
    /**
     * Removes an event from the scheduler.
     * 
     * @param event The event to remove
     */
    public void removeEvent(T event) {
        timeline.removeEvent(event);
    }
    
    /**
     * Updates an event in the scheduler.
     * 
     * @param event The event to update
     */
    public void updateEvent(T event) {
        timeline.updateEvent(event);
    }
    
    /**
     * Sets the view mode.
     * 
     * @param viewMode The view mode
     */
    public void setViewMode(SchedulerViewMode viewMode) {
        this.viewMode = viewMode;
        // When the mode differs, the header's combo box value-change listener fires a
        // ViewModeChangeEvent. The listener above handles it with its own refresh before the one
        // below runs.
        header.setViewMode(viewMode);
        refreshTimeline();
    }
    
    /**
     * Sets the current date to display.
     * 
     * @param date The date
     */
    public void setCurrentDate(LocalDate date) {
        this.currentDate = date;
        // header.setCurrentDate fires no event, so this refresh is the only one.
        header.setCurrentDate(date);
        refreshTimeline();
    }
    
    /**
     * Navigates to today's date.
     */
    public void goToToday() {
        // This goes through setCurrentDate so the header label and the timeline both follow.
        setCurrentDate(LocalDate.now());
    }
    
    /**
     * Enables or disables drag and drop.
     * 
     * @param enabled Whether drag and drop is enabled
     */
    public void setDragAndDropEnabled(boolean enabled) {
        timeline.setDragAndDropEnabled(enabled);
    }
    
    /**
     * Sets whether to show the time grid.
     * 
     * @param show Whether to show the time grid
     */
    public void setShowTimeGrid(boolean show) {
        timeline.setShowTimeGrid(show);
    }
    
    /**
     * Sets the duration of time slots in minutes.
     * 
     * @param minutes The duration in minutes
     */
    public void setTimeSlotDuration(int minutes) {
        timeline.setTimeSlotDuration(minutes);
    }
    
    /**
     * Refreshes the timeline with current settings.
     */
    private void refreshTimeline() {
        // Mode, date and resources are all pushed before refresh(), so refresh sees a consistent
        // set.
        timeline.setViewMode(viewMode);
        timeline.setCurrentDate(currentDate);
        timeline.setResources(resources);
        timeline.refresh();
    }
    
    // Event listener registration methods
    
    /**
     * Adds a listener for event click events.
     * 
     * @param listener The listener
     * @return A registration for removing the listener
     */
    public Registration addEventClickListener(ComponentEventListener<SchedulerEventClickEvent<T>> listener) {
        // A raw class literal is passed because generic class literals do not exist. The T in the
        // listener type is not checked at runtime.
        return addListener(SchedulerEventClickEvent.class, (ComponentEventListener) listener);
    }
    
    /**
     * Adds a listener for event drop events.
     * 
     * @param listener The listener
     * @return A registration for removing the listener
     */
    public Registration addEventDropListener(ComponentEventListener<SchedulerEventDropEvent<T>> listener) {
        return addListener(SchedulerEventDropEvent.class, (ComponentEventListener) listener);
    }
    
    /**
     * Adds a listener for time slot click events.
     * 
     * @param listener The listener
     * @return A registration for removing the listener
     */
    public Registration addTimeSlotClickListener(ComponentEventListener<SchedulerTimeSlotClickEvent<T>> listener) {
        return addListener(SchedulerTimeSlotClickEvent.class, (ComponentEventListener) listener);
    }
    
    /**
     * Adds a listener for event resize events.
     * 
     * @param listener The listener
     * @return A registration for removing the listener
     */
    public Registration addEventResizeListener(ComponentEventListener<SchedulerEventResizeEvent<T>> listener) {
        return addListener(SchedulerEventResizeEvent.class, (ComponentEventListener) listener);
    }
    
    // Event classes
    
    public static class SchedulerEventClickEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerComponent<T>> {
        private final T schedulerEvent;
        
        public SchedulerEventClickEvent(SchedulerComponent<T> source, boolean fromClient, T schedulerEvent) {
            super(source, fromClient);
            this.schedulerEvent = schedulerEvent;
        }
        
        public T getSchedulerEvent() {
            return schedulerEvent;
        }
    }
    
    /**
     * Carries only the proposed new start and resource. Nothing in this class changes the dragged
     * event, so a listener decides whether to apply the move.
     */
    public static class SchedulerEventDropEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerComponent<T>> {
        private final T schedulerEvent;
        private final LocalDateTime newStartTime;
        private final SchedulerResource newResource;
        
        public SchedulerEventDropEvent(SchedulerComponent<T> source, boolean fromClient, 
                                     T schedulerEvent, LocalDateTime newStartTime, SchedulerResource newResource) {
            super(source, fromClient);
            this.schedulerEvent = schedulerEvent;
            this.newStartTime = newStartTime;
            this.newResource = newResource;
        }
        
        public T getSchedulerEvent() {
            return schedulerEvent;
        }
        
        public LocalDateTime getNewStartTime() {
            return newStartTime;
        }
        
        public SchedulerResource getNewResource() {
            return newResource;
        }
    }
    
    /**
     * The resource is the row of the clicked slot, and dateTime is the clicked point in time.
     */
    public static class SchedulerTimeSlotClickEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerComponent<T>> {
        private final LocalDateTime dateTime;
        private final SchedulerResource resource;
        
        public SchedulerTimeSlotClickEvent(SchedulerComponent<T> source, boolean fromClient, 
                                         LocalDateTime dateTime, SchedulerResource resource) {
            super(source, fromClient);
            this.dateTime = dateTime;
            this.resource = resource;
        }
        
        public LocalDateTime getDateTime() {
            return dateTime;
        }
        
        public SchedulerResource getResource() {
            return resource;
        }
    }
    
    /**
     * Carries both new bounds, so a listener gets the full resized range without recomputing it.
     */
    public static class SchedulerEventResizeEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerComponent<T>> {
        private final T schedulerEvent;
        private final LocalDateTime newStartTime;
        private final LocalDateTime newEndTime;
        
        public SchedulerEventResizeEvent(SchedulerComponent<T> source, boolean fromClient, 
                                       T schedulerEvent, LocalDateTime newStartTime, LocalDateTime newEndTime) {
            super(source, fromClient);
            this.schedulerEvent = schedulerEvent;
            this.newStartTime = newStartTime;
            this.newEndTime = newEndTime;
        }
        
        public T getSchedulerEvent() {
            return schedulerEvent;
        }
        
        public LocalDateTime getNewStartTime() {
            return newStartTime;
        }
        
        public LocalDateTime getNewEndTime() {
            return newEndTime;
        }
    }
}
