/*
 * Runs each scheduled job by calling its method directly, after checking that the scheduler holds
 * a task for every one of them. Fixtures are stored through the repositories, and every user,
 * account and formula name carries a random run id. The tests then read back only the rows they
 * created, by id, and count mail only for their own owner's address. Results are always reread
 * from the repositories after a job has run, because the jobs change the stored rows and not the
 * objects the test holds.
 */
package be.tallenex.vaadincommon.app.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.Payment;
import be.tallenex.vaadincommon.core.data.PaymentRepository;
import be.tallenex.vaadincommon.core.payment.PaymentStatus;
import be.tallenex.vaadincommon.core.data.PendingRegistration;
import be.tallenex.vaadincommon.core.data.PendingRegistrationRepository;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserRepository;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.PaymentManagementService;
import be.tallenex.vaadincommon.core.services.PendingRegistrationCleanup;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * The scheduled jobs are registered with the scheduler, and each does its due work when it
 * runs: licence statuses, the expiry mail (to the local SMTP server), overdue and paid payments, and
 * the cleanup of unactivated registrations. The error-mail summary job: ErrorMailSummaryJobTest.
 */
class ScheduledJobsTest extends AppTestBase {

    /**
     * ObjectProvider lets the test stream over every ScheduledTaskHolder bean, however many there
     * are.
     */
    @Autowired
    ObjectProvider<ScheduledTaskHolder> scheduler;
    @Autowired
    LicenseService licenseService;
    @Autowired
    PaymentManagementService paymentService;
    @Autowired
    PendingRegistrationCleanup registrationCleanup;
    @Autowired
    UserRepository users;
    @Autowired
    AccountRepository accounts;
    @Autowired
    SubscriptionFormulaRepository formulas;
    @Autowired
    LicenseRepository licenses;
    @Autowired
    PaymentRepository payments;
    @Autowired
    PendingRegistrationRepository registrations;

    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * id. account() builds the user name and email from it, which is why each test calls account()
     * only once.
     */
    private final String run = UUID.randomUUID().toString();

    @Test
    void everyJobIsScheduled() {
        // A scheduled method's task prints its class and method name, so a match on the end,
        // "Class.method", ignores the package. Each anyMatch must find at least one task.
        assertThat(scheduler.stream().flatMap(holder -> holder.getScheduledTasks().stream())
                .map(task -> task.getTask().toString()))
                .anyMatch(task -> task.endsWith("LicenseService.updateLicenseStatuses"))
                .anyMatch(task -> task.endsWith("LicenseService.sendExpirationNotifications"))
                .anyMatch(task -> task.endsWith("PaymentManagementService.expireOldPayments"))
                .anyMatch(task -> task.endsWith("PaymentManagementService.processUnprocessedPayments"))
                .anyMatch(task -> task.endsWith("PendingRegistrationCleanup.removeExpired"))
                .anyMatch(task -> task.endsWith("ErrorMailSummaryJob.sendPendingSummary"));
    }

    @Test
    void licenceStatusesFollowTheirEndDate() {
        Account account = account();
        // End dates relative to today: yesterday gives EXPIRED, three days ahead gives
        // EXPIRING_SOON, six months ahead stays ACTIVE. The exact threshold lies somewhere between
        // three days and six months and is not pinned here.
        License ended = licence(account, LicenseStatus.ACTIVE, LocalDate.now().minusDays(1));
        License endingSoon = licence(account, LicenseStatus.ACTIVE, LocalDate.now().plusDays(3));
        License running = licence(account, LicenseStatus.ACTIVE, LocalDate.now().plusMonths(6));

        licenseService.updateLicenseStatuses();

        assertThat(statusOf(ended)).isEqualTo(LicenseStatus.EXPIRED);
        assertThat(statusOf(endingSoon)).isEqualTo(LicenseStatus.EXPIRING_SOON);
        assertThat(statusOf(running)).isEqualTo(LicenseStatus.ACTIVE);
    }

    @Test
    void expiringLicenceIsMailedToItsAccountOwnerOnce() throws InterruptedException {
        Account account = account();
        License expiring = licence(account, LicenseStatus.ACTIVE, LocalDate.now().plusDays(3));
        // The mail is matched on this address, which account() set on the user that created the
        // account.
        String owner = account.getCreatedBy().getEmail();

        licenseService.sendExpirationNotifications();

        assertThat(awaitMailsTo(owner, 1, 10_000)).isEqualTo(1);
        // The licence is flagged once mailed, which is what the second run below must respect.
        assertThat(licenses.findById(expiring.getId()).orElseThrow().isExpirationNotificationSent()).isTrue();

        licenseService.sendExpirationNotifications();
        // Waiting up to 2 s for a second mail and still counting one shows the second run sent
        // nothing. The short limit is how long the test is willing to wait for a mail that should
        // never arrive.
        assertThat(awaitMailsTo(owner, 2, 2_000)).isEqualTo(1);
    }

