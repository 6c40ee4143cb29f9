/*
 * Provides the scheduler's top bar: previous/today/next buttons, a label for the visible period
 * and a view-mode combo box. The header keeps its own currentDate and viewMode; navigation and
 * mode changes update these, refresh the label, then fire DateChangeEvent or ViewModeChangeEvent.
 * SchedulerComponent listens to those events to update its own copies and refresh its timeline.
 * Its setters push that component's state back without firing a date event.
 */
package be.tallenex.vaadincommon.core.ui.components.scheduler;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.shared.Registration;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Header component for the scheduler with navigation controls and view mode selector.
 * 
 * <p>This component provides:</p>
 * <ul>
 *   <li>Navigation buttons (previous, next, today)</li>
 *   <li>Current date/period display</li>
 *   <li>View mode selector (day, week, month)</li>
 * </ul>
 */
public class SchedulerHeader extends HorizontalLayout {
    
    private final Button previousButton;
    private final Button nextButton;
    private final Button todayButton;
    private final H3 dateLabel;
    private final ComboBox<SchedulerViewMode> viewModeComboBox;
    
    /**
     * These starting values match SchedulerComponent's defaults, so both show the same week before
     * any call.
     */
    private LocalDate currentDate = LocalDate.now();
    private SchedulerViewMode viewMode = SchedulerViewMode.WEEK;
    
    public SchedulerHeader() {
        setWidthFull();
        setAlignItems(Alignment.CENTER);
        setJustifyContentMode(JustifyContentMode.BETWEEN);
        addClassName("scheduler-header");
        
        // Style the header
        getStyle().set("padding", "1rem");
        getStyle().set("border-bottom", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)");
        
        // Navigation buttons
        previousButton = new Button(VaadinIcon.ANGLE_LEFT.create());
        previousButton.addThemeVariants(ButtonVariant.TERTIARY);
        previousButton.addClickListener(e -> navigatePrevious());
        
        nextButton = new Button(VaadinIcon.ANGLE_RIGHT.create());
        nextButton.addThemeVariants(ButtonVariant.TERTIARY);
        nextButton.addClickListener(e -> navigateNext());
        
        todayButton = new Button("Today");
        todayButton.addThemeVariants(ButtonVariant.TERTIARY);
        todayButton.addClickListener(e -> navigateToToday());
        
        // Date label
        dateLabel = new H3();
        dateLabel.getStyle().set("margin", "0");
        updateDateLabel();
        
        // View mode selector
        viewModeComboBox = new ComboBox<>();
        viewModeComboBox.setItems(SchedulerViewMode.values());
        viewModeComboBox.setValue(viewMode);
        viewModeComboBox.setItemLabelGenerator(SchedulerViewMode::getDisplayName);
        // A cleared combo box yields null; ignoring it keeps viewMode non-null, which the switch
        // statements below need, since a switch on a null enum throws NullPointerException.
        viewModeComboBox.addValueChangeListener(e -> {
            if (e.getValue() != null) {
                viewMode = e.getValue();
                updateDateLabel();
                fireEvent(new ViewModeChangeEvent(this, false, viewMode));
            }
        });
        
        // Layout
        HorizontalLayout navigationLayout = new HorizontalLayout(previousButton, todayButton, nextButton);
        navigationLayout.setSpacing(false);
        navigationLayout.setAlignItems(Alignment.CENTER);
        
        add(navigationLayout, dateLabel, viewModeComboBox);
        setFlexGrow(1, dateLabel);
    }
    
    /**
     * Steps back by one unit of the current mode. Months use LocalDate arithmetic, which clamps to
     * month length: stepping forward from the 31st lands on the last day of the next month, and
     * stepping back again does not restore the 31st. A mode outside the three cases leaves the
     * date unchanged, but the event still fires.
     */
    private void navigatePrevious() {
        switch (viewMode) {
            case DAY:
                currentDate = currentDate.minusDays(1);
                break;
            case WEEK:
                currentDate = currentDate.minusWeeks(1);
                break;
            case MONTH:
                currentDate = currentDate.minusMonths(1);
                break;
        }
        // The label is refreshed before the event fires, so listeners see an up-to-date header.
        updateDateLabel();
        fireEvent(new DateChangeEvent(this, false, currentDate));
    }
    
