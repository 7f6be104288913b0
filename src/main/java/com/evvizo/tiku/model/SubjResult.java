/*
 * Pairs a reply's result code with a ChangeResult payload, both read-only.
 */
package com.evvizo.tiku.model;

public class SubjResult {

    private String resultcode;
    private ChangeResult result;

    public String getResultcode() {
        return resultcode;
    }

    public ChangeResult getResult() {
        return result;
    }
}
