package com.evvizo.tiku.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.WeiBoDetailFragment;
import com.evvizo.tiku.model.WeiBoStatus;

public class WeiBoDetailActivity extends BaseFragmentActivity {
    private WeiBoDetailFragment fragment;

    @Override
    protected Fragment createFragment() {
        // Field set only here; after a restore it stays null, so results go to the tagged fragment.
        fragment=WeiBoDetailFragment.newInstance((WeiBoStatus) getIntent().getSerializableExtra("detail"));
        return fragment;
    }
    /**
     * Results bypass super and go straight to the tagged fragment with all codes unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        findCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
