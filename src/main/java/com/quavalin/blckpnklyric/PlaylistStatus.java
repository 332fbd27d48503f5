/*
 * Enumerates the stages a playlist manager reports while loading, expanding and saving, including
 * their failure and cancel outcomes.
 */
package com.quavalin.blckpnklyric;

/**
 * Status of a playlist manager. The names are stored in preferences and sent in broadcasts, so
 * they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
