package be.tallenex.vaadincommon.core.data;

import java.time.LocalDate;

/**
 * Builds License instances for an account and formula. Only buildLicense takes the status and
 * dates from the caller; the trial and active variants derive them in the implementation.
 */
public interface LicenseFactory {
    
    /**
     * Erstellt eine neue Lizenz mit benutzerdefiniertem Status, Start- und Enddatum
     * 
     * @param account Der Account für den die Lizenz erstellt wird
     * @param subscriptionFormula Die Subskriptionsformel
     * @param status Der gewünschte Lizenzstatus
     * @param startDate Das Startdatum der Lizenz
     * @param endDate Das Enddatum der Lizenz
     * @return Die neu erstellte Lizenz
     */
    License buildLicense(Account account, SubscriptionFormula subscriptionFormula, 
                           LicenseStatus status, LocalDate startDate, LocalDate endDate);
    
    /**
     * Erstellt eine neue Trial-Lizenz
     * 
     * @param account Der Account für den die Lizenz erstellt wird
     * @param subscriptionFormula Die Subskriptionsformel
     * @param trialDays Anzahl der Tage für die Trial-Lizenz
     * @return Die neu erstellte Trial-Lizenz
     */
    License buildTrialLicense(Account account, SubscriptionFormula subscriptionFormula, int trialDays);
    
    /**
     * Erstellt eine neue aktive Lizenz 
     * 
     * @param account Der Account für den die Lizenz erstellt wird
     * @param subscriptionFormula Die Subskriptionsformel
     * @return Die neu erstellte aktive Lizenz
     */
    License buildActiveLicense(Account account, SubscriptionFormula subscriptionFormula);
}
