package be.tallenex.vaadincommon.core.ui.components.scheduler;

import com.vaadin.flow.component.html.Div;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The block that shows one event on the timeline: its title and time span, in the event's colour,
 * with its description as tooltip.
 *
 * @param <T> the type of the event shown
 */
public class SchedulerEventCell<T extends SchedulerEvent> extends Div {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY_AND_TIME = DateTimeFormatter.ofPattern("d/M HH:mm");

    public SchedulerEventCell(T event) {
        addClassName("scheduler-event");
        getStyle()
                .set("margin", "2px")
                .set("padding", "0.25rem 0.5rem")
                .set("border-radius", "4px")
                .set("background", event.getColor() != null
                        ? event.getColor()
                        : "var(--aura-accent-color, var(--lumo-primary-color))")
                .set("color", "white")
                .set("font-size", "0.8125rem")
                .set("cursor", "pointer")
                .set("overflow", "hidden")
                .set("white-space", "nowrap")
                .set("text-overflow", "ellipsis");

        Div title = new Div();
        title.setText(event.getTitle());
        title.getStyle().set("font-weight", "600").set("overflow", "hidden").set("text-overflow", "ellipsis");

        Div time = new Div();
        time.setText(formatSpan(event.getStartTime(), event.getEndTime()));
        time.getStyle().set("opacity", "0.85");

        add(title, time);

        if (event.getDescription() != null) {
            setTitle(event.getDescription());
        }

        // The cell sits inside a day cell whose click means "new event here"; a click on an event
        // stops at the event.
        getElement().addEventListener("click", domEvent -> { }).stopPropagation();
    }

    /**
     * Times only for an event within one day, e.g. "10:00 - 11:00"; with the day and month for an
     * event over several days, e.g. "15/1 10:00 - 17/1 11:00".
     */
    private static String formatSpan(LocalDateTime start, LocalDateTime end) {
        DateTimeFormatter format = start.toLocalDate().equals(end.toLocalDate()) ? TIME : DAY_AND_TIME;
        return start.format(format) + " - " + end.format(format);
    }
}
