/*
 * Stores an optional expiry and reports whether sharing is active at a given millisecond time.
 */
package de.soldazo.orta;

/** Ohne Ablaufzeit immer aktiv, sonst bis ausschließlich expiresAtMillis. */
public final class ShareWindow {
    private final Long expiresAtMillis;

    public ShareWindow(Long expiresAtMillis) {
        this.expiresAtMillis = expiresAtMillis;
    }

    public boolean isActiveAt(long nowMillis) {
        // Example: an expiry of 1000 gives true at 999 and false at 1000.
        return expiresAtMillis == null || nowMillis < expiresAtMillis;
    }
}
