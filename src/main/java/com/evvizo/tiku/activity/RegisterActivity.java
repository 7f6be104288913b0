/*
 * Screen whose content is a new RegisterFragment, returned from the createFragment override.
 */
package com.evvizo.tiku.activity;

import android.support.v4.app.Fragment;

import com.evvizo.tiku.fragment.RegisterFragment;

public class RegisterActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new RegisterFragment();
    }
}
