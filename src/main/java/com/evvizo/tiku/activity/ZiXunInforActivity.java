/*
 * Shows a ZiXunInforFragment, created with no arguments, in the shared single-fragment container.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.ZiXunInforFragment;

public class ZiXunInforActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ZiXunInforFragment();
    }

}
