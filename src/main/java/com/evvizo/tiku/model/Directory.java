/*
 * Mutable tree node with setters for most fields; items holds child nodes and can only be read,
 * while num can only be set.
 */
package com.evvizo.tiku.model;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the question-directory tree; num/ised are the local total/finished counts.
 */
public class Directory implements Serializable {

    /**
     * A long key kept alongside the String id; both have setters.
     */
    private long identifier;
    private String id;
    private String abbreviate;
    private String name;
    /**
     * Kept as a String, not a number.
     */
    private String subdirlen;
    private String update_date;
    /**
     * Written only through setNum; no getter is declared.
     */
    private long num;
    /**
     * Readable and writable, so num minus ised gives the questions left: 40 and 15, for example,
     * leave 25.
     */
    private long ised;
    /**
     * Child nodes of the same type; with no setter, the list is only read as delivered.
     */
    private List<Directory> items;

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAbbreviate() {
        return abbreviate;
    }

    public void setAbbreviate(String abbreviate) {
        this.abbreviate = abbreviate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubdirlen() {
        return subdirlen;
    }

    public void setSubdirlen(String subdirlen) {
        this.subdirlen = subdirlen;
    }

    public String getUpdate_date() {
        return update_date;
    }

    public void setUpdate_date(String update_date) {
        this.update_date = update_date;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public long getIsed() {
        return ised;
    }

    public void setIsed(long ised) {
        this.ised = ised;
    }

    public List<Directory> getItems() {
        return items;
    }
}
