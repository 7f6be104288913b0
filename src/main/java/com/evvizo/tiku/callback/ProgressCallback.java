package com.evvizo.tiku.callback;

/**
 * Finished and total question counts of a directory.
 */
public interface ProgressCallback {
    /**
     * Both values count questions; callers computing a ratio must check total for zero.
     */
    void onProgress(long finished, long total);
}
