package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.SaveException;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Enforces the seat ({@code users}) dimension of the current per-account {@link License}.
 * Limits are {@code empty} (no limit) when licensing is not required, the account has no
 * current license, or the license has no {@code users} dimension.
 */
@Service
@Transactional(readOnly = true)
public class UserSeatService {

    /** License dimension key for the per-account seat allowance. */
    public static final String USERS_DIMENSION = "users";

    private final LicenseRepository licenseRepository;
    private final AccountUserRepository accountUserRepository;
    private final CommonApplicationProperties commonApplicationProperties;

    public UserSeatService(LicenseRepository licenseRepository,
                           AccountUserRepository accountUserRepository,
                           CommonApplicationProperties commonApplicationProperties) {
        this.licenseRepository = licenseRepository;
        this.accountUserRepository = accountUserRepository;
        this.commonApplicationProperties = commonApplicationProperties;
    }

    /** Seat limit of the account's ungrouped license; {@code empty} when unlimited or unlicensed. */
    public OptionalInt seatLimit(Long accountId) {
        return seatLimit(accountId, LicenseLine.withoutGroup());
    }

    /** Remaining seats of the ungrouped license; {@code empty} when unlimited or unlicensed. */
    public OptionalInt freeSeats(Long accountId) {
        OptionalInt limit = seatLimit(accountId);
        if (limit.isEmpty()) {
            return OptionalInt.empty();
        }

        // Used seats can exceed the limit, for example after the limit is lowered, so the result
        // is clamped at zero. With a limit of 5 and 7 used, this gives 0, not -2. After clamping
        // the value is at most the limit, so the cast to int cannot overflow.
        return OptionalInt.of((int) Math.max(0L, limit.getAsInt() - usedSeats(accountId, LicenseLine.withoutGroup())));
    }

    /** Rejects a seat-consuming change once the ungrouped limit is reached. */
    public void assertSeatAvailable(Long accountId) throws SaveException {
        assertSeatAvailable(accountId, LicenseLine.withoutGroup());
    }

    /** Seat limit of the line's group license, or of the ungrouped license when the line has no group. */
    public OptionalInt seatLimit(Long accountId, LicenseLine line) {
        // With licensing switched off there is never a limit, whatever licenses exist.
        if (!commonApplicationProperties.isLicenseRequired()) {
            return OptionalInt.empty();
        }
        Optional<License> current = line.groupId() == null
                ? licenseRepository.findCurrentLicenseWithoutGroup(accountId)
                : licenseRepository.findCurrentLicenseInGroup(accountId, line.groupId());
        Integer users = current.map(license -> license.getDimensionCount(USERS_DIMENSION)).orElse(null);
        // A missing users dimension means no limit. A count of 0 is a real limit that rejects
        // every seat-consuming change.
        return users == null ? OptionalInt.empty() : OptionalInt.of(users);
    }

    /**
     * Consumed seats visible from {@code line}. A specific group counts only members in that
     * group; without a group, members of licence groups are excluded.
     */
    public long usedSeats(Long accountId, LicenseLine line) {
        if (line.groupId() != null) {
            return accountUserRepository.countActiveSeatsInGroup(accountId, line.groupId());
        }

        // Members of licence groups count against their own group's pool, not the ungrouped one.
        // With no groups, every active seat is counted.
        Set<Long> licenceGroups = licenseRepository.findLicenceGroupIds(accountId);
        return licenceGroups.isEmpty()
                ? accountUserRepository.countActiveSeats(accountId)
                : accountUserRepository.countActiveSeatsOutsideGroups(accountId, licenceGroups);
    }

    /** Rejects a seat-consuming change in one pool once that pool's enforced limit is reached. */
    public void assertSeatAvailable(Long accountId, LicenseLine line) throws SaveException {
        OptionalInt limit = seatLimit(accountId, line);
        // The check runs before the new seat is taken, hence >=. With a limit of 5 and 5 used, the
        // change is rejected; with 4 used, it passes.
        if (limit.isPresent() && usedSeats(accountId, line) >= limit.getAsInt()) {
            throw new SaveException(Translations.translate("license.users-limit-reached", limit.getAsInt()));
        }
    }

    /** Rejects adding {@code joining} memberships at once when they would exceed the pool's limit. */
    public void assertSeatsAvailable(Long accountId, LicenseLine line, long joining) throws SaveException {
        OptionalInt limit = seatLimit(accountId, line);
        // Zero or negative joining never throws. With a limit of 5 and 3 used, joining 2 gives
        // exactly 5 and passes, while joining 3 is rejected.
        if (joining > 0 && limit.isPresent() && usedSeats(accountId, line) + joining > limit.getAsInt()) {
            throw new SaveException(Translations.translate("license.users-limit-reached", limit.getAsInt()));
        }
    }
}
