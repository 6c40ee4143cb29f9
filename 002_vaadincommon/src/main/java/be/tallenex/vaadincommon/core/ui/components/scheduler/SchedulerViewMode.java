package be.tallenex.vaadincommon.core.ui.components.scheduler;

/**
 * The period the scheduler shows at once.
 */
public enum SchedulerViewMode {

    DAY("Day", 1),
    WEEK("Week", 7),
    /**
     * A month has up to 31 days; the timeline lays out that many day columns, so shorter months
     * leave the last columns empty.
     */
    MONTH("Month", 31);

    private final String displayName;
    private final int days;

    SchedulerViewMode(String displayName, int days) {
        this.displayName = displayName;
        this.days = days;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The number of day columns of the timeline in this mode.
     */
    public int getDays() {
        return days;
    }
}
