/*
 * Names one state per step of a playlist's load, expand and save, with each step's outcomes.
 */
package com.meldelia.ladan;

/**
 * The statuses that Audio425749_PlaylistManager stores and broadcasts.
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
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
