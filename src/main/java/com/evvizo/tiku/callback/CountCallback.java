/*
 * Callback carrying one long count back to its caller via onCount.
 */
package com.evvizo.tiku.callback;

public interface CountCallback {
    void onCount(long count);
}
