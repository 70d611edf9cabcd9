/*
 * Names every state a playlist manager reports for loading, expanding and saving. Each of the
 * three has an in-progress, success, error and cancelled form.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * Progress and outcome of a playlist manager's last request. The managers store it by name() in
 * shared preferences, so a constant must not be renamed once stored.
 */
public enum LoadStatus {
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
