/*
 * Decides whether a stored time sample is usable: same boot, positive UTC, and taken under 15
 * minutes ago on the elapsed-realtime clock.
 */
package me.quameren.shotiq.hub;

final class MarketplaceTimeWindow {
    static boolean valid(long utc, long elapsed, long current, int storedBoot,
                         int currentBoot) {
        return utc > 0 && elapsed >= 0 && current >= elapsed
                && current - elapsed < 15L * 60000L && currentBoot >= 0
                && storedBoot == currentBoot;
    }
}
