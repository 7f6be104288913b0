/*
 * Binds each of the five tabs to a tag string, the Fragment class to show, a drawable resource and
 * a string resource. values() returns them in declaration order, one to five, so any code that
 * walks it gets the same tab order every time. All four fields are final and set only by the
 * constructor, so each tab's data is fixed for the life of the app.
 */
package com.evvizo.tiku.model;

import com.evvizo.tiku.R;
import com.evvizo.tiku.fragment.CommunityFragment;
import com.evvizo.tiku.fragment.InformationFragment;
import com.evvizo.tiku.fragment.MoreFragment;
import com.evvizo.tiku.fragment.VideosFragment;
import com.evvizo.tiku.fragment.XiTiFragment;

/**
 * The five tabs of MainActivity: tab tag, fragment class, icon and label.
 */
public enum TabEntity {
    one("one", InformationFragment.class, R.drawable.tab_one, R.string.tab_one),
    two("two", XiTiFragment.class, R.drawable.tab_two, R.string.tab_two),
    three("three", CommunityFragment.class, R.drawable.tab_three, R.string.tab_three),
    four("four", VideosFragment.class, R.drawable.tab_four, R.string.tab_four),
    five("five", MoreFragment.class, R.drawable.tab_five, R.string.tab_five);

    private final String stringId;
    /**
     * A Class rather than an instance, so a fragment is only created by the code that builds the
     * tab.
     */
    private final Class<?> clss;
    private final int imageId;
    private final int strId;

    TabEntity(String stringId, Class<?> clss, int imageId, int strId) {
        this.stringId = stringId;
        this.clss = clss;
        this.imageId = imageId;
        this.strId = strId;
    }

    public String getStringId() {
        return stringId;
    }

    public Class<?> getClss() {
        return clss;
    }

    public int getImageId() {
        return imageId;
    }

    public int getStrId() {
        return strId;
    }
}