    /**
     * Mirror of navigatePrevious, with the same month clamping and the same fall-through for other
     * modes.
     */
    private void navigateNext() {
        switch (viewMode) {
            case DAY:
                currentDate = currentDate.plusDays(1);
                break;
            case WEEK:
                currentDate = currentDate.plusWeeks(1);
                break;
            case MONTH:
                currentDate = currentDate.plusMonths(1);
                break;
        }
        updateDateLabel();
        fireEvent(new DateChangeEvent(this, false, currentDate));
    }
    
    /**
     * Always fires, even when the date is already today, so listeners refresh anyway.
     */
    private void navigateToToday() {
        currentDate = LocalDate.now();
        updateDateLabel();
        fireEvent(new DateChangeEvent(this, false, currentDate));
    }
    
    private void updateDateLabel() {
        String label;
        switch (viewMode) {
            case DAY:
                // The formatter uses the default locale, so day and month names follow the JVM
                // locale, as in the month branch.
                label = currentDate.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy"));
                break;
            case WEEK:
                // ISO day-of-week values run from Monday = 1 to Sunday = 7. Subtracting value − 1
                // gives the Monday of the week: a Wednesday (3) goes back 2 days, a Sunday (7)
                // goes back 6. The label then spans Monday through Sunday.
                LocalDate weekStart = currentDate.minusDays(currentDate.getDayOfWeek().getValue() - 1);
                LocalDate weekEnd = weekStart.plusDays(6);
                label = String.format("%s - %s", 
                    weekStart.format(DateTimeFormatter.ofPattern("MMM d")),
                    weekEnd.format(DateTimeFormatter.ofPattern("MMM d, yyyy")));
                break;
            case MONTH:
                label = currentDate.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + currentDate.getYear();
                break;
            default:
                label = currentDate.toString();
                break;
        }
        dateLabel.setText(label);
    }
    
    /**
     * Updates only state and label and fires no DateChangeEvent, so
     * SchedulerComponent.setCurrentDate can call this without looping back into its own listener.
     */
    public void setCurrentDate(LocalDate date) {
        this.currentDate = date;
        updateDateLabel();
    }
    
    /**
     * viewMode is assigned before setValue. If the value differs, the combo box fires a value
     * change, and the listener above fires ViewModeChangeEvent with the same mode.
     * SchedulerComponent then re-applies it and refreshes its timeline.
     */
    public void setViewMode(SchedulerViewMode viewMode) {
        this.viewMode = viewMode;
        viewModeComboBox.setValue(viewMode);
        updateDateLabel();
    }
    
    /**
     * Adds a listener for date change events.
     * 
     * @param listener The listener
     * @return A registration for removing the listener
     */
    public Registration addDateChangeListener(ComponentEventListener<DateChangeEvent> listener) {
        return addListener(DateChangeEvent.class, listener);
    }
    
    /**
     * Adds a listener for view mode change events.
     * 
     * @param listener The listener
     * @return A registration for removing the listener
     */
    public Registration addViewModeChangeListener(ComponentEventListener<ViewModeChangeEvent> listener) {
        return addListener(ViewModeChangeEvent.class, listener);
    }
    
    /**
     * Event fired when the date changes.
     */
    public static class DateChangeEvent extends ComponentEvent<SchedulerHeader> {
        private final LocalDate newDate;
        
        public DateChangeEvent(SchedulerHeader source, boolean fromClient, LocalDate newDate) {
            super(source, fromClient);
            this.newDate = newDate;
        }
        
        public LocalDate getNewDate() {
            return newDate;
        }
    }
    
    /**
     * Event fired when the view mode changes.
     */
    public static class ViewModeChangeEvent extends ComponentEvent<SchedulerHeader> {
        private final SchedulerViewMode newViewMode;
        
        public ViewModeChangeEvent(SchedulerHeader source, boolean fromClient, SchedulerViewMode newViewMode) {
            super(source, fromClient);
            this.newViewMode = newViewMode;
        }
        
        public SchedulerViewMode getNewViewMode() {
            return newViewMode;
        }
    }
}
