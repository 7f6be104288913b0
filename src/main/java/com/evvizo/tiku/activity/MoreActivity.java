package com.evvizo.tiku.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.evvizo.tiku.fragment.MoreFragment;

public class MoreActivity extends BaseFragmentActivity {
    /**
     * Stored so results can be forwarded; null if the fragment was restored instead of created.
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
        fragment.onActivityResult(requestCode, resultCode, data);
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
