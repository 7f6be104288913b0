/*
 * Shows a CuoTiFragment in the shared single-fragment container, passing it the "select_fragment"
 * string extra, which is null when absent.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.CuoTiFragment;

public class CuoTiActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return createCuoTiFragment();
    }
    protected CuoTiFragment createCuoTiFragment(){
        return CuoTiFragment.newInstance(getIntent().getStringExtra("select_fragment"));
    }
}
