/*
 * Pages through a fixed list of ImageView objects supplied by the caller, one per page. Each
 * page's view doubles as its key: instantiateItem adds the view to the pager and returns it, and
 * isViewFromObject compares by identity.
 */
package com.evvizo.tiku.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private List<ImageView>   images;

    public ImagePagerAdapter(List<ImageView> images) {
        this.images = images;
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return images == null ? 0 : images.size();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Inserts at child index 0. The same ImageView is reused each time its position is
     * instantiated, and a view can have only one parent, so destroyItem must remove it first.
     */
    @Override
    public Object instantiateItem(View view, int position) {
        ((ViewPager) view).addView(images.get(position), 0);
        return images.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View container,int position, Object object) {
        ((ViewPager) container).removeView(images.get(position));
    }
}
