package be.tallenex.vaadincommon.core.ui.components.masterdetail.state;

import be.tallenex.vaadincommon.core.services.UserUiStateService;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The remember/restore/reset wiring for a split layout divider. Once the user drags it, the
 * position is remembered and restored from the state service.
 *
 * <p>The {@link UserUiStateService} is supplied lazily and may be {@link Optional#empty()} when
 * there is no signed-in account; every read/write/reset then becomes a quiet no-op and the
 * position simply falls back to the given default. A corrupt or blank stored value never fails
 * the page — {@link #positionOr(double)} falls back to the default.
 *
 * <p>The position is stored as a plain decimal percentage (no JSON wrapper) — one number per
 * key — and clamped to a [10, 90] range on remembering so no incoming value can collapse a pane
 * to an unusable sliver.
 */
public final class SplitterPositionPersister {

    private static final Logger log = LoggerFactory.getLogger(SplitterPositionPersister.class);

    /** The minimum allowed divider position, in percent — guards against a degenerate sliver. */
    public static final double MIN_POSITION = 10.0;
    /** The maximum allowed divider position, in percent — guards against a degenerate sliver. */
    public static final double MAX_POSITION = 90.0;

    private final String stateKey;
    private final Supplier<Optional<UserUiStateService>> serviceSupplier;

    /**
     * @param stateKey        the key under which the position is stored
     * @param serviceSupplier resolves the signed-in account's state service lazily, each
     *                        call
     */
    public SplitterPositionPersister(String stateKey,
                                     Supplier<Optional<UserUiStateService>> serviceSupplier) {
        this.stateKey = stateKey;
        this.serviceSupplier = serviceSupplier;
    }

    /**
     * The remembered divider position in percent, or {@code defaultPosition} when nothing
     * has been remembered yet, the value is unreadable, or there is no signed-in account
     * (safe fallback).
     */
    public double positionOr(double defaultPosition) {
        // The supplier is asked on every read, so a sign-in or sign-out between calls is picked
        // up. Any step may come back empty (no service, nothing stored, not a number), and then
        // the default is used.
        return serviceSupplier.get()
                .flatMap(pref -> pref.getRaw(stateKey))
                .flatMap(SplitterPositionPersister::parse)
                .orElse(defaultPosition);
    }

    /**
     * Remember {@code position} (percent) for the signed-in account. Clamped to
     * [{@value #MIN_POSITION}, {@value #MAX_POSITION}]. A silent no-op when there is no
     * signed-in account.
     */
    public void remember(double position) {
        // Clamping happens only on write. For example 3.0 is stored as 10.0 and 95.0 as 90.0. A
        // stored value read back through positionOr is returned as parsed, without clamping.
        double clamped = Math.min(Math.max(position, MIN_POSITION), MAX_POSITION);
        serviceSupplier.get()
                .ifPresent(pref -> pref.putRaw(stateKey, String.valueOf(clamped)));
    }

    /**
     * Forget the remembered position so the next {@link #positionOr(double)} falls back to the
     * default. A silent no-op when there is no signed-in account.
     */
    public void reset() {
        // This writes an empty string instead of removing the key. parse treats blank as "nothing
        // saved", so positionOr returns the default.
        serviceSupplier.get().ifPresent(pref -> pref.putRaw(stateKey, ""));
    }

    /**
     * Parse a stored position, tolerating anything that is not a clean decimal — a bad
     * stored value must never break layout restoration. Blank input is "nothing saved",
     * not an error, so it falls back to the default silently.
     */
    private static Optional<Double> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            // Surrounding whitespace is tolerated, so " 42.5 " reads as 42.5.
            return Optional.of(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            // The raw stored value is logged so an unreadable entry can be identified. The caller
            // then falls back to the default.
            log.warn("Ignoring unreadable splitter position '{}': {}", value, e.getMessage());
            return Optional.empty();
        }
    }
}
