/*
 * Each picture holds two nested Url wrappers around one string each, read as
 * getBmiddle().getUrl(). Both classes implement Serializable, so pictures serialize with their
 * status.
 */
package com.evvizo.tiku.model;

import java.io.Serializable;

/**
 * A tweet picture in middle and original size.
 */
public class WeiBoPic implements Serializable {

    private Url bmiddle;
    private Url original;

    public Url getBmiddle() {
        return bmiddle;
    }

    public Url getOriginal() {
        return original;
    }

    public static class Url implements Serializable {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
