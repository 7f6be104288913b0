/*
 * A button whose typeface is ApiManager.defaultTypeface, read once at construction, so that field
 * must be set before the button is inflated.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.evvizo.tiku.ApiManager;

/**
 * Button in the app's default font (ApiManager.defaultTypeface).
 */
public class FontButton extends Button {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ApiManager.defaultTypeface);
    }
}
