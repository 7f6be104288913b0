package com.evvizo.tiku.until;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The server sends times as Unix seconds in a string.
     */
    public static String formatDate(String seconds) {
        // Seconds times 1000 give milliseconds, shown in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(seconds) * 1000));
    }
}