    @Test
    void paidPaymentActivatesItsLicenceAndAnUnansweredOverdueOneIsLeftOpen() {
        Account account = account();
        License paidFor = licence(account, LicenseStatus.PENDING_PAYMENT, LocalDate.now().plusMonths(1));
        // A PAID payment with no expiry, whose licence still waits for payment.
        Payment paid = payment(paidFor, PaymentStatus.PAID, null);
        License waiting = licence(account, LicenseStatus.PENDING_PAYMENT, LocalDate.now().plusMonths(1));
        // An OPEN payment whose expiresAt lies an hour in the past, so it is overdue.
        Payment overdue = payment(waiting, PaymentStatus.OPEN, LocalDateTime.now().minusHours(1));

        // Each job is run once, over the payments of this test and of any other test alike.
        paymentService.processUnprocessedPayments();
        paymentService.expireOldPayments();

        assertThat(payments.findById(paid.getId()).orElseThrow().isProcessed()).isTrue();
        // Processing the paid payment moves the licence it points to from PENDING_PAYMENT to
        // ACTIVE.
        assertThat(statusOf(paidFor)).isEqualTo(LicenseStatus.ACTIVE);
        // the provider (not enabled in the tests) gives no answer: nothing is forced to EXPIRED
        assertThat(payments.findById(overdue.getId()).orElseThrow().getStatus()).isEqualTo(PaymentStatus.OPEN);
        assertThat(statusOf(waiting)).isEqualTo(LicenseStatus.PENDING_PAYMENT);
    }

    @Test
    void unactivatedRegistrationsAreRemovedOnceTheirLinkExpired() {
        // A request 60 days old is past its link's lifetime; one made now is not. The cut-off lies
        // somewhere in between.
        PendingRegistration old = registration(Instant.now().minus(Duration.ofDays(60)));
        PendingRegistration recent = registration(Instant.now());

        registrationCleanup.removeExpired();

        assertThat(registrations.findById(old.getId())).isEmpty();
        assertThat(registrations.findById(recent.getId())).isPresent();
    }

    /**
     * The owner is saved before being set as createdBy, so the account points to a stored user
     * whose email receives the expiry mail.
     */
    private Account account() {
        User owner = new User("jobs-" + run);
        owner.setEmail("jobs-" + run + "@example.test");
        Account account = new Account("Jobs " + run);
        account.setCreatedBy(users.save(owner));
        return accounts.save(account);
    }

    private License licence(Account account, LicenseStatus status, LocalDate end) {
        // A new formula is saved for every licence, priced at ten and named with the run id.
        SubscriptionFormula formula = formulas.save(new SubscriptionFormula("Jobs " + run, null, BigDecimal.TEN, 1));
        // The licence starts one month before the given end date, so only the end date differs
        // between the fixtures.
        return licenses.save(new License(account, formula, status, end.minusMonths(1), end));
    }

    private LicenseStatus statusOf(License licence) {
        return licenses.findById(licence.getId()).orElseThrow().getStatus();
    }

    /**
     * The payment is tied to the licence twice, as an entity and through entityReference holding
     * the licence id as text. The random "tr_" provider id keeps every payment distinct.
     */
    private Payment payment(License licence, PaymentStatus status, LocalDateTime expiresAt) {
        Payment payment = new Payment();
        payment.setAccount(licence.getAccount());
        payment.setLicense(licence);
        payment.setProvider("Mollie");
        payment.setProviderPaymentId("tr_" + UUID.randomUUID());
        payment.setStatus(status);
        payment.setAmount(BigDecimal.TEN);
        payment.setCurrency("EUR");
        payment.setPaymentType("LICENSE");
        payment.setEntityReference(licence.getId().toString());
        payment.setExpiresAt(expiresAt);
        return payments.save(payment);
    }

    private PendingRegistration registration(Instant requestedAt) {
        PendingRegistration registration = new PendingRegistration();
        // A random email and token per registration, so the two rows of a test never clash.
        registration.setEmail("pending-" + UUID.randomUUID() + "@example.test");
        registration.setToken(UUID.randomUUID().toString());
        registration.setRequestedAt(requestedAt);
        return registrations.save(registration);
    }

    /** The number of mails redirected from the address, once there are the wanted number or the time is up. */
    private long awaitMailsTo(String address, long wanted, long millis) throws InterruptedException {
        // Counts the matching mails at once, then again every 200 ms, until there are at least
        // wanted or millis have passed. It returns the last count, which can fall short of wanted
        // when time runs out.
        long count = 0;
        for (long end = System.currentTimeMillis() + millis; count < wanted && System.currentTimeMillis() < end; Thread.sleep(200)) {
            count = Arrays.stream(greenMail.getReceivedMessages()).filter(mail -> subjectOf(mail).contains(address)).count();
        }
        return count;
    }

    /**
     * Wraps the checked MessagingException so the subject can be read inside a stream lambda.
     */
    private static String subjectOf(MimeMessage message) {
        try {
            return message.getSubject();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }
}
