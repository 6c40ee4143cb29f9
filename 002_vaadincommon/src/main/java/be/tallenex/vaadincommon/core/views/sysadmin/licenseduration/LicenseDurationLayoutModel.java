/*
 * Holds the list of license durations for a layout as a simple mutable holder, without copying or
 * validation.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.licenseduration;

import be.tallenex.vaadincommon.core.data.LicenseDuration;

import java.util.List;

public class LicenseDurationLayoutModel {

    /**
     * Null until setDurations is called; getter and setter share the same list reference.
     */
    private List<LicenseDuration> durations;

    public List<LicenseDuration> getDurations() {
        return durations;
    }

    public void setDurations(final List<LicenseDuration> durations) {
        this.durations = durations;
    }
}
