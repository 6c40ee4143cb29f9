/*
 * Renders a scheduling timeline as a CSS grid with one row per resource and one column per visible
 * day. Events are placed as single-day cells or as spanning blocks, and clicks, drops and resizes
 * are reported to listeners as component events. Event and resource setters copy or store state,
 * and refresh() rebuilds the whole grid from it. Drag, drop and resize are wired through client
 * functions on window.schedulerDragDrop from the loaded module, which call back into the
 * @ClientCallable handlers. Those handlers only fire events and never change the stored list, so
 * listeners must apply changes themselves, for example through updateEvent.
 */
package be.tallenex.vaadincommon.core.ui.components.scheduler;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.shared.Registration;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A timeline view for showing events across resources and time.
 * 
 * @param <T> the type of scheduler events to display
 */
@JsModule("./scheduler-drag-drop.ts")
public class SchedulerTimeline<T extends SchedulerEvent> extends Div {

    /**
     * Outer vertical layout, created once, that holds the grid container; only the grid's children
     * are replaced on refresh.
     */
    private final VerticalLayout contentLayout;
    /**
     * Receives the header row and one row per resource; it is emptied at the start of every
     * refresh.
     */
    private final Div timelineGrid;

    /**
     * The source of truth for rendering and for the id lookups in the client handlers; setEvents
     * stores a copy, so later changes to the caller's list are not seen.
     */
    private List<T> events = new ArrayList<>();
    private List<SchedulerResource> resources = new ArrayList<>();
    /**
     * Together with currentDate, selects the visible date range through getStartDate and
     * getEndDate and sets the header text format.
     */
    private SchedulerViewMode viewMode = SchedulerViewMode.WEEK;
    private LocalDate currentDate = LocalDate.now();
    /**
     * Client drag and resize handlers are set up only while building cells, so changing this affects
     * only cells created by later refreshes. Drops and resizes from the client check the current value.
     */
    private boolean dragAndDropEnabled = true;
    private boolean showTimeGrid = true;
    private int timeSlotDuration = 60; // minutes

    /**
     * Maps event ids to the cells built by the latest refresh; it is cleared before each rebuild,
     * and a later cell with the same id replaces an earlier one.
     */
    private final Map<String, SchedulerEventCell<T>> eventCells = new HashMap<>();

    /**
     * The outer div scrolls (overflow auto), which lets the sticky header row stay at the top
     * while rows scroll beneath it.
     */
    public SchedulerTimeline() {
        setSizeFull();
        addClassName("scheduler-timeline");
        getStyle()
                .set("overflow", "auto")
                .set("position", "relative")
                .set("background", "var(--vaadin-background-color)");

        this.contentLayout = new VerticalLayout();
        this.contentLayout.setSizeFull();
        this.contentLayout.setPadding(false);
        this.contentLayout.setSpacing(false);

        this.timelineGrid = new Div();
        this.timelineGrid.addClassName("timeline-grid");

        contentLayout.add(this.timelineGrid);
        add(contentLayout);
    }

    /**
     * Stores a copy of the list and redraws at once, unlike setResources and the view setters,
     * which wait for an explicit refresh().
     */
    public void setEvents(List<T> events) {
        this.events = new ArrayList<>(events);
        refresh();
    }

    public void addEvent(T event) {
        this.events.add(event);
        refresh();
    }

    /**
     * Removes the first element equal to the given event, then redraws; if nothing matches, the
     * list is unchanged but the grid is still rebuilt.
     */
    public void removeEvent(T event) {
        this.events.remove(event);
        this.eventCells.remove(event.getId());
        refresh();
    }

