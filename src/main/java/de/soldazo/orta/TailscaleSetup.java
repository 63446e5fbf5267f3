/*
 * Returns the Tailscale Android package name and builds its Play Store link from the same
 * constant, so the two always match.
 */
package de.soldazo.orta;

/** Paketname und Play-Store-Link der Tailscale-App. */
public final class TailscaleSetup {
    private static final String ANDROID_PACKAGE = "com.tailscale.ipn";

    private TailscaleSetup() {}

    public static String androidPackage() {
        return ANDROID_PACKAGE;
    }

    public static String playStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + ANDROID_PACKAGE;
    }
}
