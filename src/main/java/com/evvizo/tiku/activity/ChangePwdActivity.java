/*
 * Screen whose content is a new ChangePwdFragment, returned from the createFragment override.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.ChangePwdFragment;

public class ChangePwdActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ChangePwdFragment();
    }
}