    /**
     * Replaces the first stored event whose id matches and redraws; an event with an unknown id is
     * not added, yet a refresh still runs.
     */
    public void updateEvent(T event) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getId().equals(event.getId())) {
                events.set(i, event);
                break;
            }
        }
        refresh();
    }

    /**
     * Does not redraw; call refresh() afterwards, and note that with an empty list refresh renders
     * nothing at all.
     */
    public void setResources(List<SchedulerResource> resources) {
        this.resources = new ArrayList<>(resources);
    }

    /**
     * Does not redraw; the new mode changes the range, the column count and the header text only
     * on the next refresh().
     */
    public void setViewMode(SchedulerViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public void setCurrentDate(LocalDate date) {
        this.currentDate = date;
    }

    public void setDragAndDropEnabled(boolean enabled) {
        this.dragAndDropEnabled = enabled;
    }

    public void setShowTimeGrid(boolean show) {
        this.showTimeGrid = show;
    }

    public void setTimeSlotDuration(int minutes) {
        this.timeSlotDuration = minutes;
    }

    /**
     * Rebuilds everything from the current state on each call. With no resources it returns after
     * clearing, so not even the header row is shown.
     */
    public void refresh() {
        timelineGrid.removeAll();
        eventCells.clear();

        if (resources.isEmpty()) {
            return;
        }

        // Create timeline structure based on view mode
        buildTimelineStructure();
    }

    /**
     * Computes the range once so the header and every resource row cover the same dates in the
     * same order.
     */
    private void buildTimelineStructure() {
        LocalDate startDate = getStartDate();
        LocalDate endDate = getEndDate();

        // Create header row with dates/times
        Div headerRow = createHeaderRow(startDate, endDate);
        timelineGrid.add(headerRow);

        // Create resource rows
        for (SchedulerResource resource : resources) {
            Div resourceRow = createResourceRow(resource, startDate, endDate);
            timelineGrid.add(resourceRow);
        }
    }

    /**
     * Builds the sticky header: a fixed 150px label column followed by viewMode.getDays() equal
     * columns, with one header cell per date from start to end inclusive.
     */
    private Div createHeaderRow(LocalDate startDate, LocalDate endDate) {
        Div headerRow = new Div();
        headerRow.addClassName("timeline-header-row");
        headerRow.getStyle()
                .set("display", "grid")
                .set("grid-template-columns", "150px repeat(" + viewMode.getDays() + ", 1fr)")
                .set("border-bottom", "2px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)")
                .set("background", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)")
                .set("position", "sticky")
                .set("top", "0")
                .set("z-index", "10");

        // Resource column header
        Div resourceHeader = new Div();
        resourceHeader.setText("Resource");
        resourceHeader.getStyle()
                .set("padding", "0.5rem")
                .set("font-weight", "bold")
                .set("border-right", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)");
        headerRow.add(resourceHeader);

        // Date headers
        LocalDate date = startDate;
        // The loop is inclusive of endDate; a week range gives seven date headers.
        while (!date.isAfter(endDate)) {
            Div dateHeader = new Div();
            dateHeader.setText(formatDateHeader(date));
            dateHeader.getStyle()
                    .set("padding", "0.5rem")
                    .set("text-align", "center")
                    .set("border-right", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)");
            
            // Highlight today
            if (date.equals(LocalDate.now())) {
                // Today is judged by LocalDate.now() at build time, so the highlight moves only
                // when the grid is rebuilt.
                dateHeader.getStyle()
                        .set("background", "color-mix(in srgb, var(--aura-accent-color, var(--lumo-primary-color)) 10%, transparent)");
            }
            
            headerRow.add(dateHeader);
            date = date.plusDays(1);
        }

        return headerRow;
    }

    /**
     * Uses the same column template as the header so day cells line up with date headers. position
     * relative makes the row the containing block for the absolutely placed multi-day blocks.
     */
    private Div createResourceRow(SchedulerResource resource, LocalDate startDate, LocalDate endDate) {
        Div resourceRow = new Div();
        resourceRow.addClassName("timeline-resource-row");
        resourceRow.getStyle()
                .set("display", "grid")
                .set("grid-template-columns", "150px repeat(" + viewMode.getDays() + ", 1fr)")
                .set("min-height", "80px")
                .set("border-bottom", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)")
                .set("position", "relative");

        // Resource name cell
        Div resourceCell = new Div();
        resourceCell.setText(resource.getName());
        resourceCell.getStyle()
                .set("padding", "0.5rem")
                .set("border-right", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)")
                .set("background", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)")
                .set("font-weight", "500")
                .set("display", "flex")
                .set("align-items", "center");
        resourceRow.add(resourceCell);

        // Create cells for each day and events
        LocalDate date = startDate;
        // Adds one cell per day in column order; column 1 is the resource name, so the first day
        // is column 2.
        while (!date.isAfter(endDate)) {
            Div timeSlotCell = createTimeSlotCell(resource, date);
            resourceRow.add(timeSlotCell);
            date = date.plusDays(1);
        }

        // Add multi-day events that span across multiple cells
        addMultiDayEvents(resourceRow, resource, startDate, endDate);

        return resourceRow;
    }
    
    /**
     * Keeps this resource's events whose date span overlaps the visible range (both ends
     * inclusive), then passes only those starting and ending on different dates to
     * createMultiDayEventCell. An event from 22:00 to 00:00 the next day counts as multi-day.
     */
    private void addMultiDayEvents(Div resourceRow, SchedulerResource resource, LocalDate startDate, LocalDate endDate) {
        // Find all multi-day events for this resource
        List<T> resourceEvents = events.stream()
                .filter(event -> event.getResourceId().equals(resource.getId()))
                .filter(event -> {
                    LocalDate eventStart = event.getStartTime().toLocalDate();
                    LocalDate eventEnd = event.getEndTime().toLocalDate();
                    return !eventEnd.isBefore(startDate) && !eventStart.isAfter(endDate);
                })
                .collect(Collectors.toList());
        
        for (T event : resourceEvents) {
            LocalDate eventStart = event.getStartTime().toLocalDate();
            LocalDate eventEnd = event.getEndTime().toLocalDate();
            
            // Only handle multi-day events here (single-day events are handled in createTimeSlotCell)
            if (eventStart.isBefore(eventEnd)) {
                createMultiDayEventCell(resourceRow, event, resource, startDate, endDate);
            }
        }
    }
    
    /**
     * Clips the event's dates to the visible range and turns them into grid column lines. For a
     * Monday-start week and an event from Tuesday to Thursday, startColumn is 1+2 = 3 and
     * endColumn is 3+3 = 6, covering columns 3, 4 and 5.
     */
    private void createMultiDayEventCell(Div resourceRow, T event, SchedulerResource resource, LocalDate startDate, LocalDate endDate) {
        LocalDate eventStart = event.getStartTime().toLocalDate();
        LocalDate eventEnd = event.getEndTime().toLocalDate();
        
        // Calculate grid column span
        LocalDate visibleStart = eventStart.isBefore(startDate) ? startDate : eventStart;
        LocalDate visibleEnd = eventEnd.isAfter(endDate) ? endDate : eventEnd;
        
        int startColumn = (int) java.time.temporal.ChronoUnit.DAYS.between(startDate, visibleStart) + 2; // +2 for resource column
        // Grid column end lines are exclusive, so the line after the last covered day is index + 2
        // + 1.
        int endColumn = (int) java.time.temporal.ChronoUnit.DAYS.between(startDate, visibleEnd) + 3; // +3 for next day boundary
        
        // Create the event cell
        SchedulerEventCell<T> eventCell = new SchedulerEventCell<>(event);
        // Placed over the row with z-index 5, below the header's 10; top, left and right insets
        // keep a small gap from the cell borders.
        eventCell.getStyle()
                .set("position", "absolute")
                .set("grid-column", startColumn + " / " + endColumn)
                .set("top", "4px")
                .set("left", "4px")
                .set("right", "4px")
                .set("z-index", "5")
                .set("margin", "0");
        
        // Clicks are reported with fromClient true and carry the original event object from the
        // list.
        eventCell.addClickListener(clickEvent -> 
                fireEvent(new EventClickEvent<>(this, true, event)));
        
        // Setup drag and drop for multi-day events
        if (dragAndDropEnabled && event.isDraggable()) {
            setupDragAndDrop(eventCell, event, resource);
        }
        
        // Setup resize handles for multi-day events
        if (dragAndDropEnabled && event.isResizable()) {
            setupEventResize(eventCell, event, resource);
        }
        
        resourceRow.add(eventCell);
        eventCells.put(event.getId(), eventCell);
    }

    /**
     * Builds one day cell for a resource: an optional today highlight, a click that reports a
     * new-slot request, an optional drop zone and any single-day events for that date.
     */
    private Div createTimeSlotCell(SchedulerResource resource, LocalDate date) {
        Div cell = new Div();
        cell.addClassName("timeline-cell");
        cell.getStyle()
                .set("position", "relative")
                .set("border-right", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)")
                .set("cursor", "pointer")
                .set("min-height", "80px");

        // Highlight today
        if (date.equals(LocalDate.now())) {
            cell.getStyle().set("background", "color-mix(in srgb, var(--aura-accent-color, var(--lumo-primary-color)) 10%, transparent)");
        }

        // Add click listener for creating events
        LocalDate cellDate = date;
        // The slot click carries a fixed 09:00 time on the cell's date, whatever point in the cell
        // was clicked.
        cell.addClickListener(clickEvent -> {
            LocalDateTime dateTime = LocalDateTime.of(cellDate, LocalTime.of(9, 0));
            fireEvent(new TimeSlotClickEvent<>(this, true, dateTime, resource));
        });

        // Setup drop zone for drag and drop
        if (dragAndDropEnabled) {
            String resourceId = resource.getId();
            String dateStr = date.toString();
            // The date is passed as an ISO yyyy-MM-dd string, and the timeline element is passed
            // as well because it carries the @ClientCallable handlers below.
            cell.getElement().executeJs("window.schedulerDragDrop.initDropZone($0, $1, $2, $3)",
                cell.getElement(), resourceId, dateStr, getElement());
        }

        // Add events that belong to this time slot
        List<T> cellEvents = getEventsForCell(resource, date);
        for (T event : cellEvents) {
            SchedulerEventCell<T> eventCell = new SchedulerEventCell<>(event);
            eventCell.addClickListener(clickEvent -> 
                fireEvent(new EventClickEvent<>(this, true, event)));

            // Setup drag for events
            if (dragAndDropEnabled && event.isDraggable()) {
                setupDragAndDrop(eventCell, event, resource);
            }

            cell.add(eventCell);
            eventCells.put(event.getId(), eventCell);
        }

        return cell;
    }

    /**
     * Selects events of this resource that start and end on the given date. Spanning events fail
     * the equality check here and are drawn by addMultiDayEvents instead, so each event is drawn
     * at most once per row.
     */
    private List<T> getEventsForCell(SchedulerResource resource, LocalDate date) {
        return events.stream()
            .filter(event -> event.getResourceId().equals(resource.getId()))
            .filter(event -> {
                LocalDate eventDate = event.getStartTime().toLocalDate();
                LocalDate eventEndDate = event.getEndTime().toLocalDate();
                
                // Only show single-day events in cells - multi-day events are handled separately
                return eventDate.equals(eventEndDate) && eventDate.equals(date);
            })
            .collect(Collectors.toList());
    }

    /**
     * Sends the event id, the rendering resource's id and the start date (ISO) to the client,
     * along with the timeline element for callbacks.
     */
    private void setupDragAndDrop(SchedulerEventCell<T> eventCell, T event, SchedulerResource resource) {
        String eventId = event.getId();
        String resourceId = resource.getId();
        String date = event.getStartTime().toLocalDate().toString();

        eventCell.getElement().executeJs("window.schedulerDragDrop.initEventDragDrop($0, $1, $2, $3, $4)",
            eventCell.getElement(), eventId, resourceId, date, getElement());
    }

    /**
     * Unlike drag setup, no date is sent; the client sends full new start and end times back
     * through handleEventResize.
     */
    private void setupEventResize(SchedulerEventCell<T> eventCell, T event, SchedulerResource resource) {
        String eventId = event.getId();
        String resourceId = resource.getId();

        eventCell.getElement().executeJs("window.schedulerDragDrop.initEventResize($0, $1, $2, $3)",
            eventCell.getElement(), eventId, resourceId, getElement());
    }

    /**
     * Called from the client after a drop. It ignores the call silently if the id is unknown,
     * dragging is now disabled, the event is not draggable, the resource id is unknown or the time
     * string does not parse.
     */
    @ClientCallable
    public void handleEventDrop(String eventId, String newResourceId, String newStartTimeStr) {
        T event = events.stream()
            .filter(e -> e.getId().equals(eventId))
            .findFirst()
            .orElse(null);
        
        if (event == null || !dragAndDropEnabled || !event.isDraggable()) return;

        SchedulerResource newResource = resources.stream()
            .filter(r -> r.getId().equals(newResourceId))
            .findFirst()
            .orElse(null);
        
        if (newResource == null) return;

        LocalDateTime newStartTime;
        try {
            // Expects ISO local date-time text such as yyyy-MM-ddTHH:mm; a parse failure drops the
            // request without an error.
            newStartTime = LocalDateTime.parse(newStartTimeStr);
        } catch (Exception e) {
            return;
        }

        // Only notifies listeners; neither the stored event nor the grid changes unless a listener
        // updates them.
        fireEvent(new EventDropEvent<>(this, true, event, newStartTime, newResource));
    }

    /**
     * Called from the client after a resize. It applies the same silent checks as drops, except
     * that the event must be resizable and no resource is looked up.
     */
    @ClientCallable
    public void handleEventResize(String eventId, String newStartTimeStr, String newEndTimeStr) {
        T event = events.stream()
            .filter(e -> e.getId().equals(eventId))
            .findFirst()
            .orElse(null);
        
        if (event == null || !dragAndDropEnabled || !event.isResizable()) return;

        LocalDateTime newStartTime, newEndTime;
        try {
            newStartTime = LocalDateTime.parse(newStartTimeStr);
            newEndTime = LocalDateTime.parse(newEndTimeStr);
        } catch (Exception e) {
            return;
        }

        // As with drops, the change only reaches the view if a listener applies it and redraws.
        fireEvent(new EventResizeEvent<>(this, true, event, newStartTime, newEndTime));
    }

    /**
     * DAY and WEEK show the first three letters of the upper-case day-of-week name and the day
     * number, such as "MON 14"; MONTH shows only the day number, and any other mode shows the ISO
     * date.
     */
    private String formatDateHeader(LocalDate date) {
        switch (viewMode) {
            case DAY:
                return date.getDayOfWeek().toString().substring(0, 3) + " " + date.getDayOfMonth();
            case WEEK:
                return date.getDayOfWeek().toString().substring(0, 3) + " " + date.getDayOfMonth();
            case MONTH:
                return String.valueOf(date.getDayOfMonth());
            default:
                return date.toString();
        }
    }

    /**
     * For WEEK, getValue() runs from 1 (Monday) to 7 (Sunday), so a Wednesday (3) steps back 2
     * days to Monday. MONTH starts on day 1, and DAY or other modes use currentDate itself.
     */
    private LocalDate getStartDate() {
        switch (viewMode) {
            case DAY:
                return currentDate;
            case WEEK:
                return currentDate.minusDays(currentDate.getDayOfWeek().getValue() - 1); // Monday
            case MONTH:
                return currentDate.withDayOfMonth(1);
            default:
                return currentDate;
        }
    }

    /**
     * Ranges are inclusive: WEEK ends six days after its Monday and MONTH ends on the month's last
     * day (28 to 31), while DAY and other modes are one day long.
     */
    private LocalDate getEndDate() {
        LocalDate startDate = getStartDate();
        switch (viewMode) {
            case DAY:
                return startDate;
            case WEEK:
                return startDate.plusDays(6); // Sunday
            case MONTH:
                return currentDate.withDayOfMonth(currentDate.lengthOfMonth());
            default:
                return startDate;
        }
    }

    // Event handling
    public Registration addEventClickListener(ComponentEventListener<EventClickEvent<T>> listener) {
        // The raw cast is needed because the class literal cannot carry the type parameter T;
        // listeners receive the typed event at runtime.
        return addListener(EventClickEvent.class, (ComponentEventListener) listener);
    }

    public Registration addEventDropListener(ComponentEventListener<EventDropEvent<T>> listener) {
        return addListener(EventDropEvent.class, (ComponentEventListener) listener);
    }

    public Registration addTimeSlotClickListener(ComponentEventListener<TimeSlotClickEvent<T>> listener) {
        return addListener(TimeSlotClickEvent.class, (ComponentEventListener) listener);
    }

    public Registration addEventResizeListener(ComponentEventListener<EventResizeEvent<T>> listener) {
        return addListener(EventResizeEvent.class, (ComponentEventListener) listener);
    }

    // Event classes
    public static class EventClickEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerTimeline<T>> {
        private final T schedulerEvent;

        public EventClickEvent(SchedulerTimeline<T> source, boolean fromClient, T schedulerEvent) {
            super(source, fromClient);
            this.schedulerEvent = schedulerEvent;
        }

        public T getSchedulerEvent() {
            return schedulerEvent;
        }
    }

    /**
     * Fired for a valid drop, with the proposed start time and target resource; the event itself
     * is left unchanged.
     */
    public static class EventDropEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerTimeline<T>> {
        private final T schedulerEvent;
        private final LocalDateTime newStartTime;
        private final SchedulerResource newResource;

        public EventDropEvent(SchedulerTimeline<T> source, boolean fromClient, T schedulerEvent, 
                              LocalDateTime newStartTime, SchedulerResource newResource) {
            super(source, fromClient);
            this.schedulerEvent = schedulerEvent;
            this.newStartTime = newStartTime;
            this.newResource = newResource;
        }

        public T getSchedulerEvent() { return schedulerEvent; }
        public LocalDateTime getNewStartTime() { return newStartTime; }
        public SchedulerResource getNewResource() { return newResource; }
    }

    /**
     * Fired when an empty part of a day cell is clicked, with the cell's date at 09:00 and the
     * row's resource.
     */
    public static class TimeSlotClickEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerTimeline<T>> {
        private final LocalDateTime dateTime;
        private final SchedulerResource resource;

        public TimeSlotClickEvent(SchedulerTimeline<T> source, boolean fromClient, LocalDateTime dateTime, SchedulerResource resource) {
            super(source, fromClient);
            this.dateTime = dateTime;
            this.resource = resource;
        }

        public LocalDateTime getDateTime() { return dateTime; }
        public SchedulerResource getResource() { return resource; }
    }

    /**
     * Fired for a valid resize with both proposed times, as parsed from the client without further
     * checks.
     */
    public static class EventResizeEvent<T extends SchedulerEvent> extends ComponentEvent<SchedulerTimeline<T>> {
        private final T schedulerEvent;
        private final LocalDateTime newStartTime;
        private final LocalDateTime newEndTime;

        public EventResizeEvent(SchedulerTimeline<T> source, boolean fromClient, T schedulerEvent,
                                LocalDateTime newStartTime, LocalDateTime newEndTime) {
            super(source, fromClient);
            this.schedulerEvent = schedulerEvent;
            this.newStartTime = newStartTime;
            this.newEndTime = newEndTime;
        }

        public T getSchedulerEvent() { return schedulerEvent; }
        public LocalDateTime getNewStartTime() { return newStartTime; }
        public LocalDateTime getNewEndTime() { return newEndTime; }
    }
}
