/*
 * Read-only groups of questions, with one list field per type, so another type would need its own
 * field and getter.
 */
package com.evvizo.tiku.model;

import java.util.List;

/**
 * Questions grouped by type "1".."5".
 */
public class NewSubj {

    /**
     * Named type1 to type5 rather than held in a map, so callers pick a list by calling its
     * getter.
     */
    private List<Question> type1;
    private List<Question> type2;
    private List<Question> type3;
    private List<Question> type4;
    private List<Question> type5;

    public List<Question> getType1() {
        return type1;
    }

    public List<Question> getType2() {
        return type2;
    }

    public List<Question> getType3() {
        return type3;
    }

    public List<Question> getType4() {
        return type4;
    }

    public List<Question> getType5() {
        return type5;
    }
}
