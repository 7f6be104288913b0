/*
 * Builds a horizontal row of text tabs, each paired with a popup holding the view at the same
 * index. A tap opens that popup below the whole row and records the tab and popup. setTabText and
 * closeMenu then act on that last-tapped pair.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs; tapping tab i drops its popup view down below the row.
 */
public class DropDownMenu extends LinearLayout {
    private List<PopupWindow> popups = new ArrayList<>();
    private TextView currentTab;
    private PopupWindow currentPopup;

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * popupViews needs at least as many entries as tabTexts, matched by index. Calling this again
     * replaces all tabs and popups.
     */
    public void setDropDownMenu(List<String> tabTexts, List<View> popupViews) {
        removeAllViews();
        popups.clear();
        for (int i = 0; i < tabTexts.size(); i++) {
            final TextView tab = new TextView(getContext());
            tab.setText(tabTexts.get(i));
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(18);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(20, 0, 20, 0);
            // The popup is full width and sized to its content, and the last argument true makes
            // it focusable. It has a white background and accepts outside touches.
            final PopupWindow popup = new PopupWindow(popupViews.get(i),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popup.setOutsideTouchable(true);
            popups.add(popup);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentTab = tab;
                    currentPopup = popup;
                    popup.showAsDropDown(DropDownMenu.this);
                }
            });
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        if (tabTexts.size() > 0) {
            // Before any tap, setTabText renames the first tab.
            currentTab = (TextView) getChildAt(0);
        }
    }

    public void setTabText(String text) {
        if (currentTab != null) {
            currentTab.setText(text);
        }
    }

    public void closeMenu() {
        // Only the popup opened last is dismissed.
        if (currentPopup != null) {
            currentPopup.dismiss();
        }
    }
}
