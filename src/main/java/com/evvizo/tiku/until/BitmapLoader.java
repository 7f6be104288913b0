/*
 * Caches decoded drawables in one process-wide instance keyed by resource id. loadBitmap decodes
 * on a miss; clear recycles every cached bitmap and forgets them all.
 */
package com.evvizo.tiku.until;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes drawables once and keeps them until clear.
 */
public class BitmapLoader {

    private static final BitmapLoader instance = new BitmapLoader();
    private final Map<Integer, Bitmap> bitmaps = new HashMap<>();

    public static BitmapLoader getInstance() {
        return instance;
    }

    public Bitmap loadBitmap(int resId, Context context) {
        Bitmap bitmap = bitmaps.get(resId);
        // A recycled entry counts as missing and is decoded again, so loading after clear() still
        // gives a usable bitmap. Bitmaps handed out before clear() stay recycled.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            bitmaps.put(resId, bitmap);
        }
        return bitmap;
    }

    public void clear() {
        for (Bitmap bitmap : bitmaps.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }
}
