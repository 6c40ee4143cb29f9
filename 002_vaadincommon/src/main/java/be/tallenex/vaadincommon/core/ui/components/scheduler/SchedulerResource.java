package be.tallenex.vaadincommon.core.ui.components.scheduler;

import java.io.Serializable;

/**
 * A row of the scheduler, such as a room or a person. Events belong to a resource through
 * {@link SchedulerEvent#getResourceId()}, which matches the resource's id.
 */
public class SchedulerResource implements Serializable {

    private final String id;
    private final String name;

    public SchedulerResource(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * The name shown in the resource column.
     */
    public String getName() {
        return name;
    }
}
