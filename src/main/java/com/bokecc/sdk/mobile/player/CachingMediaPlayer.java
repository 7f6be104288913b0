/*
 * Plays a video through the Android media player and sends playback log requests as HTTP GETs
 * while it plays. For an online video, a background thread fetches the play info, chooses a
 * quality and its first play node, and opens that URL either directly or through a proxy on
 * 127.0.0.1. The superclass gets forwarder inner classes in place of the client's listeners. Each
 * forwarder updates shared state (buffer percent, the prepared, completed and error flags,
 * buffering times) and sends reports before it calls the client listener stored in a field. Local
 * playback, through setLocalSource or a prepare with no videoId, turns off almost every report and
 * the heartbeat. Callers set the playback info (and, if needed, the proxy port and preferred
 * quality) before prepare or prepareAsync, and release cancels the shared Timer.
 */
package com.bokecc.sdk.mobile.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.bokecc.sdk.mobile.util.ConnectionUtil;
import com.bokecc.sdk.mobile.util.HttpUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 伴有发送日志功能的播放器
 */
public class CachingMediaPlayer extends MediaPlayer {
    // 本地代理发生错误
    public static final int TIMEOUT_ERROR_CODE = -15;
    /**
     * The only quality value getQualities offers while the video is still transcoding.
     */
    public static final Integer DEFAULT_QUALITY = 10;
    public static final Integer FALLBACK_QUALITY = 20;

    /**
     * Used for system services and for opening the data source; clearListeners sets it to null on
     * release.
     */
    private Context context;
    /**
     * Client listeners. The forwarders read these fields when each event arrives and skip a
     * listener that is null, so replacing or clearing one takes effect for later events.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;

    /**
     * Kept so that notifyError can send internal failures through the same path as player errors.
     * initListeners has set it by the end of the constructor.
     */
    private ErrorForwarder errorForwarder;

    /**
     * A single timer thread shared by the 10-second heartbeat and the delayed seek reports;
     * release cancels it.
     */
    private Timer timer = new Timer();
    /**
     * Only the most recently started task is reachable here, so stop cancels only that one.
     */
    private PlayInfoTask playInfoTask;
    private TimerTask heartbeatTask;
    private Thread playInfoThread;

    /**
     * When non-null, replaces the default quality of each newly fetched play info.
     */
    private Integer preferredQuality;
    /**
     * Sorted by quality number, so firstKey is the lowest. Null means the play info has not been
     * fetched yet: PlayInfoTask fetches only in that case, and stop resets it to null to force a
     * new fetch.
     */
    private TreeMap<Integer, QualityInfo> qualityMap;
    private PlayInfo playInfo;

    private String videoId;
    private String userId;
    private String apiKey;
    private String sessionId;
    private String deviceId;
    /**
     * The URL chosen for playback. Reports send it with its query removed, and a quality switch
     * copies the old value into previousUrl first.
     */
    private String playUrl;
    private String previousUrl;
    private String expressUrl;

    /**
     * A value of -1 makes prepareProxySource skip proxy setup entirely.
     */
    private int proxyPort;
    /**
     * Non-null means the source must go through the local proxy. It holds the raw path or URL
     * until prepareProxySource rewrites it into the proxy URL.
     */
    private String proxyUrl;
    private boolean paused = false;
    private boolean prepared = false;
    /**
     * Set when the play URL contains "m3u8". It changes how reports compute load points, sizes and
     * buffer values.
     */
    private boolean isHls = false;
    /**
     * The last percent delivered to BufferingForwarder. Reports turn it into buffered milliseconds
     * as duration * percent / 100.
     */
    private int bufferedPercent;
    /**
     * Boxed so that null means no buffering start or end has been seen yet; InfoForwarder and
     * SeekForwarder both test for null.
     */
    private Long bufferStartTime;
    private Long bufferEndTime;
    /**
     * seekFromPosition and seekToPosition are captured in seekTo. loadStartPosition copies
     * seekToPosition at each buffering start. lastSeekTime is set when a seek completes.
     */
    private long seekStartTime;
    private long seekFromPosition;
    private long seekToPosition;
    private long lastSeekTime;
    private long loadStartPosition; // 缓冲开始时取自 seekToPosition
    /**
     * bufferingCount counts every buffering start. stallCount counts only those more than 1 second
     * after the last seek, and it drives the progress reports at the first and third stall.
     */
    private int bufferingCount = 0;
    private int stallCount = 0;
    private int duration;
    /**
     * Byte length from the HEAD probe. It stays 0 until the probe finishes, and HttpURLConnection
     * gives -1 when the server sends no length.
     */
    private int contentLength;
    /**
     * True while startPlay re-prepares at a new quality. It suppresses ready, finish and error
     * reports and enables the source-switch report; onPrepared clears it.
     */
    private boolean initialPlay = false;
    private boolean localPlayback = false;
    /**
     * Makes the stage 34 report go out at most once per player instance.
     */
    private boolean exitReported = false;
    private boolean reportingDisabled = false;
    private boolean completed = false;
    private final String expressHost = "https://express.play.bokecc.com";
    private boolean transcoding = false;  // 是否为转码中视频
    private final String transcodingStatus = "转码中";
    /**
     * openSource reads this flag to choose between super.prepareAsync and super.prepare.
     */
    private boolean asyncPrepare = false; // 默认同步获取
    /**
     * Set by ErrorForwarder and cleared on prepare or startPlay. It keeps CompletionForwarder from
     * reporting a finish after an error.
     */
    private boolean errorOccurred = false;

    // 本地请求时间，服务器时间（单位ms）
    private long openTime;
    /**
     * requestStartTime and requestEndTime bracket the play-info request. readyTime is taken in
     * onPrepared. serverTimeOffset is added to local time for every report timestamp.
     */
    private long requestStartTime;
    private long requestEndTime;
    private long readyTime;
    private long serverTimeOffset;

