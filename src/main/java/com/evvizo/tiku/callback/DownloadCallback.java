/*
 * Callback with one no-argument notification method, onDownloadActive.
 */
package com.evvizo.tiku.callback;

public interface DownloadCallback {
    void onDownloadActive();
}
