package com.qualevan.liriklaguostikatancinta.donate;

/**
 * Where a PlaylistManager's last load, expand or save stands; kept in shared preferences.
 */
enum LoadStatus {
    /**
     * Load, expand and save each have a running, done and error value; save has no cancelled one.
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
