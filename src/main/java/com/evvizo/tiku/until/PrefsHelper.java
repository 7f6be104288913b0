/*
 * Wraps one private SharedPreferences file, "tiku", behind a static instance. init(context) must
 * run before any get or put, because until then the preferences field is null and every call
 * throws. Objects are stored as strings: saveObject serializes and Base64-encodes them through
 * putString, and readObject reverses this through getString. put methods use apply(), so the value
 * is visible to the next get at once while the disk write happens in the background.
 */
package com.evvizo.tiku.until;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences singleton. The instance exists before init, which only attaches the file.
 */
public class PrefsHelper {

    private static final PrefsHelper instance = new PrefsHelper();
    private SharedPreferences preferences;

    public static PrefsHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Any Context works here; the same name and mode always open the same file.
        instance.preferences = context.getSharedPreferences("tiku", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A missing key gives "".
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * A missing key gives -1, which is never a version code.
     */
    public int getInt(String key) {
        return preferences.getInt(key, -1);
    }

    /**
     * Stores a Serializable as Base64 of its Java serialization.
     */
    public void saveObject(Context context, String key, Object value) {
        // A value that cannot be serialized ends in a logged IOException, and nothing is stored,
        // so any earlier value under the key stays.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream into the byte buffer before toByteArray reads it.
            out.close();
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            Log.e("PrefsHelper", "saveObject " + key, e);
        }
    }

    /**
     * Returns null when nothing was saved under the key.
     */
    public Object readObject(Context context, String key) {
        String text = getString(key);
        // Relies on getString's default for a missing key; a stored empty string also gives null.
        if (text.equals("")) {
            return null;
        }
        try {
            // Decodes with the same DEFAULT flag that saveObject encoded with; a class that cannot
            // be found or a corrupt stream is logged and gives null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            Object value = in.readObject();
            in.close();
            return value;
        } catch (IOException | ClassNotFoundException e) {
            Log.e("PrefsHelper", "readObject " + key, e);
            return null;
        }
    }
}
