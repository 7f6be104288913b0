/*
 * Shows an AnswerFragment in BaseFragmentActivity's single-fragment container, building it from
 * values the starting Intent carries.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.AnswerFragment;

import java.util.Map;

public class AnswerActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return createAnswerFragment();
    }
    protected AnswerFragment createAnswerFragment(){
        // Missing long extras default to 0, and the "directory_maps" extra is cast to a raw Map.
        return AnswerFragment.newInstance((Map) getIntent().getSerializableExtra("directory_maps"),
                getIntent().getStringExtra("question_data"),
                getIntent().getStringExtra("directory"),
                getIntent().getLongExtra("identifier",0),
                getIntent().getLongExtra("page",0)
        );
    }
}
