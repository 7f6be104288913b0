package com.evvizo.tiku.callback;

/**
 * Result of a database write or a sync step.
 */
public interface OperationCallback {
    void onSuccess();

    /**
     * Carries the message describing why the write or sync step failed.
     */
    void onFailure(String errMessage);
}
