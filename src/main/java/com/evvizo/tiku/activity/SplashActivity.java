package com.evvizo.tiku.activity;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.SplashFragment;

/**
 * Launcher; SplashFragment asks for the phone state through this activity, so its result is
 * handed on to the fragment.
 */
public class SplashActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new SplashFragment();
    }

    /**
     * Code 10 is SplashFragment's request made through this activity. Other codes only go to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests made by the fragment itself carry a higher code and are delivered by super.
        if (requestCode == 10 && findCurrentFragment() != null) {
            findCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
