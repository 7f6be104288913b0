/*
 * Mutable download record with a getter and a setter for every field, among them a file name, a
 * user name and a time value.
 */
package com.evvizo.tiku.model;

/**
 * A video download: bytes done (start) of total (end); status 200 downloading, 300 waiting or
 * paused, 400 finished.
 */
public class Download {

    /**
     * A String id, unlike the long id in Question.
     */
    private String id;
    /**
     * Progress is start over end: 512 of 2048 bytes, for example, is 25%. An end of zero gives no
     * usable ratio.
     */
    private long start;
    private long end;
    private long time;
    private String filename;
    private int vediostatus;
    private String username;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getVediostatus() {
        return vediostatus;
    }

    public void setVediostatus(int vediostatus) {
        this.vediostatus = vediostatus;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
