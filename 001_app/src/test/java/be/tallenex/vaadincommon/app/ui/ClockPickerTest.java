/*
 * Drives a ClockPicker as the browser would, by handing a published server event straight to
 * Vaadin's RPC handler. It then checks three things: how the picker normalises the minutes it
 * receives, that it marks the change as coming from the client, and that it passes the time on to
 * a linked DateTimePicker.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.ui.components.clockpicker.ClockPicker;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.server.communication.rpc.PublishedServerEventHandlerRpcHandler;
import com.vaadin.flow.shared.JsonConstants;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The clock picker's value follows a change made in the browser (the element's call
 * of its server method valueChangedFromClient), normalised to a time of day, and carries it into a
 * linked date-time picker.
 */
class ClockPickerTest extends SignedInBrowserlessTest {

    /** What the client module sends when the user picks a time: $server.valueChangedFromClient(minutes). */
    private static void clientSends(ClockPicker picker, Integer minutes) {
        // The JSON has the shape of a published-server-event RPC: its type, the target node, the
        // method name, the argument array and a promise entry.
        var invocation = JacksonUtils.createObjectNode();
        invocation.put(JsonConstants.RPC_TYPE, JsonConstants.RPC_PUBLISHED_SERVER_EVENT_HANDLER);
        // The picker's state node id tells the handler which element the call is for.
        invocation.put(JsonConstants.RPC_NODE, picker.getElement().getNode().getId());
        invocation.put(JsonConstants.RPC_TEMPLATE_EVENT_METHOD_NAME, "valueChangedFromClient");
        invocation.set(JsonConstants.RPC_TEMPLATE_EVENT_ARGS, JacksonUtils.createArrayNode().add(minutes));
        invocation.put(JsonConstants.RPC_TEMPLATE_EVENT_PROMISE, -1);
        // The handler returns an action when there is one to run, and running it at once applies
        // the call before the test's assertions.
        new PublishedServerEventHandlerRpcHandler().handle(UI.getCurrent(), invocation).ifPresent(Runnable::run);
    }

    @Test
    void valueFollowsTheClientAndReachesTheLinkedDateTimePicker() {
        ClockPicker picker = new ClockPicker("Start");
        DateTimePicker dateTime = new DateTimePicker(LocalDateTime.of(2026, 3, 14, 9, 15));
        // Both components are attached to the current UI, the same UI that is handed to the RPC
        // handler.
        UI.getCurrent().add(picker, dateTime);
        picker.setDateTimePicker(dateTime);
        List<Boolean> fromClient = new ArrayList<>();
        // The listener is registered after the link, so only the later client change is recorded.
        picker.addValueChangeListener(event -> fromClient.add(event.isFromClient()));
        // Linking brings in the date-time picker's 9:15 as 9 * 60 + 15 = 555 minutes.
        assertThat(picker.getValue()).isEqualTo(9 * 60 + 15);

        // That is 1530 minutes, more than a day's 1440.
        clientSends(picker, 25 * 60 + 30);

        // The 1530 minutes come back as 90, which is 01:30 of the day.
        assertThat(picker.getValue()).isEqualTo(90);
        assertThat(picker.getValueAsTime()).isEqualTo("01:30");
        assertThat(fromClient).containsExactly(true);
        // Only the time part of the linked value changes and its date stays as it was.
        assertThat(dateTime.getValue()).isEqualTo(LocalDateTime.of(2026, 3, 14, 1, 30));
    }
}
