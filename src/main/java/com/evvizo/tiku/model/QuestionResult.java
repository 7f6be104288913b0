/*
 * Pairs the reply's result code with a Subjs wrapper whose only list holds the set's questions,
 * reached as getResult().getSubjs().
 */
package com.evvizo.tiku.model;

import java.util.List;

/**
 * Reply with the questions of one set.
 */
public class QuestionResult {

    private String resultcode;
    private Subjs result;

    public String getResultcode() {
        return resultcode;
    }

    public Subjs getResult() {
        return result;
    }

    public static class Subjs {
        private List<Question> subjs;

        public List<Question> getSubjs() {
            return subjs;
        }
    }
}
