/*
 * Holds the user's id, token, phone, password, name, age, sex and avatar URL, all as strings. Id
 * and token have getters but no setters, so nothing in this class can change them; the other six
 * can be set. Because it implements Serializable, the whole object can be stored with
 * PrefsHelper.saveObject and read back with readObject.
 */
package com.evvizo.tiku.model;

import java.io.Serializable;

/**
 * The logged-in user; cached in the preferences under "userinfos".
 */
public class UserInfo implements Serializable {

    private String id;
    private String token;
    private String phone;
    private String pwd;
    private String name;
    private String age;
    private String sex;
    private String header_url;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getName() {
        return name;
    }

    public String getAge() {
        return age;
    }

    public String getSex() {
        return sex;
    }

    public String getHeader_url() {
        return header_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setHeader_url(String header_url) {
        this.header_url = header_url;
    }
}
