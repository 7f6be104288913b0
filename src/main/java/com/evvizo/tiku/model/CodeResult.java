/*
 * Read-only reply: an int result code, not a String as in LoginResult, and a message.
 */
package com.evvizo.tiku.model;

public class CodeResult {

    private int resultcode;
    private String result;

    public int getResultcode() {
        return resultcode;
    }

    public String getResult() {
        return result;
    }
}
