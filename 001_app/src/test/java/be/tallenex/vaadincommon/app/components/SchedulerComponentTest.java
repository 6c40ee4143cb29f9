/*
 * Browserless tests for the scheduler. Each test starts from a fresh component with two rooms,
 * centred on the Wednesday constant, whose listeners write every event click, slot click and drop
 * into `reported` as text. Tests locate rendered cells by CSS class and child position (dayCell,
 * dayHeaders) and fire clicks straight at them. Drops are sent through
 * SchedulerTimeline.handleEventDrop with string ids and an ISO local date-time, the way the
 * browser's script sends them. The asserted order of `reported` is the order of the simulated
 * actions.
 */
package be.tallenex.vaadincommon.app.components;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.BrowserlessAppTestBase;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.ui.components.scheduler.SchedulerComponent;
import be.tallenex.vaadincommon.core.ui.components.scheduler.SchedulerEvent;
import be.tallenex.vaadincommon.core.ui.components.scheduler.SchedulerEventCell;
import be.tallenex.vaadincommon.core.ui.components.scheduler.SchedulerResource;
import be.tallenex.vaadincommon.core.ui.components.scheduler.SchedulerTimeline;
import be.tallenex.vaadincommon.core.ui.components.scheduler.SchedulerViewMode;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scheduler as a caller builds it — resources, events, clicks, the browser's drops, views. */
class SchedulerComponentTest extends BrowserlessAppTestBase {

    /**
     * SchedulerEvent is met through the explicit getters; the listeners read the record accessor
     * id() instead.
     */
    record Meeting(String id, String title, LocalDateTime start, LocalDateTime end, String resource) implements SchedulerEvent {
        public String getId() { return id; }
        public String getTitle() { return title; }
        public LocalDateTime getStartTime() { return start; }
        public LocalDateTime getEndTime() { return end; }
        public String getResourceId() { return resource; }
    }

    /**
     * Every expected header, cell position and slot time is counted from this Wednesday. Its week
     * runs from Monday the 11th to Sunday the 17th.
     */
    static final LocalDate WEDNESDAY = LocalDate.of(2027, 1, 13);

    SchedulerComponent<Meeting> scheduler;
    final List<String> reported = new ArrayList<>();

    @Override
    protected Set<Role> roles() {
        return Set.of();
    }

    @BeforeEach
    void schedulerWithTwoRooms() {
        scheduler = new SchedulerComponent<>();
        UI.getCurrent().add(scheduler);
        scheduler.setCurrentDate(WEDNESDAY);
        scheduler.setResources(List.of(new SchedulerResource("a", "Room A"), new SchedulerResource("b", "Room B")));
        scheduler.addEventClickListener(e -> reported.add("click " + e.getSchedulerEvent().id()));
        scheduler.addTimeSlotClickListener(e -> reported.add("slot " + e.getResource().getId() + " " + e.getDateTime()));
        // The drop entry holds the new resource id and the new start, so the assertions see where
        // the event was dropped.
        scheduler.addEventDropListener(e -> reported.add("drop " + e.getSchedulerEvent().id() + " " + e.getNewResource().getId() + " " + e.getNewStartTime()));
    }

    @Test
    void showsEventsInTheirRoomAndDayAndReportsClicksAndDrops() {
        Meeting meeting = new Meeting("m1", "Meeting", WEDNESDAY.atTime(10, 0), WEDNESDAY.atTime(11, 0), "b");
        scheduler.setEvents(List.of(meeting));

        SchedulerEventCell<?> cell = $(SchedulerEventCell.class).from(scheduler).single();
        // Row 1 is Room B, the second resource. Day 2 counts from Monday as 0, so it is Wednesday.
        assertThat(cell.getParent()).contains(dayCell(1, 2));
        // The cell holds two Divs: the title, then the start–end time of a same-day event.
        assertThat(cell.getChildren().map(c -> ((Div) c).getText())).containsExactly("Meeting", "10:00 - 11:00");

        click(cell);
        // Row 0, day 4 is Room A on Friday. The expected text shows that clicking a whole day cell
        // reports 09:00 of that day.
        click(dayCell(0, 4));
        // What the browser's drag-and-drop script calls when the meeting is dropped on room A, Friday.
        $(SchedulerTimeline.class).from(scheduler).single().handleEventDrop("m1", "a", "2027-01-15T09:00");
        assertThat(reported).containsExactly("click m1", "slot a 2027-01-15T09:00", "drop m1 a 2027-01-15T09:00");
    }

