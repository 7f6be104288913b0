package com.evvizo.tiku.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.EditWeiBoFragment;

public class EditWeiBoActivity extends BaseFragmentActivity {
    private EditWeiBoFragment fragment;

    @Override
    protected Fragment createFragment() {
        // Both extras are passed as read; a missing one arrives as null.
        fragment=EditWeiBoFragment.newInstance(getIntent().getStringExtra("tag"),getIntent().getStringExtra("id"));
        return  fragment;
    }

    /**
     * Results skip super and go straight to the fragment tagged "fragment", the one created here
     * or, after a restore, the one the fragment manager restored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        findCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