    /**
     * Passed to each QualityInfo built from the play-info response.
     */
    boolean qualityFlag = true;

    /**
     * Installs no-op listeners at once, so the forwarders and errorForwarder exist even if the
     * client never sets a listener.
     */
    public CachingMediaPlayer() {
        super();
        initListeners();
    }

    public String getPlayInfoName() {
        return playInfo == null ? null : playInfo.getName();
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * 设置默认清晰度。
     * @param quality 清晰度
     */
    public void setPreferredQuality(Integer quality) {
        preferredQuality = quality;
    }

    /**
     * 初始化一些 Listeners
     */
    private void initListeners() {
        // Each call goes through this class's overridden setter, which stores a no-op client
        // listener and installs the matching forwarder in the superclass.
        setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
            }
        });
        setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
            }
        });
    }

    /**
     * An .mp4 file is set on the player directly. A .pcm file whose first three bytes read "PCM"
     * is kept in proxyUrl, so that a later prepare routes it through the proxy. Any other .pcm
     * file, or an empty one, is set directly. Any other extension is only logged and leaves the
     * player without a source.
     */
    public void setLocalSource(String path, Context context) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        localPlayback = true;
        this.context = context;
        if (path.endsWith(".mp4")) {
            // mp4 文件直接播放
            super.setDataSource(path);
        } else if (path.endsWith(".pcm")) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(path);
                // A file with no available bytes has no header to check, so it is handed to the
                // player unchanged.
                if (is.available() <= 0)
                    super.setDataSource(path);
                else {
                    byte[] pcm = new byte[3];
                    is.read(pcm);
                    // When the header matches, the superclass gets no data source here. prepare or
                    // prepareAsync then take the proxy route because proxyUrl is non-null.
                    if ("PCM".equals(new String(pcm))) {
                        this.proxyUrl = path;
                    } else {
                        super.setDataSource(path);
                    }
                }
            } catch (Exception e) {
                // Failures are reported through notifyError as PROCESS_FAIL instead of being
                // thrown, though close in finally can still throw an IOException.
                Log.e("DWMedia Player", "" + e);
                notifyError(ErrorCode.PROCESS_FAIL);
            } finally {
                if (is != null)
                    is.close();
            }
        } else {
            Log.e("DWMediaPlayer", "无法识别文件，请检查文件扩展名");
        }
    }

    private void prepareProxySource(boolean blocking) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        if (proxyPort != -1) {
            checkProxyAlive();
            proxyUrl = "http://127.0.0.1:" + proxyPort + "/?" + "url=" + HttpUtil.urlEncode(proxyUrl);
            openSource(proxyUrl, blocking);
        }
    }

    /**
     * A non-null videoId sends prepare and prepareAsync down the play-info route instead of local
     * playback.
     */
    public void setPlaybackInfo(String videoId, String userId, String apiKey, Context context) {
        this.videoId = videoId;
        this.userId = userId;
        this.apiKey = apiKey;
        this.context = context;
    }

    public void setQualityFlag(boolean flag) {
        this.qualityFlag = flag;
    }

    public String getPlayInfoUrl(){
        return playInfo == null ? null : playInfo.getUrl();
    }

    /**
     * 获取 PlayInfo 可用的清晰度。
     * @return Map<"清晰度", 清晰度Int>
     */
    public Map<String, Integer> getQualities() {
        // While transcoding, returns one fixed entry. Otherwise it returns null until play info
        // has been fetched, and then maps each description to its quality number. If two qualities
        // share a description, the higher number wins, because entries are put in ascending order.
        Map<String, Integer> qualities = new HashMap<String, Integer>();
        if (transcoding) {
            qualities.put("原画质", DEFAULT_QUALITY);
        } else {
            if (qualityMap == null)
                return null;
            qualities = new HashMap<String, Integer>();
            for (Map.Entry<Integer, QualityInfo> entry : qualityMap.entrySet()) {
                qualities.put(entry.getValue().getDescription(), entry.getKey());
            }
        }
        return qualities;
    }

    /**
     * 点播视频信息状态，未获取视频信息时返回 PROCESS_FAIL。
     */
    public int getPlayInfoStatus() {
        return playInfo == null ? ErrorCode.PROCESS_FAIL.Value() : playInfo.getStatus();
    }

    /**
     * 开始进行点播的 PlayInfo 请求。成功时初始化播放地址，并触发 onPrepared()；失败触发 onError()。
     */
    @Override
    public void prepare() throws IllegalStateException, IOException {
        // Picks one of three routes: a proxy source, local playback when no videoId is set, or a
        // play-info fetch. The fetch runs on a thread, so this prepare returns before any source
        // is opened, and the flag set here only decides how openSource prepares later.
        asyncPrepare = false;
        if (proxyUrl != null)
            prepareProxySource(false);
        else {
            if (videoId == null) {
                localPlayback = true;
                Log.i("DWMediaPlayer", "local play.");
                super.prepare();
            } else {
                startPlayInfoTask();
            }
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // openTime is recorded here and not in prepare. The ready_time and first-buffer reports
        // measure from it.
        asyncPrepare = true;
        openTime = System.currentTimeMillis();
        if (proxyUrl != null) {
            try {
                // An IOException from the proxy route is only logged, because this override cannot
                // throw it.
                prepareProxySource(false);
            } catch (IOException e) {
                Log.e("DWMediaPlayer error", e.getMessage());
            }
        } else {
            if (videoId == null) {
                localPlayback = true;
                Log.i("DWMediaPlayer", "local play.");
                super.prepareAsync();
            } else {
                startPlayInfoTask();
            }
        }
    }

    /**
     * 按指定清晰度重新准备播放。
     * @param context 上下文
     * @param playQuality 清晰度
     */
    public void startPlay(Context context, int playQuality) throws IOException {
        // Clearing proxyUrl sends prepareAsync down the play-info route. Because qualityMap is
        // still set unless stop ran, PlayInfoTask skips the fetch and goes straight to playQuality
        // with the new default quality. With initialPlay true, playQuality records previousUrl and
        // sends the source-switch report.
        initialPlay = true;
        asyncPrepare = true;
        errorOccurred = false;
        proxyUrl = null;
        if(transcoding) {
            // A transcoding video has only the one URL, so the requested quality is ignored.
            openSource(expressUrl, false);
        } else {
            if (playInfo != null){
                playInfo.setDefaultQuality(playQuality);
            }
            prepareAsync();
        }
    }

    /**
     * The dt value keeps only the part of the model name before the first "+", so "ABC+XYZ"
     * becomes "ABC". hlssupport is "1" only when the SDK level is above 10.
     */
    private Map<String, String> buildPlayInfoParams(String videoId, String userId, Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", "20140214");
        params.put("videoid", videoId);
        params.put("userid", userId);
        String model = Build.MODEL;
        params.put("dt", model.contains("+") ? (String) model.subSequence(0, model.indexOf("+")) : model);
        params.put("osversion", "" + Build.VERSION.SDK_INT);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        params.put("sw", "" + width);
        params.put("sh", "" + height);
        params.put("sn", getSerialNumber());
        if (Build.VERSION.SDK_INT > 10)
            params.put("hlssupport", "1");
        else
            params.put("hlssupport", "0");
        return params;
    }

    /**
     * blocking is true only when callers pass a cancelled task's flag, and then nothing is opened.
     * For non-HLS sources the content-length probe starts before the data source is set.
     */
    private void openSource(String playUrl, boolean blocking) throws IllegalStateException, IOException {
        if (!blocking) {
            // 设置视频地址并完成缓冲准备
            if (!isHls)
                probeContentLength();
            super.setDataSource(context, Uri.parse(playUrl));
            if (asyncPrepare)
                super.prepareAsync();
            else
                super.prepare();
        }
    }

    /**
     * 探测文件大小
     */
    private void probeContentLength() {
        // Sends a HEAD request without following redirects on a new thread, and stores the
        // reported length in contentLength. Any failure is swallowed and leaves the earlier value
        // in place. It reads the playUrl field, not a parameter.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(playUrl);
                    HttpURLConnection connection = ConnectionUtil.openConnection(playUrl, url);
                    connection.setRequestMethod("HEAD");
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();
                    contentLength = connection.getContentLength();
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 开始请求 playInfo
     */
    private void startPlayInfoTask() {
        // Each call creates a new task and thread; only the newest task is kept for stop to
        // cancel.
        playInfoTask = new PlayInfoTask();
        playInfoThread = new Thread(playInfoTask);
        playInfoThread.start();
    }

    private String currentTimestamp() {
        // Server-aligned time: a local time of 1000 ms with an offset of 250 gives "1250".
        return System.currentTimeMillis() + serverTimeOffset + "";
    }

    private String randomNonce() {
        // Gives a value in [0, 10^7) truncated to an int, so 0.1234567891 becomes "1234567".
        double random = Math.random();
        random *= Math.pow(10, 7);
        return ((int) random) + "";
    }

    /**
     * 自定义SessionID
     */
    private String getSessionId() {
        // Built once and reused for every buffer-progress report from this instance. The part
        // after the underscore is a random number from 0 to 999999 written in base 36.
        if (sessionId == null) {
            sessionId = Long.toString(40333, 36) + "_"
                    + Long.toString(Math.round(Math.random() * 999999), 36);
        }
        return sessionId;
    }

    /**
     * 获取设备唯一ID
     */
    private String getDeviceId() {
        // The SHA-1 hex of the serial number, computed once and cached. An empty serial still
        // hashes to a fixed value.
        if (deviceId == null) {
            deviceId = sha1Hex("" + getSerialNumber());
        }
        return deviceId;
    }

    /**
     * Called from fetchPlayInfo once the response has been parsed. A reason of 0 sends status 1.
     * Any other reason sends status 0 plus the code from toReasonCode. pi_time is the request
     * duration and ready_time is measured from openTime.
     */
    private void reportPlayResult(int reason, String playurlid) {
        if (reportingDisabled || localPlayback)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "10");
        pl.put("upid", playurlid);
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        if (reason == 0)
            pl.put("status", "" + 1);
        else {
            pl.put("status", "" + 0);
            pl.put("reason", "" + toReasonCode(reason));
        }
        pl.put("pl_time", "" + 1);
        pl.put("pi_time", "" + (requestEndTime - requestStartTime));
        pl.put("uvid", getDeviceId());
        pl.put("ready_time", "" + (requestEndTime - openTime));
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * Maps result codes to report reasons: 2 and 10 give 113, 6 and 11 give 114, 7 gives 115, and
     * anything else, such as 99, gives 120.
     */
    private int toReasonCode(int error) {
        int reason = 113;
        switch (error) {
            case 2:
            case 10:
                reason = 113;
                break;
            case 6:
                reason = 114;
                break;
            case 7:
                reason = 115;
                break;
            case 11:
                reason = 114;
                break;
            default:
                reason = 120;
                break;
        }
        return reason;
    }

    /**
     * Sent only from playQuality during a startPlay switch, after previousUrl has been captured.
     * It carries both URLs with their queries removed.
     */
    private void reportSourceSwitch() {
        if (reportingDisabled || localPlayback)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "37");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        pl.put("source_url", stripQuery(previousUrl));
        pl.put("destination_url", stripQuery(playUrl));
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * The action is 0 from onPrepared, 1 and 3 from the first and third stall, and 2 on an error.
     * For HLS, bufferPercent is 1 for action 0 and 0 otherwise; for other sources it is the
     * buffered milliseconds divided by 5000.
     */
    private void reportBufferProgress(int bufferEvent) {
        if (reportingDisabled || localPlayback)
            return;
        if (playUrl == null)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("id", getSessionId());
        pl.put("VIP", "" + 2);
        pl.put("action", "" + bufferEvent);
        pl.put("flvURL", stripQuery(playUrl));
        if (isHls)
            pl.put("bufferPercent", "" + toBufferFlag(bufferEvent));
        else
            pl.put("bufferPercent", "" + bufferRatio(bufferEvent));
        pl.put("userID", userId);
        pl.put("videoID", videoId);
        pl.put("status", "" + 2);
        pl.put("data", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-click.bokecc.com/playlog.php?" + HttpUtil.createQueryString(pl));
    }

    /**
     * Sent from onPrepared unless initialPlay is set. For non-HLS sources the end point is
     * duration * percent / 100, so 60000 ms at 25% gives 15000. HLS uses fixed points of 0 and
     * 10000.
     */
    private void reportPlayReady() {
        if (reportingDisabled || localPlayback)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "31");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        pl.put("play_url", stripQuery(playUrl));

        int position;
        try {
            // getCurrentPosition can throw in some player states. The report is then dropped
            // rather than sent with a made-up position.
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", "31" + e.getMessage());
            return;
        }
        pl.put("play_position", "" + position);
        if (isHls) {
            pl.put("load_start_point", "" + 0);
            pl.put("load_end_point", "" + 10000);
        } else {
            pl.put("load_start_point", "" + 0);
            pl.put("load_end_point", "" + duration * bufferedPercent / 100);
        }
        pl.put("pre_adduration", "" + 0);
        pl.put("group_test_count", "" + 1);
        pl.put("total_test_time", "" + 1);
        pl.put("video_duration", "" + duration);
        if (isHls)
            pl.put("video_size", "" + -1);
        else {
            pl.put("video_size", "" + contentLength);
        }
        pl.put("page_url", "https://union.bokecc.com");
        pl.put("uvid", getDeviceId());
        pl.put("ready_time", "" + (readyTime - openTime));
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * Sent on each counted stall. It uses the current position as both the play position and the
     * load start.
     */
    private void reportPlayPosition() {
        if (reportingDisabled || localPlayback)
            return;
        int position;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", "32" + e.getMessage());
            return;
        }
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "32");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        pl.put("play_url", stripQuery(playUrl));
        pl.put("play_position", "" + position);
        pl.put("load_start_point", "" + position);
        if (isHls) {
            pl.put("load_end_point", "" + position);
        } else {
            pl.put("load_end_point", "" + duration * bufferedPercent / 100);
        }
        pl.put("buffer_left", "" + 0);
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * The duration check also keeps buffered_size from dividing by zero. For non-HLS sources,
     * 10,000,000 bytes over 100,000 ms gives a buffered_size of 500,000; the long cast stops the
     * product from overflowing an int. For HLS the end point is loadStartPosition + 10000, capped
     * at the duration.
     */
    private void reportBufferPosition() {
        if (reportingDisabled || localPlayback)
            return;
        if (duration == 0)
            return;
        int position;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", "33" + e.getMessage());
            return;
        }
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "33");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        pl.put("play_url", "" + stripQuery(playUrl));
        pl.put("play_position", "" + position);
        if (isHls) {
            pl.put("load_start_point", "" + position);
            long endPosition = loadStartPosition + 10000;
            pl.put("load_end_point", "" + (endPosition > duration ? duration : endPosition));
            pl.put("buffered_size", "" + -1);
        } else {
            pl.put("load_start_point", "" + position);
            pl.put("load_end_point", "" + duration * bufferedPercent / 100);
            pl.put("buffered_size", "" + ((long) contentLength * 5000 / duration));
        }
        // Both times are non-null here, because the only caller returns when bufferStartTime is
        // null and sets bufferEndTime just before calling.
        pl.put("buffered_time", "" + (bufferEndTime - bufferStartTime));
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * Called only from the error path. After a successful prepare it reports the live position
     * with status 2. Before one, it sends zero positions with status 1.
     */
    private void reportPlayEnd() {
        if (reportingDisabled || localPlayback)
            return;
        if (playUrl == null)
            return;
        if (exitReported)
            return;
        exitReported = true;
        int position;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", "34" + e.getMessage());
            return;
        }
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "34");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", "" + playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        if (prepared) {
            pl.put("play_url", "" + stripQuery(playUrl));
            pl.put("play_position", "" + position);
            if (isHls) {
                pl.put("load_start_point", "" + position);
                pl.put("load_end_point", "" + position);
            } else {
                pl.put("load_start_point", "" + position);
                pl.put("load_end_point", "" + duration * bufferedPercent / 100);
            }
            pl.put("status", "" + 2);
        } else {
            pl.put("play_url", "" + stripQuery(playUrl));
            pl.put("play_position", "" + 0);
            pl.put("load_start_point", "" + 0);
            pl.put("load_end_point", "" + 0);
            pl.put("status", "" + 1);
        }
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * The type is 1 from pause and 2 when start resumes after a pause.
     */
    private void reportPlayType(int action) {
        if (reportingDisabled || localPlayback)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "35");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        pl.put("type", "" + action);
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * The actions passed in are pause, replay, finish, unbuffereddrag and buffereddrag.
     */
    private void reportUserAction(String action) {
        if (reportingDisabled || localPlayback)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("uid", userId);
        pl.put("vid", videoId);
        pl.put("action", action);
        pl.put("data", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-click.bokecc.com/flash/playaction?" + HttpUtil.createQueryString(pl));
    }

    private String stripQuery(String playUrl) {
        // Keeps everything before the first "?", so "a/b.mp4?x=1" becomes "a/b.mp4"; a URL with no
        // query is returned unchanged.
        if (playUrl.contains("?"))
            return playUrl.substring(0, playUrl.indexOf("?"));
        return playUrl;
    }

    /**
     * Sent from the delayed task in SeekForwarder. The range is what seekTo captured, and the load
     * start is taken from the last buffering start.
     */
    private void reportSeekRange() {
        if (reportingDisabled || localPlayback)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "36");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        pl.put("start_position", "" + seekFromPosition);
        pl.put("end_position", "" + seekToPosition);
        pl.put("load_start_point", "" + loadStartPosition);
        if (isHls) {
            long endPosition = loadStartPosition + 10000;
            pl.put("load_end_point", "" + (endPosition > duration ? duration : endPosition));
        } else {
            pl.put("load_end_point", "" + duration * bufferedPercent / 100);
        }
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * Sent from CompletionForwarder on the first completion outside a startPlay switch. For HLS
     * the end point is the current position plus 10000, or loadStartPosition plus 10000 when the
     * position is 0, capped at the duration.
     */
    private void reportPlayFinish() {
        if (reportingDisabled || localPlayback)
            return;
        if (playUrl == null)
            return;
        Map<String, String> pl = new LinkedHashMap<String, String>();
        pl.put("stage", "40");
        if (playInfo == null)
            pl.put("upid", "");
        else
            pl.put("upid", playInfo.getUpid());
        pl.put("userid", userId);
        pl.put("videoid", videoId);
        pl.put("play_url", stripQuery(playUrl)); // 去除 query 部分
        int playPosition;
        try {
            playPosition = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", "40" + e.getMessage());
            return;
        }
        pl.put("play_position", "" + playPosition);
        pl.put("load_start_point", "" + loadStartPosition);
        if (isHls) {
            long position = getCurrentPosition();
            long endPosition;
            if (position != 0)
                endPosition = position + 10000;
            else
                endPosition = loadStartPosition + 10000;
            pl.put("load_end_point", "" + (endPosition > duration ? duration : endPosition));
        } else {
            pl.put("load_end_point", "" + duration * bufferedPercent / 100);
        }
        pl.put("video_duration", "" + duration); // 以毫秒为单位
        pl.put("retry", "0");
        pl.put("time", currentTimestamp());
        pl.put("random", randomNonce());
        pl.put("terminal_type", "10");
        HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
    }

    /**
     * Triggered by the first video frame rendering, for non-HLS sources only. It is sent only when
     * bufferedSize is non-zero, and it measures the time from openTime.
     */
    private void reportFirstBufferFull() {
        if (reportingDisabled || localPlayback)
            return;
        if (isHls)
            return;
        Map<String, String> httpParams = new LinkedHashMap<String, String>();
        httpParams.put("uid", userId);
        httpParams.put("vid", videoId);
        httpParams.put("time", "" + (System.currentTimeMillis() - openTime));
        if (bufferedSize() != 0) {
            httpParams.put("bufferedsize", "" + bufferedSize());
            httpParams.put("duration", "" + duration);
            httpParams.put("group", "1000");
            httpParams.put("domain", "https://union.bokecc.com");
            httpParams.put("data", currentTimestamp());
            httpParams.put("random", randomNonce());
            httpParams.put("terminal_type", "10");
            HttpUtil.sendGet("https://m-click.bokecc.com/flash/firstbufferfull?" + HttpUtil.createQueryString(httpParams));
        }
    }

    /**
     * Not gated on localPlayback, because startHeartbeat already refuses to run for local
     * playback. Every exception is caught: an uncaught one would end the shared Timer thread and
     * stop the seek reports with it.
     */
    private void reportHeartbeat() {
        if (reportingDisabled)
            return;
        try {
            Map<String, String> pl = new LinkedHashMap<String, String>();
            pl.put("stage", "77");
            if (playInfo == null)
                pl.put("upid", "");
            else
                pl.put("upid", playInfo.getUpid());
            pl.put("userid", userId);
            pl.put("videoid", videoId);
            pl.put("play_position", "" + getCurrentPosition());
            pl.put("video_duration", "" + duration);
            pl.put("time", currentTimestamp());
            pl.put("random", randomNonce());
            pl.put("terminal_type", "10");
            HttpUtil.sendGet("https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(pl));
        } catch (Exception e) {
            Log.e("sdk", "77" + e.getMessage());
        }
    }

    /**
     * Cancels any earlier heartbeat so that only one runs. The first beat fires at once and then
     * every 10000 ms.
     */
    private void startHeartbeat() {
        if (localPlayback)
            return;
        if (heartbeatTask != null)
            heartbeatTask.cancel();
        heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                reportHeartbeat();
            }
        };
        timer.schedule(heartbeatTask, 0, 10000);
    }

    private void stopHeartbeat() {
        if (localPlayback)
            return;
        if (heartbeatTask != null)
            heartbeatTask.cancel();
    }

    /**
     * Above SDK level 8 it reads Build.SERIAL. Below that it calls Build's hidden
     * getString("ro.serialno") through reflection. Any reflection failure is logged and leaves the
     * serial as "".
     */
    private String getSerialNumber() {
        String serial = "";
        if (Build.VERSION.SDK_INT > 8)
            serial = Build.SERIAL;
        else {
            try {
                Class<?> buildClass = Class.forName("android.os.Build");
                Method get = buildClass.getDeclaredMethod("getString", Class.forName("java.lang.String"));
                if (!get.isAccessible())
                    get.setAccessible(true);
                serial = (String) get.invoke(new Build(), "ro.serialno");
            } catch (IllegalAccessException e) {
                Log.e("SerialNumber Error", e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e("SerialNumber Error", e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.e("SerialNumber Error", e.getMessage());
            } catch (ClassNotFoundException e) {
                Log.e("SerialNumber Error", e.getMessage());
            }
        }
        return serial;
    }

    /**
     * Each digest byte becomes two hex digits, with a leading zero when needed (byte 0x0A gives
     * "0A"), so the result is 40 uppercase characters. It returns "" if SHA-1 is unavailable.
     */
    private String sha1Hex(String s) {
        String hex = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(s.getBytes());
            byte[] hash = md.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String digest = Integer.toHexString(0xFF & hash[i]);
                if (digest.length() < 2)
                    buffer.append(0);
                buffer.append(digest);
            }
            hex = buffer.toString();
            hex = hex.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hex;
    }

    /**
     * The forwarders stay installed in the superclass and null-check each field, so events that
     * arrive after this point are still handled internally.
     */
    private void clearListeners() {
        context = null;
        bufferingListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        seekCompleteListener = null;
    }

    private long bufferedSize() {
        // A content length of 2,000,000 bytes at 30% gives 600,000; the long cast stops the
        // product from overflowing.
        return (long) contentLength * bufferedPercent / 100;
    }

    /**
     * Returns 1 only for event 0, the prepared event; every other event gives 0.
     */
    private int toBufferFlag(int bufferEvent) {
        switch (bufferEvent) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns the buffered milliseconds divided by 5000 for event 0. For example, 60000 ms at 50%
     * gives 30000 / 5000 = 6.0. Every other event gives 0.
     */
    private float bufferRatio(int bufferEvent) {
        switch (bufferEvent) {
            case 0:
                return ((float) duration * bufferedPercent / 100) / 5000;
            default:
                return 0;
        }
    }

    /**
     * Routes an internal failure through ErrorForwarder with extra set to -1, so the error reports
     * and errorOccurred apply just as they do for player errors.
     */
    private boolean notifyError(ErrorCode errorCode) {
        if (errorForwarder == null)
            return false;
        return errorForwarder.onError(this, errorCode.Value(), -1);
    }

    /**
     * Sends a GET to the proxy root with a 5000 ms timeout on a new thread. A null result means no
     * response, and the client's listener is then called directly, off the caller's thread and
     * without going through ErrorForwarder.
     */
    private void checkProxyAlive() {
        new Thread(new Runnable() {
            public void run() {
                // 本地代理无响应时通知错误
                if (HttpUtil.request("http://127.0.0.1:" + proxyPort, 5000, null, HttpUtil.HttpMethod.GET) == null
                        && errorListener != null) {
                    errorListener.onError(CachingMediaPlayer.this, TIMEOUT_ERROR_CODE, -1);
                }
            }
        }).start();
    }

    /**
     * The paused flag lets start tell a resume apart from the first start. The reports go out
     * before super.pause, so they are sent even if the state check in pause then throws.
     */
    @Override
    public void pause() throws IllegalStateException {
        paused = true;
        reportUserAction("pause");
        reportPlayType(1);
        super.pause();
    }

    @Override
    public void release() {
        // Client listeners and the context are dropped before release, so late callbacks reach
        // only the forwarders. The timer (heartbeat, seek reports) ends with the player.
        clearListeners();
        timer.cancel();
        super.release();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        seekStartTime = System.currentTimeMillis();
        try {
            seekFromPosition = getCurrentPosition();
        } catch (Exception e) {
        }
        seekToPosition = msec;
        super.seekTo(msec);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
        super.setOnBufferingUpdateListener(new BufferingForwarder());
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
        super.setOnCompletionListener(new CompletionForwarder());
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        // errorForwarder is replaced too, so notifyError always uses the forwarder that is
        // installed now.
        errorListener = listener;
        errorForwarder = new ErrorForwarder();
        super.setOnErrorListener(errorForwarder);
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
        super.setOnInfoListener(new InfoForwarder());
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
        super.setOnPreparedListener(new PreparedForwarder());
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
        super.setOnSeekCompleteListener(new SeekForwarder());
    }

    @Override
    public void start() throws IllegalStateException {
        if (paused) {
            reportUserAction("replay");
            reportPlayType(2);
            paused = false;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (playInfoTask != null)
            playInfoTask.cancel();
        prepared = false;
        stopHeartbeat();
        proxyUrl = null;
        qualityMap = null;
    }

    private class BufferingForwarder implements MediaPlayer.OnBufferingUpdateListener {
        /**
         * Caches the percent first, so that the reports built from bufferedPercent reflect this
         * event.
         */
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferedPercent = percent;
            if (bufferingListener != null)
                bufferingListener.onBufferingUpdate(mp, percent);
        }
    }

    private class CompletionForwarder implements MediaPlayer.OnCompletionListener {
        /**
         * The heartbeat stops on every completion. The finish reports and the completed flag are
         * handled only when a client listener is set, no error occurred, and completion has not
         * already been seen. onPrepared or a seek from the end clears the flag again.
         */
        public void onCompletion(MediaPlayer mp) {
            stopHeartbeat();
            if (completionListener != null) {
                if (!completed && !errorOccurred) {
                    if (!initialPlay) {
                        reportUserAction("finish");
                        reportPlayFinish();
                    }
                    completed = true;
                }
                completionListener.onCompletion(CachingMediaPlayer.this);
            }
        }
    }

    private class ErrorForwarder implements MediaPlayer.OnErrorListener {
        /**
         * During a startPlay switch, errors are neither reported nor flagged. Returning false lets
         * MediaPlayer go on to call the completion listener, and errorOccurred then keeps that
         * completion from being reported as a finish.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (!initialPlay) {
                reportBufferProgress(2);
                reportPlayEnd();
                errorOccurred = true;
            }
            if (errorListener == null)
                return false;
            return errorListener.onError(mp, what, extra); // 将错误 code 抛出给 SDK 使用方处理
        }
    }

    private class InfoForwarder implements MediaPlayer.OnInfoListener {
        /**
         * Bookkeeping runs before the client sees the event, so reports use state from before any
         * action the client takes in response.
         */
        private void handleInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    reportFirstBufferFull();
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    bufferingCount++;
                    bufferStartTime = System.currentTimeMillis();
                    loadStartPosition = seekToPosition;
                    // With a seek completing at 10000 ms and buffering starting at 10500 ms, the
                    // gap is 500, which is not above 1000, so it is not counted as a stall.
                    if (bufferStartTime - lastSeekTime > 1000) { // 有可能是seek操作引起的，不认为是卡顿
                        stallCount++;
                        reportPlayPosition();
                        // Only the first and third stalls send progress reports; every counted
                        // stall still sends the position report.
                        switch (stallCount) {
                            case 1:
                                reportBufferProgress(1);
                                break;
                            case 3:
                                reportBufferProgress(3);
                                break;
                        }
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // 防抖处理：1 秒内重复的缓冲结束事件忽略
                    if (bufferStartTime == null || (bufferEndTime != null && System.currentTimeMillis() - bufferEndTime < 1000))
                        return;
                    bufferEndTime = System.currentTimeMillis();
                    // The same 1-second seek rule applies here, so a buffering period caused by a
                    // seek gives no buffer-position report.
                    if (bufferStartTime - lastSeekTime > 1000) // 有可能是seek操作引起的，不认为是卡顿
                        reportBufferPosition();
                    break;
            }
        }

        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            handleInfo(mp, what, extra);
            if (infoListener == null)
                return false;
            return infoListener.onInfo(mp, what, extra); // 将 info 事件转发给 SDK 使用方处理
        }
    }

    private class PlayInfoTask implements Runnable {
        /**
         * Set by stop through cancel and checked before the play info is stored and before any
         * source is opened.
         */
        private boolean cancelled;

        /**
         * Fills fresh objects and assigns them to the player fields only at the end. A JSON parse
         * error is logged, and whatever was gathered is still published, possibly an empty map
         * that run then rejects. A cancel right after the server-time call returns before any
         * field is replaced.
         */
        private void fetchPlayInfo(Map<String, String> parameters, String apiKey)
                throws DreamwinException {
            long timestamp;
            transcoding = false;
            PlayInfo fetchedPlayInfo = new PlayInfo();
            TreeMap<Integer, QualityInfo> fetchedQualityMap = new TreeMap<Integer, QualityInfo>();
            try {
                timestamp = HttpUtil.getServerTime();
                if (cancelled)
                    return;
                // The offset between server and local time, added by currentTimestamp to every
                // later report.
                serverTimeOffset = (timestamp - System.currentTimeMillis());
                requestStartTime = System.currentTimeMillis();
                String response = HttpUtil.getSignedResponse(
                        "https://p.bokecc.com/servlet/app/playinfo", parameters, apiKey, timestamp);
                requestEndTime = System.currentTimeMillis();
                if (response == null) {
                    throw new DreamwinException(
                            ErrorCode.NETWORK_ERROR, "Http Connection Fail.");
                }
                JSONObject obj = new JSONObject(response);
                // A result of 0 inside "response" means INVALID_REQUEST; a missing "response"
                // object means PROCESS_FAIL.
                if (!obj.isNull("response")) {
                    JSONObject responseObj = obj.getJSONObject("response");
                    if (0 == responseObj.getInt("result")) {
                        String msg = "Invalid Request. " + response;
                        throw new DreamwinException(ErrorCode.INVALID_REQUEST, msg);
                    }
                } else {
                    throw new DreamwinException(
                            ErrorCode.PROCESS_FAIL, "Http Response Error. " + response);
                }
                fetchedPlayInfo = new PlayInfo(obj);
                // The play result is reported before the transcoding check, so both paths send it.
                reportPlayResult(fetchedPlayInfo.getResultCode(), fetchedPlayInfo.getUpid());
                // 判断是否为转码中视频
                if(transcodingStatus.equals(obj.getJSONObject("response").getJSONObject("video").getString("statusinfo"))
                        && TranscodingUsers.userIds.contains(userId)) {
                    transcoding = true;
                    expressUrl = expressHost + "/" + userId + "/" + videoId + ".mp4";
                    playUrl = expressUrl;
                    if (HttpUtil.logLevel == HttpUtil.HttpLogLevel.DETAIL) {
                        Log.i("play url", expressUrl);
                    }
                    CachingMediaPlayer.this.playInfo = fetchedPlayInfo;
                    return;
                }
                JSONArray qualitiesJSON = obj.getJSONObject("response").getJSONArray("qualities");
                JSONObject qualityJSON;
                QualityInfo qualityInfo;
                for (int i = 0; i < qualitiesJSON.length(); i++) {
                    qualityJSON = qualitiesJSON.getJSONObject(i);
                    qualityInfo = new QualityInfo(qualityJSON, qualityFlag);
                    // A repeated quality number overwrites the earlier entry.
                    fetchedQualityMap.put(qualityJSON.getInt("quality"), qualityInfo);
                }
            } catch (JSONException e) {
                Log.e("PlayInfo", e.getMessage());
            }
            // Applied to every fetched play info, including an empty one left by a parse error.
            if (preferredQuality != null)
                fetchedPlayInfo.setDefaultQuality(preferredQuality);
            CachingMediaPlayer.this.playInfo = fetchedPlayInfo;
            CachingMediaPlayer.this.qualityMap = fetchedQualityMap;
        }

        /**
         * If the requested quality exists, its first play node is used. Otherwise it falls back to
         * the lowest quality, so with qualities {10, 20}, a request for 30 plays 10. If that
         * lowest quality has no nodes, it logs and opens nothing.
         */
        private void playQuality(Context context, int quality)
                throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
            if (cancelled)
                return;
            ConnectionUtil.init();
            Map.Entry<Integer, String> firstNode = null;
            if (qualityMap.containsKey(quality)) {
                firstNode = qualityMap.get(quality).getPlayNodes().firstEntry();
            } else {
                quality = qualityMap.firstKey();
                QualityInfo qualityInfo = qualityMap.firstEntry().getValue();
                if (qualityInfo != null && !qualityInfo.getPlayNodes().isEmpty()) {
                    firstNode = qualityInfo.getPlayNodes().firstEntry();
                } else {
                    Log.e("DWMediaPlayer", "视频无播放节点，请检查视频状态。");
                    return;
                }
            }
            CachingMediaPlayer.this.playInfo.setCurrentQuality(quality);
            CachingMediaPlayer.this.playInfo.setCurrentNode(firstNode.getKey());
            // previousUrl must be captured before playUrl is overwritten below, or the switch
            // report would carry the same URL twice.
            if (initialPlay)
                previousUrl = playUrl;
            playUrl = firstNode.getValue() + "&version=" + HttpUtil.urlEncode(HttpUtil.version);
            if (initialPlay)
                reportSourceSwitch();
            // Any URL containing "m3u8" is treated as HLS for every later report.
            if (playUrl.indexOf("m3u8") != -1)
                isHls = true;
            if(HttpUtil.logLevel == HttpUtil.HttpLogLevel.DETAIL)
                Log.i("play url" , playUrl);
            // A URL containing ".pcm" goes through the local proxy; any other URL is opened
            // directly. Both pass the cancelled flag, so a cancelled task opens nothing.
            if(playUrl.indexOf(".pcm") < 0) {
                openSource(playUrl, cancelled);
            }
            else {
                proxyUrl = playUrl;
                prepareProxySource(cancelled);
            }
        }

        public void cancel() {
            // Only takes effect at the next checkpoint; a source that is already opening is not
            // interrupted.
            cancelled = true;
        }

        /**
         * Play info is fetched only when qualityMap is null, so a startPlay switch goes straight
         * to playQuality. Any exception reaches the client through notifyError on this background
         * thread: a DreamwinException keeps its own code, and every other exception becomes
         * NETWORK_ERROR.
         */
        public void run() {
            try {
                if (qualityMap == null) {
                    fetchPlayInfo(buildPlayInfoParams(videoId, userId, context), apiKey);
                    // A stop() during the fetch leaves no play info to open.
                    if (cancelled)
                        return;
                    if (transcoding) {
                        openSource(expressUrl, cancelled);
                        return;
                    }
                    // An empty map, such as one left by a parse error, and a play info that is not
                    // playable are both turned into INVALID_REQUEST.
                    if (qualityMap.isEmpty())
                        throw new DreamwinException(ErrorCode.INVALID_REQUEST, "视频无播放节点");
                    if (!playInfo.isPlayable())
                        throw new DreamwinException(
                                ErrorCode.INVALID_REQUEST, "视频无法播放，请检查视频状态");
                }
                playQuality(context, playInfo.getDefaultQuality());
            } catch (Exception e) {
                if (e != null) {
                    Log.e("play info error", "" +  e);
                    if (e instanceof DreamwinException) {
                        notifyError(((DreamwinException) e).getErrorCode());
                    } else {
                        notifyError(ErrorCode.NETWORK_ERROR);
                    }
                }
            }
        }
    }

    private class PreparedForwarder implements MediaPlayer.OnPreparedListener {
        /**
         * Resets the completion and error flags, caches the duration the reports use, and reports
         * the ready state. It then clears initialPlay and starts the heartbeat before calling the
         * client.
         */
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            completed = false;
            errorOccurred = false;
            duration = getDuration();
            readyTime = System.currentTimeMillis();
            reportBufferProgress(0); // 开始播放
            if (!initialPlay)
                reportPlayReady();
            // Clearing this here makes errors and completions after a quality switch report
            // normally again.
            initialPlay = false;
            startHeartbeat();
            if (preparedListener != null)
                preparedListener.onPrepared(mp);
        }
    }

    private class SeekForwarder implements MediaPlayer.OnSeekCompleteListener {
        /**
         * The 900 ms delay gives a BUFFERING_START that follows the seek time to be recorded. If
         * buffering started within 1000 ms of the task running, the drag is reported as
         * unbuffered. Seeking after completion clears completed and restarts the heartbeat.
         */
        public void onSeekComplete(MediaPlayer mp) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reportSeekRange();
                    if (completed) {
                        completed = false;
                        startHeartbeat();
                    }
                    long time = System.currentTimeMillis();
                    // 根据 player.seekTo 后 player.start 时是否收到 BUFFERING_START 来区分卡顿拖动
                    if (bufferStartTime != null
                            && Math.abs((time - bufferStartTime)) < 1000)
                        reportUserAction("unbuffereddrag");
                    else
                        reportUserAction("buffereddrag");
                }
            }, 900);
            // InfoForwarder compares buffering starts against this time to tell seek-caused
            // buffering apart from a stall.
            lastSeekTime = System.currentTimeMillis();
            if (seekCompleteListener != null)
                seekCompleteListener.onSeekComplete(mp);
        }
    }
}
