/*
 * Spring component that creates License entities in three ways: with an explicit status and dates,
 * as a trial starting today, or as an active license starting today whose length comes from the
 * subscription formula.
 */
package be.tallenex.vaadincommon.core.data;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.springframework.stereotype.Component;

@Component
public class DefaultLicenseFactory implements LicenseFactory {
  @Override
  public License buildLicense(
    Account account,
    SubscriptionFormula subscriptionFormula,
    LicenseStatus status,
    LocalDate startDate,
    LocalDate endDate
  ) {
    return new License(
      account,
      subscriptionFormula,
      status,
      startDate,
      endDate
    );
  }

  /**
   * Trial licenses get status TRIAL and have every amount set to zero, so nothing is owed or
   * credited.
   */
  @Override
  public License buildTrialLicense(
      Account account,
      SubscriptionFormula subscriptionFormula,
      int trialDays
  ) {
    // Both dates come from the system clock's current day. Example: trialDays 14 ends fourteen
    // days after today, and 0 makes the start and end the same day.
    final LocalDate now = LocalDate.now();
    final LocalDate trialEnd = now.plusDays(trialDays);

    final License license = new License(
        account,
        subscriptionFormula,
        LicenseStatus.TRIAL,
        now,
        trialEnd
    );

    // For trial licenses, set zero prices and usage
    license.setPrice(BigDecimal.ZERO);
    license.setPricePaid(BigDecimal.ZERO);
    license.setOpenCredit(BigDecimal.ZERO);
    license.setOutstandingAmount(BigDecimal.ZERO);

    return license;
  }

  /**
   * Amounts are left as the License constructor sets them; only the status, start and end dates
   * are chosen here.
   */
  @Override
  public License buildActiveLicense(
      Account account,
      SubscriptionFormula subscriptionFormula
  ) {
    final LocalDate now = LocalDate.now();
    // plusMonths clamps to the last valid day of the target month, so a one-month license started
    // on the 31st ends on the 30th or earlier in shorter months.
    final LocalDate licenseEnd = now.plusMonths(subscriptionFormula.getDurationMonths());

    return new License(
        account,
        subscriptionFormula,
        LicenseStatus.ACTIVE,
        now,
        licenseEnd
    );
  }
}
