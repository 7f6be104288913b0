package com.evvizo.tiku.until;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Callers pass getActivity() from handlers, so a detached fragment gives null: then nothing shows.
     */
    public static void showToast(Context context, String text) {
        if (context == null) {
            return;
        }
        // Always LENGTH_SHORT; the text is shown as given.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
