/*
 * Pairs each TabHost tab with a fragment class and its arguments, stored by tab tag in insertion
 * order. Each tab's own content is an empty view, and the fragments live in the container given to
 * setup. On every tab change, one transaction hides the other tabs' fragments and shows the chosen
 * one, adding it on first selection, and then the outside listener is told. setup must run before
 * addTab, because it supplies the context, manager and container those later steps use.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A TabHost whose tabs are fragments: each tab's fragment is added once under the tab's tag, and
 * choosing a tab hides the others and shows it, so every tab keeps its fragment and its view.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private final Map<String, Class<?>> tabClasses = new LinkedHashMap<>();
    private final Map<String, Bundle> tabArgs = new LinkedHashMap<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private OnTabChangeListener onTabChangeListener;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        // The host listens to itself through the superclass. The public setter below only stores
        // the outside listener, so callers cannot displace this one.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        onTabChangeListener = listener;
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // An empty placeholder; the real content is the fragment inside containerId.
                return new View(context);
            }
        });
        // Reusing a tag overwrites the class and arguments stored for it.
        tabClasses.put(tabSpec.getTag(), clss);
        tabArgs.put(tabSpec.getTag(), args);
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every stored tag is visited. For example, with tags a, b and c and c chosen, a and b are
        // hidden if they were added, and c is either added or shown.
        for (String tag : tabClasses.keySet()) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (!tag.equals(tabId)) {
                if (fragment != null) {
                    transaction.hide(fragment);
                }
            } else if (fragment == null) {
                // The class is created by name with the tab's arguments. The tag lets
                // findFragmentByTag locate it on later changes.
                transaction.add(containerId, Fragment.instantiate(context, tabClasses.get(tag).getName(), tabArgs.get(tag)), tag);
            } else {
                transaction.show(fragment);
            }
        }
        // commit is asynchronous, so the fragment may not be findable immediately after this call.
        transaction.commit();
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }

    /**
     * The fragment of the tab with this tag; null while that tab has never been shown.
     */
    public Fragment getFragment(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }
}
