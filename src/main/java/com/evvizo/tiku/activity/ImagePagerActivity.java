/*
 * Shows a list of image urls as swipeable pages, one ImageDetailFragment per url, opening at a
 * chosen index. The list and index both come from the starting intent, and the adapter reads the
 * list on every page request.
 */
package com.evvizo.tiku.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.evvizo.tiku.R;
import com.evvizo.tiku.fragment.ImageDetailFragment;

import java.util.ArrayList;

/**
 * Full-screen pictures: pages the urls of extra "image_urls", starting at "image_index".
 */
public class ImagePagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A FragmentStatePagerAdapter keeps fragments only for pages near the current one and
        // saves the state of the rest, so long picture lists stay light.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImageDetailFragment.newInstance(urls.get(position));
            }

            @Override
            public int getCount() {
                return urls.size();
            }
        });
        // Set after the adapter so the index maps to a real page; without the extra, paging starts
        // at the first picture.
        pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
    }
}
