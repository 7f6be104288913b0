/*
 * Writes one value per key to a file of that name in the app's cache directory, replacing any
 * earlier file. Failures are logged, not thrown. This includes a value that cannot be serialized,
 * since NotSerializableException is an IOException.
 */
package com.evvizo.tiku.until;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Keeps objects as serialized files in the app's cache directory.
 */
public class CacheManager {

    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    public void saveObject(Context context, String key, Object value) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), key)));
            out.writeObject(value);
            out.close();
        } catch (IOException e) {
            Log.e("CacheManager", "saveObject " + key, e);
        }
    }
}
