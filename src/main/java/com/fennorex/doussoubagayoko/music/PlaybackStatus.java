/*
 * getStatus parses stored names with valueOf, so renaming a constant breaks reading values stored
 * under the old name.
 */
package com.fennorex.doussoubagayoko.music;

/**
 * The playlist manager's status, stored by name in its SharedPreferences.
 */
public enum PlaybackStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
