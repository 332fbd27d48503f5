/*
 * Both switches return fixed values: the cache is always on, and restarting queued downloads is
 * always off.
 */
package com.quavalin.blckpnklyric;

/**
 * Switches of the audio cache.
 */
public final class CacheFlags {
    private CacheFlags() {
    }

    /** Downloads and cached files are allowed. */
    public static boolean isEnabled() {
        return true;
    }

    /** Queued downloads are restarted when the screens refresh their cache state. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
