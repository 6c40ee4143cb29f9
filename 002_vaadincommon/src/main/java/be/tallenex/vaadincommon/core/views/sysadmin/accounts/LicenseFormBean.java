/*
 * Holds the values of a licence form as a mutable bean: status, subscription formula, duration,
 * start and end dates, a manual-management flag and a count per dimension keyed by string. Each
 * property is a plain field with a getter and setter that does no checks or conversion.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * The form values of {@link AdminLicenseDialog}. The dimension counts map is never null, so the
 * dialog can clear and fill it in place before saving.
 */
public class LicenseFormBean {

    private LicenseStatus status;
    private SubscriptionFormula formula;
    private LicenseDuration duration;
    private LocalDate startDate;
    private LocalDate endDate;
    /**
     * A primitive flag, so a new bean starts with false rather than null.
     */
    private boolean manuallyManaged;
    /**
     * Starts as an empty HashMap, so a fresh bean can be filled through getDimensionCounts without
     * calling the setter first.
     */
    private Map<String, Integer> dimensionCounts = new HashMap<>();

    public LicenseStatus getStatus() {
        return status;
    }

    public void setStatus(LicenseStatus status) {
        this.status = status;
    }

    public SubscriptionFormula getFormula() {
        return formula;
    }

    public void setFormula(SubscriptionFormula formula) {
        this.formula = formula;
    }

    public LicenseDuration getDuration() {
        return duration;
    }

    public void setDuration(LicenseDuration duration) {
        this.duration = duration;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public boolean isManuallyManaged() {
        return manuallyManaged;
    }

    public void setManuallyManaged(boolean manuallyManaged) {
        this.manuallyManaged = manuallyManaged;
    }

    /**
     * Returns the bean's own map rather than a copy, so puts and clears made by the caller change
     * this bean directly.
     */
    public Map<String, Integer> getDimensionCounts() {
        return dimensionCounts;
    }

    /**
     * Keeps the caller's map object itself, so later changes the caller makes to that map also
     * show through getDimensionCounts.
     */
    public void setDimensionCounts(Map<String, Integer> dimensionCounts) {
        this.dimensionCounts = dimensionCounts;
    }
}
