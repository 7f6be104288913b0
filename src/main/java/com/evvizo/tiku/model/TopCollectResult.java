package com.evvizo.tiku.model;

import java.util.List;

/**
 * Reply of the most-collected and most-wrong lists.
 */
public class TopCollectResult {

    private String resultcode;
    /**
     * A bare list here, unlike QuestionResult, which wraps it in subjs.
     */
    private List<Question> result;

    public String getResultcode() {
        return resultcode;
    }

    public List<Question> getResult() {
        return result;
    }
}
