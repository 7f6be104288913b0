/*
 * Holds one comment as four strings, each with a getter and a setter, so a comment can be built or
 * edited in code as well as read. It implements Serializable, so it can be serialized as part of
 * the WeiBoStatus that lists it.
 */
package com.evvizo.tiku.model;

import java.io.Serializable;

/**
 * A comment on a tweet: its text, time and the commenter's name and avatar.
 */
public class WeiBoComment implements Serializable {

    private String text;
    private String created_at;
    private String screen_name;
    private String avatar_large;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getAvatar_large() {
        return avatar_large;
    }

    public void setAvatar_large(String avatar_large) {
        this.avatar_large = avatar_large;
    }
}
