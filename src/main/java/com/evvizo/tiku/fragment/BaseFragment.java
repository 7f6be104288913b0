/*
 * Provides the shared toolbar setup for fragments. setupToolbar finds the title, menu text,
 * toolbar and back image in the given view, shows the title and back image, and makes the back
 * image finish the host activity. getMenuText shows the menu text and returns it; it depends on
 * setupToolbar having run first, because menuText is only assigned there.
 */
package com.evvizo.tiku.fragment;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.widget.FontTextView;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

    public FontTextView titleView;
    public FontTextView menuText;
    public Toolbar toolbar;
    public ImageView backButton;


    /**
     * The view must contain tv_toolbar, mymenu and img_back as well as the toolbarId view; the
     * toolbar's own title is set empty so that only titleView shows text.
     */
    public void setupToolbar(View view, String title, int toolbarId) {
        titleView = (FontTextView) view.findViewById(R.id.tv_toolbar);
        menuText = (FontTextView) view.findViewById(R.id.mymenu);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        toolbar = (Toolbar) view.findViewById(toolbarId);
        toolbar.setTitle("");
        toolbar.setTitleTextColor(Color.WHITE);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

    }

    /**
     * ActionBar条目文字
     */
    public TextView getMenuText() {
        menuText.setVisibility(View.VISIBLE);
        return menuText;
    }
}
