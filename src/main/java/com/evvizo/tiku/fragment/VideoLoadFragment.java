/*
 * Builds a two-page ViewPager holding a VedioLoadingFragment and a VedioLoadedFragment, with two
 * text tabs above it and a back icon that finishes the host activity. onCreateView inflates the
 * layout, binds the views and their listeners, then builds the pager. bindViews must run first
 * because the page-change listener writes to both tab fields. A tab click moves the pager to a
 * fixed index, and the page-change listener restyles both tabs for the selected page, so tabs and
 * pager stay in step whichever one the user touches.
 */
package com.evvizo.tiku.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvizo.tiku.R;

import java.util.ArrayList;
import java.util.List;

public class VideoLoadFragment extends BaseFragment {

    private TextView loadingTab, loadedTab;
    private ViewPager viewPager;
    private ImageView backIcon;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View contentView = layoutInflater.inflate(R.layout.fragment_video_load, viewGroup, false);
        bindViews(contentView);
        setupViewPager(contentView);
        return contentView;
    }

    private void bindViews(View contentView) {
        loadingTab = (TextView) contentView.findViewById(R.id.loading);
        loadedTab = (TextView) contentView.findViewById(R.id.loaded);
        // Indexes 0 and 1 match the order in which setupViewPager adds the pages to the list;
        // changing either order breaks the tab-to-page mapping.
        loadingTab.setOnClickListener(new TabClickListener(0));
        loadedTab.setOnClickListener(new TabClickListener(1));
        viewPager = (ViewPager) contentView.findViewById(R.id.paper);
        backIcon = (ImageView) contentView.findViewById(R.id.back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });
    }

    private void setupViewPager(View contentView) {
        viewPager = (ViewPager) contentView.findViewById(R.id.paper);
        VedioLoadingFragment vedioLoadingFragment = new VedioLoadingFragment();
        VedioLoadedFragment vedioLoadedFragment = new VedioLoadedFragment();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(vedioLoadingFragment);
        fragments.add(vedioLoadedFragment);
        // The child manager is used, so the two page fragments belong to this fragment and are
        // restored and reattached with it.
        viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager(), fragments));
        // This is set before the listener is added, so onPageSelected is not called for the first
        // page and the tabs keep the look they already have.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    @Override
    public void setupToolbar(View contentView, String title, int leftIcon) {
        super.setupToolbar(contentView, title, leftIcon);
    }

    public class FragmentAdapter extends FragmentPagerAdapter {
        /**
         * Keeps the caller's list as given; getItem indexes it directly, so valid positions run
         * from 0 to size minus 1, here 0 and 1.
         */
        final List<Fragment> fragments;

        public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Position 0 gives the left tab blue text on the pink left background and the right
            // tab white text on the transparent one; position 1 mirrors this. Any other position
            // leaves the tabs unchanged, which cannot occur with two pages.
            switch (position) {
                case 0:
                    loadedTab.setTextColor(Color.WHITE);
                    loadingTab.setTextColor(Color.parseColor("#1E90FF"));
                    loadedTab.setBackgroundResource(R.drawable.baike_btn_trans_right_f_96);
                    loadingTab.setBackgroundResource(R.drawable.baike_btn_pink_left_f_96);
                    break;
                case 1:
                    loadedTab.setTextColor(Color.parseColor("#1E90FF"));
                    loadingTab.setTextColor(Color.WHITE);
                    loadedTab.setBackgroundResource(R.drawable.baike_btn_pink_right_f_96);
                    loadingTab.setBackgroundResource(R.drawable.baike_btn_trans_left_f_96);
                    break;
            }
        }
    }

    public class TabClickListener implements View.OnClickListener {
        private int index = 0;

        public TabClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // A page change made here fires onPageSelected, which restyles the tabs, so the click
            // handler does not touch the tab views.
            viewPager.setCurrentItem(index);
        }
    }

}
