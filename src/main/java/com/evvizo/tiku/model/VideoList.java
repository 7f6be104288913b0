/*
 * Holds seven read-only strings describing one video entry. The teacher's name and image, the
 * title and the large image are kept as given. created_at also stays an unparsed string, and
 * videouri is the id the video host knows the video by.
 */
package com.evvizo.tiku.model;

/**
 * One video of a list; videouri is its video id at the video host.
 */
public class VideoList {

    private String teacher;
    private String teacher_image;
    private String created_at;
    private String videoname;
    private String large_image;
    private String videouri;
    private String type;

    public String getTeacher() {
        return teacher;
    }

    public String getTeacher_image() {
        return teacher_image;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getVideoname() {
        return videoname;
    }

    public String getLarge_image() {
        return large_image;
    }

    public String getVideouri() {
        return videouri;
    }

    public String getType() {
        return type;
    }
}
