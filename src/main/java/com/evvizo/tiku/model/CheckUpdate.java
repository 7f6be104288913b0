package com.evvizo.tiku.model;

/**
 * Latest app version: download url, version code, lowest version still allowed, name and notes.
 */
public class CheckUpdate {

    /**
     * resultcode is an int here, unlike the String codes of most other replies, so compare it as a
     * number.
     */
    private int resultcode;
    private String url;
    private int versioncode;
    private int mincode;
    private String versionname;
    private String remark;

    public int getResultcode() {
        return resultcode;
    }

    public String getUrl() {
        return url;
    }

    public int getVersioncode() {
        return versioncode;
    }

    public int getMincode() {
        return mincode;
    }

    public String getVersionname() {
        return versionname;
    }

    public String getRemark() {
        return remark;
    }
}
