/*
 * Read-only reply: a String result code and a list of Medio videos.
 */
package com.evvizo.tiku.model;

import java.util.List;

public class MedioResult {

    private String resultcode;
    private List<Medio> result;

    public String getResultcode() {
        return resultcode;
    }

    public List<Medio> getResult() {
        return result;
    }
}
