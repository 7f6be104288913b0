/*
 * A TextView whose typeface is ApiManager.defaultTypeface, read once at construction, so that
 * field must be set before inflation.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvizo.tiku.ApiManager;

/**
 * TextView in the app's default font (ApiManager.defaultTypeface).
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ApiManager.defaultTypeface);
    }
}
