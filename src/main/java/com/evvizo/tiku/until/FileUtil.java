package com.evvizo.tiku.until;

import android.os.Environment;

import com.evvizo.tiku.constant.Constant;

import java.io.File;

public class FileUtil {

    /**
     * Where the download service writes a video: <app movies dir>/<videoId>.mp4.
     */
    public static File getVideoFile(String videoId) {
        // The download service resumes from this file's length, so moving it restarts partial
        // downloads.
        return new File(Constant.Global_Context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), videoId + ".mp4");
    }

    public static void deleteFile(String videoId) {
        TikuUtil.deleteFile(getVideoFile(videoId));
    }
}
