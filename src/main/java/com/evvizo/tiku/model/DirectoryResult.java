/*
 * Reply of a String result code and a wrapper object whose items list holds Directory nodes.
 */
package com.evvizo.tiku.model;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the directory-tree request.
 */
public class DirectoryResult {

    private String resultcode;
    private Items result;

    public String getResultcode() {
        return resultcode;
    }

    public Items getResult() {
        return result;
    }

    /**
     * Nested wrapper, so the tree sits one level down, under result.items, rather than directly in
     * result.
     */
    public static class Items implements Serializable {
        private List<Directory> items;

        public List<Directory> getItems() {
            return items;
        }
    }
}
