/*
 * Screen whose content is a new GuideFragment, returned from the createFragment override.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.GuideFragment;

public class GuideActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new GuideFragment();
    }
}
