/*
 * A TextView whose typeface is ApiManager.titleTypeface, read once at construction, so that field
 * must be set before inflation.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvizo.tiku.ApiManager;

/**
 * TextView in the app's title font (ApiManager.titleTypeface).
 */
public class FontHTTextView extends TextView {

    public FontHTTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ApiManager.titleTypeface);
    }
}
