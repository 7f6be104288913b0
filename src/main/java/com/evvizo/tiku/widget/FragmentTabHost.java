package com.evvizo.tiku.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;

/**
 * The support FragmentTabHost, which adds each tab's fragment under the tab's tag, with a way to
 * reach that fragment.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {
    private FragmentManager fragmentManager;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup(context, manager, containerId);
        fragmentManager = manager;
    }

    /**
     * The fragment of the tab with this tag; null while that tab has never been shown.
     */
    public Fragment getFragment(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }
}
