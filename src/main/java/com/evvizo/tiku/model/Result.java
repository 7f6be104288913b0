package com.evvizo.tiku.model;

/**
 * Reply whose result is a message or any other value.
 */
public class Result {

    private String resultcode;
    /**
     * Declared as Object, so callers must check its type before casting it.
     */
    private Object result;

    public String getResultcode() {
        return resultcode;
    }

    public Object getResult() {
        return result;
    }
}
