/*
 * Question record with a getter and a setter for most fields; subjs and collect can only be read.
 * It is Serializable, so a question, along with its fields, can be written out as a serialized
 * object.
 */
package com.evvizo.tiku.model;

import java.io.Serializable;
import java.util.List;

/**
 * One question; type "1" single, "2" multiple, "3" fill-in, "4" short answer, "5" reading
 * (its sub-questions in subjs). Options a..h, answer as their letters.
 */
public class Question implements Serializable {

    /**
     * A long key kept apart from the id below; both can be set.
     */
    private long identifier;
    private long id;
    private String subject;
    private String answer;
    private String analysis;
    /**
     * Kept as a String code, so comparisons must use "1" to "5", not ints.
     */
    private String type;
    private String content_type;
    /**
     * Eight option slots, a to h, each with its own getter and setter; any slot never set stays
     * null.
     */
    private String a;
    private String b;
    private String c;
    private String d;
    private String e;
    private String f;
    private String g;
    private String h;
    /**
     * A long here, while Directory keeps its update_date as a String.
     */
    private long update_date;
    /**
     * frequency and accuracy are plain settable numbers with no range checks, so any int or float
     * value is accepted.
     */
    private int frequency;
    private float accuracy;
    /**
     * Sub-questions of a reading question; with no setter, the list is only read.
     */
    private List<Question> subjs;
    /**
     * A settable String; unlike collect, it has a setter.
     */
    private String parentAbb;
    /**
     * Readable only; no setter is declared.
     */
    private String collect;

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getG() {
        return g;
    }

    public void setG(String g) {
        this.g = g;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public long getUpdate_date() {
        return update_date;
    }

    public void setUpdate_date(long update_date) {
        this.update_date = update_date;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public List<Question> getSubjs() {
        return subjs;
    }

    public String getParentAbb() {
        return parentAbb;
    }

    public void setParentAbb(String parentAbb) {
        this.parentAbb = parentAbb;
    }

    public String getCollect() {
        return collect;
    }
}
