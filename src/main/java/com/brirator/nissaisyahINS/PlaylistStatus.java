package com.brirator.nissaisyahINS;

/**
 * Status of the last request that a playlist manager handled.
 */
public enum PlaylistStatus {
    /**
     * Grouped by request: loading, then expanding, then saving.
     */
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
