/*
 * Screen whose content is a new LoginFragment, returned from the createFragment override.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.LoginFragment;

public class LoginActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new LoginFragment();
    }
}
