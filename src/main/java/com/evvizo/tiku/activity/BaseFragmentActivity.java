/*
 * Base for activities that each show one fragment. onCreate builds a full-screen FrameLayout with
 * id R.id.content and adds the subclass's fragment under the tag "fragment". findCurrentFragment
 * later uses that tag to fetch it.
 */
package com.evvizo.tiku.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evvizo.tiku.R;

public abstract class BaseFragmentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp);
		layout.setId(R.id.content);
		setContentView(layout);
		// After a configuration change the fragment manager restores the tagged fragment itself,
		// so createFragment runs only when none is found; this avoids a second copy.
		if (findCurrentFragment() == null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.content, createFragment(), "fragment");

			transaction.commit();
		}
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        int id = item.getItemId();
        switch (id) {
            // The action-bar home button acts like Back, and other items return false without
            // calling super.
            case android.R.id.home:
                onBackPressed();
                success = true;
                break;
            default:
                success = false;
                break;
        }
        return success;
    }
	protected Fragment findCurrentFragment(){
		return getSupportFragmentManager()
				.findFragmentByTag("fragment");
	}
	protected abstract Fragment createFragment();

}
