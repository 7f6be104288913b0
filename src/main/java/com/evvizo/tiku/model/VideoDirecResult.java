/*
 * Pairs a reply's result code with the list of video categories, each holding its sub-categories.
 */
package com.evvizo.tiku.model;

import java.util.List;

/**
 * Reply with the video categories.
 */
public class VideoDirecResult {

    private String resultcode;
    private List<VideoDirec> result;

    public String getResultcode() {
        return resultcode;
    }

    public List<VideoDirec> getResult() {
        return result;
    }
}
