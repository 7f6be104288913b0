/*
 * Login reply: a String result code and the UserInfo record it returns, both read-only.
 */
package com.evvizo.tiku.model;

public class LoginResult {

    private String resultcode;
    private UserInfo result;

    public String getResultcode() {
        return resultcode;
    }

    public UserInfo getResult() {
        return result;
    }
}
