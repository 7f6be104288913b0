package com.evvizo.tiku.model;

/**
 * A video: its cover picture, video id and title.
 */
public class Medio {

    /**
     * pic is a single cover url here, not a list as in News.
     */
    private String pic;
    private String videoid;
    private String title;

    public String getPic() {
        return pic;
    }

    public String getVideoid() {
        return videoid;
    }

    public String getTitle() {
        return title;
    }
}
