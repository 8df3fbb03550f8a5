package com.dramelix.SebastianYatraSinInternet;

/**
 * Where the playlist manager stands with loading, expanding and saving. Stored by name, so the
 * names must not change.
 */
public enum PlaylistStatus
{
    /**
     * Renaming any constant breaks values already stored under its old name.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
