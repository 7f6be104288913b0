/*
 * Stacks a ViewPager under a one-line title strip on its bottom edge. Pages are image views built
 * through a BannerAdapter, and each page change asks the adapter to write that page's title.
 * setBannerAdapter builds the pages, and refresh rebuilds them after the adapter's list changes.
 */
package com.evvizo.tiku.widget.banners;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvizo.tiku.adapter.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner: a pager of images with the current item's title along the bottom edge.
 */
public class Banner extends FrameLayout {
    private ViewPager viewPager;
    private TextView titleView;
    /**
     * Must be set before refresh runs or any page changes, since both read it.
     */
    private BannerAdapter bannerAdapter;
    private OnBannerItemClickListener listener;

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x80000000);
        titleView.setPadding(20, 10, 20, 10);
        titleView.setSingleLine(true);
        titleView.setVisibility(GONE);
        // Gravity.BOTTOM pins the strip over the image's lower edge. It stays hidden until pages
        // exist.
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bannerAdapter.setTitle(titleView, position);
            }
        });
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        this.listener = listener;
    }

    public void setBannerAdapter(BannerAdapter adapter) {
        bannerAdapter = adapter;
        refresh();
    }

    /**
     * Rebuilds the pages from the adapter's list.
     */
    public void refresh() {
        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < bannerAdapter.getCount(); i++) {
            // A final copy of i for the click listener, so each page reports its own index; the
            // third page, for example, reports 2.
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bannerAdapter.setImage(imageView, i);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
            images.add(imageView);
        }
        // A new pager adapter each time, so the pager starts again at the first page.
        viewPager.setAdapter(new ImagePagerAdapter(images));
        if (images.size() > 0) {
            // The first page's title is written here, because onPageSelected does not fire for the
            // initial page.
            bannerAdapter.setTitle(titleView, 0);
        }
        titleView.setVisibility(images.size() > 0 ? VISIBLE : GONE);
    }
}
