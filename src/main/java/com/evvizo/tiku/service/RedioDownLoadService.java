/*
 * Runs each video download on its own thread inside a started service. startDownload marks a
 * Download from Constant.downloads as running (200), records a Downloader in the static maps and
 * starts it. The Downloader asks the CC play-info API for a play URL, then writes the video with a
 * byte Range that resumes from the file's current length. When a thread ends, its result is posted
 * to the main thread. There finishTask either marks the video finished (400) and moves it to
 * Constant.downloaded, or marks it waiting (300). It also starts waiting videos while fewer than
 * two tasks run. The maps and flags are public and static, so other classes can reach tasks to
 * stop, pause or clear them.
 */
package com.evvizo.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bokecc.sdk.mobile.player.PlayInfo;
import com.bokecc.sdk.mobile.player.QualityInfo;
import com.bokecc.sdk.mobile.util.ConnectionUtil;
import com.bokecc.sdk.mobile.util.HttpUtil;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.until.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the CC videos of Constant.downloads: started with extra "fileid" or by the
 * "startDownLoader" broadcast. A finished one moves to Constant.downloaded and the next waiting
 * one starts.
 */
public class RedioDownLoadService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it tells whether the service exists, not
     * whether anything is downloading.
     */
    public static boolean isRunning = false;
    /** True while at least one task runs. */
    public static boolean isDownloading = false;
    /** Running tasks by video id; the callers allow at most two. */
    public static Map<String, Downloader> downloadTasks = new HashMap<>();
    /** Every task created, by video id. */
    public static Map<String, Downloader> downloaders = new HashMap<>();

    private DownloadDbHelper downloadDao;
    private StartReceiver startReceiver;
    /**
     * Created while the service is constructed on the main thread, so posts run on the main
     * looper; finishTask therefore always runs there, one call at a time.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // Constant.USERNAME is read once here, so the helper keeps the name built at creation even
        // if the user changes later.
        downloadDao = new DownloadDbHelper(this, "downloadhszgks_" + Constant.USERNAME);
        startReceiver = new StartReceiver();
        // A "startDownLoader" broadcast with a "fileid" extra starts a download the same way a
        // start intent does; the receiver is unregistered in onDestroy.
        registerReceiver(startReceiver, new IntentFilter("startDownLoader"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // unfinished downloads are not resumed by themselves.
        if (intent != null) {
            startDownload(intent.getStringExtra("fileid"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        unregisterReceiver(startReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDownload(String fileid) {
        Download download = Constant.downloads.get(fileid);
        // Unknown ids and ids with a running task are ignored, so repeated start requests for one
        // video create only one task.
        if (download == null || downloadTasks.containsKey(fileid)) {
            return;
        }
        // 200 marks the video as downloading; finishTask later sets 400 for finished or 300 for
        // waiting.
        download.setVediostatus(200);
        Downloader downloader = new Downloader(download);
        downloadTasks.put(fileid, downloader);
        // downloaders keeps the latest task per id even after it ends, replacing any older one; no
        // limit on running tasks is checked here.
        downloaders.put(fileid, downloader);
        new Thread(downloader).start();
        // VedioLoadingFragment starts one polling timer per "updateProgress", so it is sent only
        // when downloading begins.
        if (!isDownloading) {
            isDownloading = true;
            Intent intent = new Intent("updateProgress");
            intent.putExtra("fileid", fileid);
            intent.putExtra("fileprogress", download.getStart());
            sendBroadcast(intent);
        }
    }

    /** Runs on the main thread when a task's thread ends. */
    private void finishTask(Downloader downloader, boolean completed) {
        Download download = downloader.download;
        String id = download.getId();
        // Compared by identity: stop() may already have removed this task, and a newer task for
        // the same id may hold the slot, which must stay.
        if (downloadTasks.get(id) == downloader) {
            downloadTasks.remove(id);
        }
        if (completed) {
            download.setVediostatus(400);
            Constant.downloads.remove(id);
            Constant.downloaded.put(id, download);
            downloadDao.updateDownload(download);
            Intent intent = new Intent("update_load_list");
            intent.putExtra("videoId", id);
            sendBroadcast(intent);
            // Starts waiting (300) videos in the order values() yields until two tasks run.
            // startDownload only reads Constant.downloads, so this iteration is not disturbed.
            for (Download next : Constant.downloads.values()) {
                if (next.getVediostatus() == 300 && downloadTasks.size() < 2) {
                    startDownload(next.getId());
                }
            }
        } else if (!downloader.stopped) {
            // A failed transfer waits to be started again by hand.
            download.setVediostatus(300);
            downloadDao.updateDownload(download);
        }
        // When no task runs, isDownloading drops and "cancel_timer" is sent, so the next start
        // sends "updateProgress" again.
        if (downloadTasks.isEmpty()) {
            isDownloading = false;
            sendBroadcast(new Intent("cancel_timer"));
        }
    }

    /** Asks the CC play info for the video and returns the first play node of its default quality. */
    private static String requestVideoUrl(String videoId) throws Exception {
        // The request carries a fixed API version, the video id, the CC user id and hlssupport; it
        // is signed with Constant.CC_APIKEY and the server time from the SDK.
        Map<String, String> params = new HashMap<>();
        params.put("version", "20140214");
        params.put("videoid", videoId);
        params.put("userid", Constant.CC_USERID);
        params.put("hlssupport", "0");
        String response = HttpUtil.getSignedResponse("https://p.bokecc.com/servlet/app/playinfo",
                params, Constant.CC_APIKEY, HttpUtil.getServerTime());
        JSONObject obj = new JSONObject(response);
        // PlayInfo reads only the default quality from the reply; the loop below reads the
        // qualities array itself.
        int defaultQuality = new PlayInfo(obj).getDefaultQuality();
        JSONArray qualities = obj.getJSONObject("response").getJSONArray("qualities");
        String url = null;
        // The first entry is a fallback and is replaced by any entry whose quality equals the
        // default. With qualities 10 and 20 and default 20, index 0 sets the URL from 10 and index
        // 1 replaces it with 20's. If none matches, the first stays; an empty array returns null.
        for (int i = 0; i < qualities.length(); i++) {
            JSONObject quality = qualities.getJSONObject(i);
            if (url == null || quality.getInt("quality") == defaultQuality) {
                url = new QualityInfo(quality, true).getPlayNodes().firstEntry().getValue();
            }
        }
        return url;
    }

    /**
     * Writes one video to FileUtil.getVideoFile, carrying on from what is already on disk. stop()
     * ends it; pause() holds it until resume(); clear() ends it and deletes the file.
     */
    public class Downloader implements Runnable {
        private final Download download;
        /**
         * Volatile because stop() and clear() set them from another thread while the task thread
         * reads them in the loop and in run().
         */
        private volatile boolean stopped;
        private volatile boolean cleared;
        /**
         * Guarded by this object's monitor: pause, resume and the wait loop in transfer all hold
         * it.
         */
        private boolean paused;

        Downloader(Download download) {
            this.download = download;
        }

        /** Frees the task's place at once, so the video can be started again right away. */
        public void stop() {
            stopped = true;
            if (downloadTasks.get(download.getId()) == this) {
                downloadTasks.remove(download.getId());
            }
            // resume() wakes a paused task so it sees stopped and leaves its wait loop.
            resume();
        }

        public synchronized void pause() {
            // Takes effect after the chunk being written, when transfer next checks the flag.
            paused = true;
        }

        public synchronized void resume() {
            paused = false;
            notifyAll();
        }

        public void clear() {
            // Set before stop() so that, once transfer returns, run() deletes the file and resets
            // start to 0.
            cleared = true;
            stop();
        }

        @Override
        public void run() {
            boolean completed = false;
            // A task started again for the same video waits until the earlier one has let go.
            synchronized (download) {
                try {
                    completed = transfer();
                } catch (Exception e) {
                    Log.e("RedioDownLoadService", download.getId() + " " + e);
                }
                // Deleting inside the lock means a new task waiting for the same video measures
                // the file only after it is gone, so it starts from byte 0.
                if (cleared) {
                    FileUtil.deleteFile(download.getId());
                    download.setStart(0);
                }
            }
            final boolean done = completed;
            // finishTask changes the service's maps, Constant's maps and the database, so it runs
            // on the main thread rather than here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishTask(Downloader.this, done);
                }
            });
        }

        private boolean transfer() throws Exception {
            String url = requestVideoUrl(download.getId());
            File file = FileUtil.getVideoFile(download.getId());
            file.getParentFile().mkdirs();
            // The bytes already on disk set the resume point: a 1000-byte file asks for
            // "bytes=1000-".
            long start = file.length();
            HttpURLConnection connection = ConnectionUtil.openConnection(url, new URL(url));
            connection.setRequestProperty("Range", "bytes=" + start + "-");
            // Only 206 means the server honoured the range. Any other reply restarts from 0, and
            // the file is then opened without append, so old bytes are overwritten.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                start = 0;
            }
            download.setStart(start);
            // The content length is that of the remaining part, and an unknown length of -1 counts
            // as 0: start 1000 with 4000 bytes left gives end 5000.
            download.setEnd(start + Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, start > 0);
            byte[] buffer = new byte[8192];
            int len;
            try {
                // stopped is checked before each read, so a stop takes effect after the current
                // chunk; start grows by every chunk written.
                while (!stopped && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    download.setStart(download.getStart() + len);
                    synchronized (this) {
                        // resume() and stop() both end this wait; stop() goes through resume's
                        // notifyAll, and stopped breaks the loop.
                        while (paused && !stopped) {
                            wait();
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            // A stop gives false even if every byte was already written; reaching the end of the
            // stream unstopped gives true.
            return !stopped;
        }
    }

    /**
     * Dynamically registered receivers run on the main thread, like onStartCommand, so both start
     * paths call startDownload from the same thread.
     */
    private class StartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startDownload(intent.getStringExtra("fileid"));
        }
    }
}
