package com.syrania.operamusicradio;

/**
 * Status of a PlaylistManager's last operation, kept in its shared preferences under "STATUS".
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    /**
     * On restart, Radio249835 re-expands when it reads EXPANDED and reloads when it reads SAVED.
     */
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
