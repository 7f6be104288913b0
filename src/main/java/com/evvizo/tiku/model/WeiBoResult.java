/*
 * Pairs the reply's result code with a Statuses wrapper whose only list holds the page's tweets,
 * reached as getResult().getStatuses(); neither level has setters.
 */
package com.evvizo.tiku.model;

import java.util.List;

/**
 * A page of tweets.
 */
public class WeiBoResult {

    private String resultcode;
    private Statuses result;

    public String getResultcode() {
        return resultcode;
    }

    public Statuses getResult() {
        return result;
    }

    public static class Statuses {
        private List<WeiBoStatus> statuses;

        public List<WeiBoStatus> getStatuses() {
            return statuses;
        }
    }
}
