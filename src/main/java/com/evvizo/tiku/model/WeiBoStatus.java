/*
 * Holds one tweet: its id, author, text and time as strings, the like and comment counts, the
 * viewer's own like state, the author's User record, and lists of WeiBoPic and WeiBoComment. Only
 * the like state and the like count have setters, so they are the only fields code can change on a
 * status it already holds. Every class of this package reachable from it implements Serializable,
 * so a status, its pictures and its comments can be serialized together.
 */
package com.evvizo.tiku.model;

import java.io.Serializable;
import java.util.List;

/**
 * One tweet; text is hex-escaped, attitudes_status 1 = liked by me.
 */
public class WeiBoStatus implements Serializable {

    private String id;
    private String author;
    private String text;
    private String created_at;
    private int attitudes_count;
    private int comments_count;
    /**
     * Read with attitudes_count: changing one through its setter does not update the other.
     */
    private int attitudes_status;
    private User user;
    private List<WeiBoPic> pics;
    private List<WeiBoComment> comments;

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    public String getCreated_at() {
        return created_at;
    }

    public int getAttitudes_count() {
        return attitudes_count;
    }

    public int getComments_count() {
        return comments_count;
    }

    public int getAttitudes_status() {
        return attitudes_status;
    }

    public void setAttitudes_status(int attitudes_status) {
        this.attitudes_status = attitudes_status;
    }

    public void setAttitudes_count(int attitudes_count) {
        this.attitudes_count = attitudes_count;
    }

    public User getUser() {
        return user;
    }

    public List<WeiBoPic> getPics() {
        return pics;
    }

    public List<WeiBoComment> getComments() {
        return comments;
    }

    /** The author of a tweet. */
    public static class User implements Serializable {
        private String id;
        private String screen_name;
        private String avatar_large;
        private String avatar_hd;

        public String getId() {
            return id;
        }

        public String getScreen_name() {
            return screen_name;
        }

        public String getAvatar_large() {
            return avatar_large;
        }

        public String getAvatar_hd() {
            return avatar_hd;
        }
    }
}
