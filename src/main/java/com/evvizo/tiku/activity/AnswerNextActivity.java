/*
 * Shows an AnswerNextFragment in the shared single-fragment container, built from extras of the
 * starting Intent.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.AnswerNextFragment;
import com.evvizo.tiku.model.Question;

public class AnswerNextActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return createAnswerNextFragment();
    }
    protected AnswerNextFragment createAnswerNextFragment(){
        // A missing "que_num" extra gives 0, and a missing Question extra is passed on as null.
        return AnswerNextFragment.newInstance((Question) getIntent().getSerializableExtra("questions"),
                getIntent().getIntExtra("que_num",0),
                (Question) getIntent().getSerializableExtra("read_content"),
                getIntent().getStringExtra("parentname"));
    }
}
