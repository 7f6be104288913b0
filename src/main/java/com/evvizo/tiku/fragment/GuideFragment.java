/*
 * Shows a four-page image walkthrough in a ViewPager, with a row of tappable indicator dots and a
 * button that appears only on the last page. onCreateView wires things in a fixed order. First the
 * views are looked up, then the four drawables are decoded and wrapped in ImageViews for the
 * pager, then listeners are attached, and last the indicators are sized from the bitmap count.
 * Swiping and tapping a dot both lead to selectIndicator, which keeps currentPage and the disabled
 * dot in step. The button clears the shared bitmap loader, writes a preference, opens MainActivity
 * and finishes the host activity.
 */
package com.evvizo.tiku.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.MainActivity;
import com.evvizo.tiku.adapter.ImagePagerAdapter;
import com.evvizo.tiku.until.BitmapLoader;
import com.evvizo.tiku.until.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class GuideFragment extends Fragment implements View.OnClickListener{

    private ViewPager viewPager;
    private Button goButton;

    private ImagePagerAdapter pagerAdapter;
    private List<ImageView> pageViews;
    private List<Bitmap> bitmaps = new ArrayList<>();

    private PrefsHelper prefs;
    private BitmapLoader bitmapLoader;
    private LinearLayout indicatorLayout;
    private ImageView[] indicators;
    /**
     * Index of the page whose dot is disabled; only initIndicators and selectIndicator change it,
     * and both keep it equal to the single disabled dot.
     */
    private int currentPage;


    public GuideFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide,container,false);
        prefs = ApiManager.getInstance().getSettings();
        initViews(view);
        // initPages must run after initViews, because it sets the adapter on the pager found
        // there. It must also run before initIndicators, which sizes its array from bitmaps.
        initPages();
        initListeners();
        initIndicators();
        return view;
    }


    private void initIndicators() {
        // Takes the first bitmaps.size() children of indicatorLayout as the dots, so the layout
        // needs at least that many ImageView children. Each dot's tag holds its page index for
        // onClick. All dots start enabled, then dot 0 is disabled to mark the first page.
        indicators = new ImageView[bitmaps.size()];
        for (int i=0;i<bitmaps.size();i++){
            indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(this);
            indicators[i].setTag(i);
        }
        currentPage = 0;
        indicators[currentPage].setEnabled(false);
    }


    private void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.guide_viewPager);
        goButton = (Button) view.findViewById(R.id.btn_go);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.ll);
    }

    private void initPages() {

        bitmapLoader = BitmapLoader.getInstance();
        Bitmap guide1 = bitmapLoader.loadBitmap(R.drawable.guide1, getActivity());
        Bitmap guide2 = bitmapLoader.loadBitmap(R.drawable.guide2, getActivity());
        Bitmap guide3 = bitmapLoader.loadBitmap(R.drawable.guide3, getActivity());
        Bitmap guide4 = bitmapLoader.loadBitmap(R.drawable.guide4, getActivity());

        bitmaps.add(guide1);
        bitmaps.add(guide2);
        bitmaps.add(guide3);
        bitmaps.add(guide4);

        pageViews = new ArrayList<ImageView>();
        for(int i=0;i<bitmaps.size();i++){
            ImageView pageView = new ImageView(getActivity());
            pageView.setScaleType(ImageView.ScaleType.FIT_XY);
            pageView.setImageBitmap(bitmaps.get(i));
            pageViews.add(pageView);
        }
        pagerAdapter = new ImagePagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
    }




    private void initListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                selectIndicator(position);

                // Index 3 is the last of the four pages added in initPages, so the button shows
                // only there; adding or removing a page means changing this number.
                if (position == 3) {
                    goButton.setVisibility(View.VISIBLE);
                } else {
                    goButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Releases what the shared loader holds before leaving the guide; the page bitmaps
                // were loaded through it.
                bitmapLoader.clear();
                prefs.putString("COME","1");
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        });
    }

    private void selectIndicator(int newIndicator) {

        // Ignores indexes outside 0..bitmaps.size()-1 and a repeat of the current page. Example:
        // with currentPage 0, newIndicator 2 disables dot 2, enables dot 0 and sets currentPage to
        // 2.
        if (newIndicator < 0 || newIndicator > bitmaps.size() - 1 || currentPage == newIndicator) {
            return;
        }
        indicators[newIndicator].setEnabled(false);
        indicators[currentPage].setEnabled(true);
        this.currentPage = newIndicator;
    }

    private void goToPage(int newPage) {
        if (newPage >= 0 && newPage < bitmaps.size()) {
            viewPager.setCurrentItem(newPage);
        }
    }

    @Override
    public void onClick(View v) {

        // The tag is the Integer index set in initIndicators. setCurrentItem can already fire
        // onPageSelected; in that case the selectIndicator call that follows returns early,
        // because currentPage already matches.
        int newPage = (Integer) v.getTag();
        goToPage(newPage);
        selectIndicator(newPage);
    }



}
