package be.tallenex.vaadincommon.core.ui.components.dashboard;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A period from start to end, both included, as selected in a dashboard.
 */
public class TimeRange implements Serializable {

    private final LocalDateTime start;
    private final LocalDateTime end;

    public TimeRange(LocalDateTime start, LocalDateTime end) {
        this.start = start;
        this.end = end;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public LocalDateTime getEnd() {
        return end;
    }
}
