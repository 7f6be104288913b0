package com.evvizo.tiku.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.evvizo.tiku.fragment.MoreFragment;

public class MoreActivity extends BaseFragmentActivity {
    /**
     * The fragment created here; results reach it through the support activity, which knows the
     * request code of each fragment's start.
     */
    private MoreFragment fragment;

    @Override
    protected Fragment createFragment() {
        fragment=new MoreFragment();
        return  fragment;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Any touch reaching the activity, one the fragment views did not consume, closes the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

}
