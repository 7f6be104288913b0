package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.TestUpProFragment;

/**
 * Profile editor: avatar, name, age and sex, uploaded by TestUpProFragment.
 */
public class MyDataActivity extends BaseFragmentActivity {

    /**
     * Supplies the only fragment this screen shows.
     */
    @Override
    protected Fragment createFragment() {
        return new TestUpProFragment();
    }
}
