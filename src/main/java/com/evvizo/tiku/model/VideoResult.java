package com.evvizo.tiku.model;

import java.io.Serializable;

/**
 * A video sub-category; its abbreviation selects the video list.
 */
public class VideoResult implements Serializable {

    /**
     * Serializable, so a sub-category can go into an Intent or Bundle extra.
     */
    private String name;
    private String abbreviation;

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
}
