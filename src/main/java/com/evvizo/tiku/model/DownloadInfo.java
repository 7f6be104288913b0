package com.evvizo.tiku.model;

/**
 * One row of the download list: title, status text, progress text and percent.
 */
public class DownloadInfo {

    private String title;
    private String statusInfo;
    private String progressText;
    /**
     * progress is an int percent; progressText holds its displayed form.
     */
    private int progress;

    public String getTitle() {
        return title;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public String getProgressText() {
        return progressText;
    }

    public int getProgress() {
        return progress;
    }
}
