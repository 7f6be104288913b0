package com.evvizo.tiku.model;

import java.util.List;

/**
 * Changes to a question set: status "n" none, "u" update, "d" deleted; new questions, and the
 * questions of the following or preceding types.
 */
public class ChangeResult {

    /**
     * status is compared as text. A list or group that never receives a value stays null, so check
     * before iterating.
     */
    private String status;
    private List<Question> update;
    private List<Question> newsubject;
    private NewSubj nexttype;
    private NewSubj beforetype;

    public String getStatus() {
        return status;
    }

    public List<Question> getUpdate() {
        return update;
    }

    public List<Question> getNewsubject() {
        return newsubject;
    }

    public NewSubj getNexttype() {
        return nexttype;
    }

    public NewSubj getBeforetype() {
        return beforetype;
    }
}
