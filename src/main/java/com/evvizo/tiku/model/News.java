package com.evvizo.tiku.model;

import java.util.List;

/**
 * A news item; type picks the row layout ("2", "3", "4" or other), pic holds up to three image
 * urls, through is the view count.
 */
public class News {

    /**
     * type is compared as text. through is a String, so parse it before doing any arithmetic.
     */
    private String type;
    private String title;
    private String author;
    private String through;
    private String date;
    /**
     * May hold fewer than three urls, or be null.
     */
    private List<String> pic;
    private String content;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getThrough() {
        return through;
    }

    public String getDate() {
        return date;
    }

    public List<String> getPic() {
        return pic;
    }

    public String getContent() {
        return content;
    }
}
