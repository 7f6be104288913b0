/*
 * Callback delivering a list of questions, with onEmpty as a separate case.
 */
package com.evvizo.tiku.callback;

import com.evvizo.tiku.model.Question;

import java.util.List;

public interface QuestionListCallback {
    void onLoaded(List<Question> list);

    void onEmpty();
}
