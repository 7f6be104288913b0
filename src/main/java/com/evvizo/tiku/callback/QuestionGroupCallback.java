package com.evvizo.tiku.callback;

import com.evvizo.tiku.model.Question;

import java.util.List;
import java.util.Map;

/**
 * Questions of a set grouped by type (1..5).
 */
public interface QuestionGroupCallback {
    void onQuestionsLoaded(Map<Integer, List<Question>> questionMap);

    /**
     * Called instead of onQuestionsLoaded when the set has no questions.
     */
    void onNoData();
}
