package com.evvizo.tiku.model;

/**
 * A reply that did not fit the expected model: code and message.
 */
public class ErrorResult {

    private String resultcode;
    private String result;

    /**
     * The getter is spelled getResultCode, with a capital C, unlike getResultcode in the other
     * replies.
     */
    public String getResultCode() {
        return resultcode;
    }

    public String getResult() {
        return result;
    }
}