    @Test
    void theViewModeAndTheHeaderChooseTheDaysShown() {
        // Week view: a Monday-to-Sunday header with the upper-case weekday and the day of month.
        assertThat(dayHeaders()).containsExactly("MON 11", "TUE 12", "WED 13", "THU 14", "FRI 15", "SAT 16", "SUN 17");

        List<Button> navigation = $(Button.class).from(scheduler).all();
        // By what the assertions expect, button 2 moves forward a week (13 → 18 for the Monday)
        // and button 0 moves back a week. Two clicks back land on the week of Monday the 4th.
        test(navigation.get(2)).click();
        assertThat(dayHeaders()).first().isEqualTo("MON 18");
        test(navigation.get(0)).click();
        test(navigation.get(0)).click();
        assertThat(dayHeaders()).first().isEqualTo("MON 4");

        scheduler.setViewMode(SchedulerViewMode.DAY);
        // The current date moved with each navigation click: 13 → 20 → 13 → 6. So the day view
        // shows Wednesday the 6th.
        assertThat(dayHeaders()).containsExactly("WED 6");

        scheduler.setCurrentDate(LocalDate.of(2028, 2, 10));
        scheduler.setViewMode(SchedulerViewMode.MONTH);
        // In month view the headers are bare day numbers; this leap-year February gives 29 of
        // them.
        assertThat(dayHeaders()).hasSize(29).startsWith("1").endsWith("29");
    }

    @Test
    void aMultiDayEventSpansItsVisibleDaysAndUnknownDropsAreIgnored() {
        // "trip" runs Wednesday to Friday in room a. "long" starts on the Saturday before and ends
        // on Tuesday, so its start lies before the visible week.
        scheduler.setEvents(List.of(
                new Meeting("trip", "Trip", WEDNESDAY.atTime(8, 0), WEDNESDAY.plusDays(2).atTime(18, 0), "a"),
                new Meeting("long", "Long", WEDNESDAY.minusDays(4).atTime(8, 0), WEDNESDAY.minusDays(1).atTime(18, 0), "b")));

        List<SchedulerEventCell> cells = $(SchedulerEventCell.class).from(scheduler).all();
        assertThat(cells).extracting(c -> c.getStyle().get("grid-column")).containsExactly("4 / 7", "2 / 4");
        // A multi-day event shows day/month with each time, not the plain time range.
        assertThat(cells.getFirst().getChildren().map(c -> ((Div) c).getText())).contains("13/1 08:00 - 15/1 18:00");

        SchedulerTimeline<?> timeline = $(SchedulerTimeline.class).from(scheduler).single();
        // Each call carries one bad part: an unknown event, an unknown resource, then a start that
        // is not a date-time. The empty `reported` list shows all three are ignored without any
        // listener call.
        timeline.handleEventDrop("nope", "a", "2027-01-15T09:00");
        timeline.handleEventDrop("trip", "nope", "2027-01-15T09:00");
        timeline.handleEventDrop("trip", "a", "Friday");
        assertThat(reported).isEmpty();
    }

    private Div dayCell(int row, int day) {
        Div resourceRow = $(Div.class).from(scheduler).withClassName("timeline-resource-row").all().get(row);
        // The first child of a resource row is the room label, hence day + 1.
        return (Div) resourceRow.getChildren().toList().get(day + 1);
    }

    private List<String> dayHeaders() {
        Div header = $(Div.class).from(scheduler).withClassName("timeline-header-row").single();
        // skip(1) drops the header's leading cell above the room labels, so only day headers
        // remain.
        return header.getChildren().skip(1).map(c -> ((Div) c).getText()).toList();
    }

    private static void click(Component component) {
        // Fires the click on the server side, which is all a listener registered with
        // addClickListener sees.
        ComponentUtil.fireEvent(component, new ClickEvent<>(component));
    }
}
