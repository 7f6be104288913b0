/*
 * Read-only banner entry: a title, a list of picture strings and content, with getters and no
 * setters.
 */
package com.evvizo.tiku.model;

import java.util.List;

public class BannerModel {

    private String title;
    private List<String> pic;
    private String content;

    public String getTitle() {
        return title;
    }

    public List<String> getPic() {
        return pic;
    }

    public String getContent() {
        return content;
    }
}
