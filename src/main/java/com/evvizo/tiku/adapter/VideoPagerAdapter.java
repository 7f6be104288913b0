/*
 * Pages a set of video fragments in a ViewPager, titling each page with the name of the matching
 * video item. The constructor and updateFragments fill a video list and a fragment list. getCount
 * returns zero when there are no fragments and the video count otherwise, and getItem hands out
 * fragments by position. Because getItemPosition always answers POSITION_NONE, and instantiateItem
 * first removes any fragment already registered under the pager's tag, every refresh builds each
 * page from the current fragment list instead of reattaching an old one.
 */
package com.evvizo.tiku.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import com.evvizo.tiku.model.VideoDirec;
import com.evvizo.tiku.model.VideoResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VideoPagerAdapter extends FragmentPagerAdapter {

    private final List<String> titles = new ArrayList<String>();
    private FragmentManager fragmentManager;
    private List<VideoResult> videos=new ArrayList<VideoResult>();
    private List<Fragment> fragments=new ArrayList<>();
    public VideoPagerAdapter(FragmentManager fm, List<Fragment> fragments, VideoDirec videoDirec) {
        super(fm);
        fragmentManager = fm;
        // Copies the items one by one into the adapter's own list.
        for(VideoResult video:videoDirec.getItems()){
            videos.add(video);
        }
        this.fragments.addAll(fragments);
    }
    /**
     * The video items and the fragments are both replaced and the pager redrawn; an empty or null
     * list leaves no pages.
     */
    public void updateFragments(List<Fragment> fragments, VideoDirec videoDirec){
        videos.clear();
        for(VideoResult video:videoDirec.getItems()){
            videos.add(video);
        }
        // Unlike the constructor, this stores the caller's list itself rather than a copy.
        this.fragments = fragments;
        if(fragments!=null&&fragments.size()>0){
            Log.e("fragments",String.valueOf(fragments.size()));
        }
        notifyDataSetChanged();
    }



    @Override
    public CharSequence getPageTitle(int position) {
        return videos.get(position).getName();
    }

    @Override
    public int getItemPosition(Object object) {
        if (fragments!=null&&fragments.size()>0) {
            return POSITION_NONE;
        } else {
            // With no fragments left, the old pages are dropped as well.
            return POSITION_NONE;
        }
    }

    @Override
    public int getCount() {
        return fragments!=null&&fragments.size()>0? videos.size():0;
    }

    @Override
    public Fragment getItem(int position) {
        Log.e("111",String.valueOf(position));
        return fragments!=null&&fragments.size()>0? fragments.get(position):null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses any fragment it finds under its tag; removing that fragment
        // here first makes super fall through to getItem and add the current fragment.
        removeFragment(container, position);
        return super.instantiateItem(container, position);
    }

    private void removeFragment(ViewGroup container, int position){
        String fragmentTag = fragmentTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment==null) return;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(fragment);
        ft.commit();
        // Runs the removal at once, so the lookup inside super.instantiateItem no longer sees the
        // old fragment.
        fragmentManager.executePendingTransactions();
    }
    /**查看源码  FragmentPagerAdapter类的此方法是私有的，所以需要用反射调用**/
    private String fragmentTag(int viewId, int index) {
        String tag="";
        try {
            Class<FragmentPagerAdapter> cls = FragmentPagerAdapter.class;
            // makeFragmentName builds the same tag FragmentPagerAdapter gives its pages from the
            // container id and the index. If the reflective call throws, the stack trace is
            // printed and the initial value is returned.
            Method method = cls.getDeclaredMethod("makeFragmentName",
                    int.class, long.class);
            method.setAccessible(true);
            tag = (String) method.invoke(this, viewId, (long) index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag;
    }
}
