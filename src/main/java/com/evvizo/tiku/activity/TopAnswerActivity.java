/*
 * Shows a TopAnswerFragment in the shared single-fragment container, built from the "questions"
 * Question extra and the "que_num" int, which defaults to 0.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.TopAnswerFragment;
import com.evvizo.tiku.model.Question;

public class TopAnswerActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return createTopAnswerFragment();
    }
    protected TopAnswerFragment createTopAnswerFragment(){
        return TopAnswerFragment.newInstance((Question) getIntent().getSerializableExtra("questions"),
                getIntent().getIntExtra("que_num",0));
    }
}
