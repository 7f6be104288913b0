/*
 * Read-only reply: a String result code and one Page.
 */
package com.evvizo.tiku.model;

import java.util.List;

/**
 * A page of news with the banners shown above it.
 */
public class NewsResult {

    private String resultcode;
    private Page result;

    public String getResultcode() {
        return resultcode;
    }

    public Page getResult() {
        return result;
    }

    /**
     * A page pairs the banner list with the news list, each read through its own getter.
     */
    public static class Page {
        private List<BannerModel> banners;
        private List<News> news;

        public List<BannerModel> getBanners() {
            return banners;
        }

        public List<News> getNews() {
            return news;
        }
    }
}
