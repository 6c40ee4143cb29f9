/*
 * Holds the state for a license screen: an account, a current license, a list of active licenses
 * and a list of subscription formulas. Each value has a plain getter and setter with no checks, so
 * any of them stays null until it is set.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.license;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;

import java.util.List;

public class LicenseLayoutModel {
    private Account account;
    private License currentLicense;
    private List<License> activeLicenses;
    private List<SubscriptionFormula> availableFormulas;
    
    public Account getAccount() {
        return account;
    }
    
    public void setAccount(Account account) {
        this.account = account;
    }
    
    public License getCurrentLicense() {
        return currentLicense;
    }
    
    public void setCurrentLicense(License currentLicense) {
        this.currentLicense = currentLicense;
    }
    
    public List<License> getActiveLicenses() {
        return activeLicenses;
    }
    
    /**
     * The list reference is stored as given, so later changes the caller makes to it show through
     * this model.
     */
    public void setActiveLicenses(List<License> activeLicenses) {
        this.activeLicenses = activeLicenses;
    }
    
    public List<SubscriptionFormula> getAvailableFormulas() {
        return availableFormulas;
    }
    
    public void setAvailableFormulas(List<SubscriptionFormula> availableFormulas) {
        this.availableFormulas = availableFormulas;
    }
}
