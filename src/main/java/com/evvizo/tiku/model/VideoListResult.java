/*
 * Pairs a reply's result code with a list of VideoList entries, read-only.
 */
package com.evvizo.tiku.model;

import java.util.List;

public class VideoListResult {

    private String resultcode;
    private List<VideoList> result;

    public String getResultcode() {
        return resultcode;
    }

    public List<VideoList> getResult() {
        return result;
    }
}
