/*
 * Shows a VedioLoadingFragment, created with no arguments, in the shared single-fragment
 * container.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.VedioLoadingFragment;

public class VedioLoadingActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new VedioLoadingFragment();
    }

}
