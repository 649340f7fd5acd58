package com.dordarix.jefactorymp3;

/**
 * Where the playlist manager's work stands. The manager keeps the name of the last one in its
 * preferences and sends it with its not-loaded and error broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** A loaded file was young enough to use. */
    FRESH,
    /** A loaded file was older than the maximum age, or dated in the future. */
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
