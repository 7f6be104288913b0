package com.evvizo.tiku.constant;

import android.content.Context;

import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.model.VideoDirec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values shared across screens for the life of the process.
 */
public class Constant {

    /**
     * Whatever Context is stored in this static field stays reachable for the life of the process.
     */
    public static Context Global_Context;

    /** Login token; "" when logged out. */
    public static String TOKENS = "";

    /** Phone number of the logged-in user. */
    public static String USERNAME;

    /** Device id sent with login and activation. */
    public static String Udid = "";

    public static List<VideoDirec> videoDirecs = new ArrayList<>();

    /** Unfinished and finished downloads keyed by video id, in list order. */
    public static Map<String, Download> downloads = new LinkedHashMap<>();

    /**
     * Keyed by video id in insertion order, like downloads.
     */
    public static Map<String, Download> downloaded = new LinkedHashMap<>();

    /** Port of the local DRM proxy. */
    public static int port;

    /** CC-video account of the videos (the suffix of their ids) and its API key. */
    public static final String CC_USERID = "9C33DC5901307461";

    public static final String CC_APIKEY = "tikuvideokey";

    public static boolean isFromHtml;

    /** Activation code, its date and signature. */
    public static String code;

    public static String date;

    public static String safe;

    /** Content of the news item being opened. */
    public static String contens;

    /** Paths of the pictures picked for a new tweet. */
    public static List<String> newUrls = new ArrayList<>();

    /** Only one directory row may load at a time. */
    public static boolean clickable = true;

    /** Depth of the directory list on screen (0 = first level). */
    public static int indexs = 0;

    /** -1 = ask before applying directory changes, 1 = apply, 0 = skip. */
    public static int isUpdate = -1;
}
