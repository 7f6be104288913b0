package com.evvizo.tiku.model;

import java.util.List;

/**
 * A video category and its sub-categories.
 */
public class VideoDirec {

    private String name;
    /**
     * Null when never set, so an absent list differs from an empty one.
     */
    private List<VideoResult> items;

    public String getName() {
        return name;
    }

    public List<VideoResult> getItems() {
        return items;
    }
}
