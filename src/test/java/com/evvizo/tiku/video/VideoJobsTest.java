/*
 * Drives the video screens end to end under Robolectric: login through LoginActivity, the category
 * pages of MainActivity's video tab, playback in MediaPlayActivity with CachingMediaPlayer, and
 * downloads through RedioDownLoadService and VideoLoadActivity. Tests share static state in
 * Constant: the token, the user name, the video directories and the downloads and downloaded maps.
 * clearSession empties the three collections before each test, but not the token or the user name.
 * Helpers collect shown text, find list rows by text, skip intents with no component and move the
 * main looper's clock with idle, while TestSupport.await waits for network replies. Download tests
 * seed the per-user database through add before they start the service or the manager screen.
 */
package com.evvizo.tiku.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.bokecc.sdk.mobile.player.CachingMediaPlayer;
import com.evvizo.tiku.AppStart;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TestSupport;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.VideoList;
import com.evvizo.tiku.activity.MainActivity;
import com.evvizo.tiku.activity.MediaPlayActivity;
import com.evvizo.tiku.activity.VideoLoadActivity;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.service.RedioDownLoadService;
import com.evvizo.tiku.until.FileUtil;
import com.evvizo.tiku.adapter.VideoPagerAdapter;
import com.evvizo.tiku.fragment.VideoClassifyFragment;
import com.evvizo.tiku.fragment.VideoLoadFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The video jobs against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class VideoJobsTest {

    /** Logs in as 13800000001 through the login screen and opens the main screen it starts. */
    private FragmentActivity loginToMain() throws Exception {
        // A normal permission, granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // setup runs the activity through create, start and resume, so the login views exist
        // before their text is set.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // The login reply comes back asynchronously, so the test waits for a started activity;
        // peek leaves the intent queued for the next line to take.
        TestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the same intent hands it any extras the login screen put
        // there.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    // Walks the tree depth first in child order and adds the text of every shown TextView, buttons
    // and edit fields included. isShown also fails under a hidden ancestor, so text on hidden
    // pages is left out. It returns out, so callers can pass a new list inline.
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The next activity started, passing over the system's permission dialogs. */
    private static Intent started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An intent with no component is implicit. Each getNextStartedActivity call removes the
        // intent it returns, so the skipped ones are gone for later calls too, and null comes back
        // once the queue runs dry.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs each task due by then, so
        // posted and delayed UI work happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void clearSession() {
        // These collections are static and outlive a test in the same JVM; without this, one
        // test's videos and queued downloads would show up in the next.
        Constant.videoDirecs.clear();
        Constant.downloads.clear();
        Constant.downloaded.clear();
    }

    /** Logs in, opens the 视频 tab and allows the storage request of its first page; returns that page. */
    private Fragment openVideoTab(FragmentActivity main) throws Exception {
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        // Index 3 is the video tab; the idle lets its pages attach and make their storage
        // requests.
        tabs.getChildTabViewAt(3).performClick();
        idle(100);
        // Both pages ask for storage at once: the activity shows the first request and cancels
        // the second. The user allows the first.
        Fragment page = null;
        // The first VideoClassifyFragment in the manager's order is taken as the page whose
        // request was shown.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page == null && f instanceof VideoClassifyFragment) {
                page = f;
            }
        }
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Granting on the application first means any permission check the page makes after the
        // callback also passes; the result then goes straight to the page with request code 15.
        shadowOf(main.getApplication()).grantPermissions(storage);
        page.onRequestPermissionsResult(15, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return page;
    }

    /** Waits until the page lists videos (the list holds a footer row too). */
    private static ListView listed(Fragment page) throws Exception {
        ListView list = page.getView().findViewById(R.id.listview);
        // A count above 1 means at least one video row besides the footer; the idle after it lets
        // the rows lay out so getChildAt finds them.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        idle(100);
        return list;
    }

    /** The page now shown by the video tab's pager. */
    private static Fragment currentPage(FragmentActivity main) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags each page it adds as android:switcher:<pager id>:<position>,
        // so the current item's tag finds the fragment on screen.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    private static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // Sends a down, three moves and an up, 20 ms apart with the up at 100 ms, all at x 100.
        // For example, drag(refresh, 60, 460) touches y 60, 90, 260 and 460: a small first step,
        // then the midpoint, then the end.
        int[] ys = {fromY, fromY + 30, (fromY + toY) / 2, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void videoTabListsCategoryPagesAndRefreshes() throws Exception {
        FragmentActivity main = loginToMain();
        Fragment page = openVideoTab(main);
        listed(page);
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.containsAll(Arrays.asList("会计基础", "基础精讲", "真题解析", "李老师", "第一章 总论")));
        ListView list = page.getView().findViewById(R.id.listview);
        // Item 1 is the second video, and adapter items are VideoList objects.
        assertEquals("第二章 会计要素", ((VideoList) list.getAdapter().getItem(1)).getVideoname());

        // Pull the list down to refresh it: the spinner shows until a new list has come.
        Adapter before = list.getAdapter();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page.getView();
        // A 400-pixel pull from y 60 to 460 is enough to start the spinner.
        drag(refresh, 60, 460);
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener when the spinner's animation ends, which takes a drawn
        // window; here the listener is called as that end does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener field is private in the support library class, so reflection reads the
        // listener the fragment registered.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestSupport.await(() -> !refresh.isRefreshing());
        // A new adapter object, not a changed one, shows the list was replaced; subtracting the
        // footer row leaves 2 videos after the refresh.
        assertNotSame(before, list.getAdapter());
        assertEquals(2, list.getAdapter().getCount() - 1);

        // Pick the second category from the drop-down: its sub-category pages replace the first's.
        ((ViewGroup) main.findViewById(R.id.dropDownMenu)).getChildAt(0).performClick();
        // The drop-down shows its categories in a PopupWindow whose content view is this ListView.
        ListView categories = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        // Clicking with the view of position 1 and id 1 picks the second category.
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
        idle(100);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("基础精讲", pager.getAdapter().getPageTitle(0));
        ListView other = currentPage(main).getView().findViewById(R.id.listview);
        // Unlike listed, this waits for any row at all, so item 0 can be read.
        TestSupport.await(() -> other.getAdapter() != null && other.getAdapter().getCount() > 0);
        assertEquals("法律基础", ((VideoList) other.getAdapter().getItem(0)).getVideoname());
        shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.contains("经济法基础"));

        // A directory given with no pages leaves the pager empty (its count is told to the pager).
        ((VideoPagerAdapter) pager.getAdapter()).updateFragments(new ArrayList<>(), Constant.videoDirecs.get(0));
        // Measuring makes the pager populate against the adapter's new count and drop page views
        // that no longer have a page; 480 by 800 is just an exact size.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(0, pager.getAdapter().getCount());
        // The pager keeps one child that is not a page, so subtracting one counts the page views
        // left.
        assertEquals(0, pager.getChildCount() - 1);
    }

    @Test
    public void storageAllowedAfterItsExplanationLoadsTheList() throws Exception {
        FragmentActivity main = loginToMain();
        // With the rationale flag on for read storage, the page shows its explanation dialog
        // instead of asking at once.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
        idle(100);
        // The page explains why it asks; the user goes on and allows.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The request the activity made after the dialog carries the code and permissions it
        // expects back; the test feeds them to the activity's handler as the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Passes once any video page has an adapter, which shows the list loaded after the grant.
        TestSupport.await(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VideoClassifyFragment
                && ((ListView) f.getView().findViewById(R.id.listview)).getAdapter() != null));
    }

    @Test
    public void playAndDownloadStopAtTheLicenceCheck() throws Exception {
        FragmentActivity main = loginToMain();
        View row = listed(openVideoTab(main)).getChildAt(0);
        // The image starts playback and the load button starts a download; without an activated
        // licence, both end in the same toast.
        row.findViewById(R.id.image).performClick();
        TestSupport.await(() -> "本设备未激活，无法观看或下载视频".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting keeps the second wait from passing on the first toast.
        ShadowToast.reset();
        row.findViewById(R.id.load).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否下载", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> "本设备未激活，无法观看或下载视频".equals(ShadowToast.getTextOfLatestToast()));
        // The half second lets any delayed start run; afterwards no activity has started, no
        // service has started and nothing is queued to download.
        idle(500);
        assertNull(started(main));
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
        assertTrue(Constant.downloads.isEmpty());
    }

    private static final String USER = "9C33DC5901307461";
    private static final String VIDEO = "0A1B2C3D4E5F60719C33DC5901307461";

    /** The URL of a quality of a video as the CC stand-in's play info gives it, with the player's version. */
    private static String playUrl(String video, int quality) {
        return "https://express.play.bokecc.com/" + USER + "/" + video + ".mp4?quality=" + quality + "&version=1.0.0";
    }

    @Test
    public void playVideo() throws Exception {
        // What a device would decode from the media the stand-in serves: a one-minute video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playUrl(VIDEO, 10)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both qualities get a 60000 ms duration and no preparation delay, so the shadow can
        // prepare either URL at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playUrl(VIDEO, 20)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The listener records each MediaPlayer created from here on, so players.get(0) is the
        // screen's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayActivity.class);
        intent.putExtra("videoId", VIDEO);
        intent.putExtra("videoText", "第一章 总论");
        ActivityController<MediaPlayActivity> screen = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup();
        Activity activity = screen.get();
        MediaPlayer player = players.get(0);
        TestSupport.await(() -> player.isPlaying());
        assertEquals("第一章 总论", ((TextView) activity.findViewById(R.id.tv_title)).getText());
        // Quality 10 is the URL played first.
        assertEquals(DataSource.toDataSource(playUrl(VIDEO, 10)), shadowOf(player).getDataSource());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());

        activity.findViewById(R.id.iv_play).performClick();
        assertFalse(player.isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.sb_progress);
        // A SeekBar's default key step is a twentieth of its maximum, so one right press moves 5
        // percent whether the bar runs to 100 or to 60000; the screen's seek gives 3000 ms of the
        // 60000 ms video.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(100);
        assertEquals(3000, player.getCurrentPosition());
        activity.findViewById(R.id.iv_play).performClick();
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.tv_quality).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is looked up by its label, so the order of the quality list does not matter.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf("高清"));
        TestSupport.await(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(playUrl(VIDEO, 20)), shadowOf(player).getDataSource());
        // The new quality carries on from where the old one was.
        assertTrue(player.getCurrentPosition() >= 3000);
        // Leaving the screen stops the player and its reports.
        screen.pause().stop().destroy();
        assertFalse(player.isPlaying());
        // The released player's timer, which sends the heartbeat reports, has ended.
        Field timer = CachingMediaPlayer.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so a
        // schedule that succeeds means the timer is still alive.
        try {
            ((Timer) timer.get(player)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the released player's timer still runs");
        } catch (IllegalStateException ended) {
        }

        // This id gets a play-info error; reusing the intent keeps the title extra, and the toast
        // carries the error code's value in brackets.
        intent.putExtra("videoId", "00000000000000009C33DC5901307461");
        Robolectric.buildActivity(MediaPlayActivity.class, intent).setup();
        TestSupport.await(() -> ("视频播放失败(" + ErrorCode.INVALID_REQUEST.Value() + ")").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void stopWhileThePlayInfoIsAskedForIsNoError() throws Exception {
        List<Integer> errors = new ArrayList<>();
        CachingMediaPlayer player = new CachingMediaPlayer();
        // Records the what code of each error callback; a stop during the lookup must add none.
        player.setOnErrorListener((mp, what, extra) -> errors.add(what));
        player.setPlaybackInfo(VIDEO, Constant.CC_USERID, Constant.CC_APIKEY, RuntimeEnvironment.getApplication());
        player.prepareAsync();
        player.stop();
        Field thread = CachingMediaPlayer.class.getDeclaredField("playInfoThread");
        thread.setAccessible(true);
        ((Thread) thread.get(player)).join(30000);
        assertEquals(new ArrayList<Integer>(), errors);
        player.release();
    }

    @Test
    public void endedSessionOnTheVideoListLogsOut() throws Exception {
        FragmentActivity main = loginToMain();
        // With this token the tab's list request gets the expired-session reply, which clears the
        // token and sends the app back to the login screen.
        Constant.TOKENS = "ended";
        List<String> finished = new ArrayList<>();
        // The listener sits on the app-wide Volley queue, so it sees the URL of every request that
        // finishes.
        TiKu.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.add(request.getUrl()));
        Fragment page = openVideoTab(main);
        TestSupport.await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = started(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", Constant.TOKENS);

        // A later pull that meets no network says so and stops its spinner.
        TestSupport.await(() -> finished.stream().anyMatch(url -> url.endsWith(".selectVideo")));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page.getView();
        refresh.setRefreshing(true);
        Field listener = VideoClassifyFragment.class.getDeclaredField("errorListener");
        listener.setAccessible(true);
        ((Response.ErrorListener) listener.get(page)).onErrorResponse(new NoConnectionError());
        idle(50);
        assertEquals(main.getString(R.string.http_error), ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());

        // A reply that comes after the page has gone is dropped.
        finished.clear();
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(refresh)).onRefresh();
        // The page is removed right after its refresh request goes out; the test then only waits
        // for that request to finish, which passes as long as the late reply throws nothing.
        main.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        TestSupport.await(() -> finished.stream().anyMatch(url -> url.endsWith(".selectVideo")));
    }

    @Test
    public void downloadWithoutARunningTaskPausesAndDeletes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Constant.USERNAME = "13800000001";
        // The database name is downloadhszgks_ plus the user name, so USERNAME is set before the
        // helper and the screens open it.
        DownloadDbHelper db = new DownloadDbHelper(app, "downloadhszgks_" + Constant.USERNAME);
        // Both were downloading when the app last ran; no service runs now.
        add(db, VIDEO_B, "第二章 会计要素", 200);
        add(db, VIDEO_C, "2023年真题解析", 200);
        Activity manager = Robolectric.buildActivity(VideoLoadActivity.class).setup().get();
        ListView loading = manager.findViewById(R.id.listview);
        View rowC = row(loading, "2023年真题解析");
        // The row is marked running (200) with no task behind it, so a click on its icon pauses
        // it.
        rowC.findViewById(R.id.iv_downstyle).performClick();
        assertEquals(R.drawable.downstart, icon(rowC));
        assertEquals(300, Constant.downloads.get(VIDEO_C).getVediostatus());
        // A long press asks for confirmation; after it, the row leaves the list and its entry
        // leaves Constant.downloads.
        row(loading, "第二章 会计要素").performLongClick();
        confirm("是否删除该视频");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(row(loading, "第二章 会计要素"));
        assertFalse(Constant.downloads.containsKey(VIDEO_B));
    }

    @Test
    public void failedDownloadGoesBackToWaiting() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Constant.USERNAME = "13800000001";
        String unknown = "00000000000000009C33DC5901307461";
        DownloadDbHelper db = new DownloadDbHelper(app, "downloadhszgks_" + Constant.USERNAME);
        add(db, unknown, "不存在", 200);
        ServiceController<RedioDownLoadService> service = Robolectric.buildService(RedioDownLoadService.class,
                new Intent(app, RedioDownLoadService.class).putExtra("fileid", unknown)).create().startCommand(0, 1);
        // isDownloading is static, and it drops once the failed task ends.
        TestSupport.await(() -> !RedioDownLoadService.isDownloading);
        // A failed download goes back to 300 both in memory and in the database, leaves no task
        // behind and is never marked downloaded.
        assertEquals(300, Constant.downloads.get(unknown).getVediostatus());
        assertEquals(300, db.findById(unknown).getVediostatus());
        assertTrue(RedioDownLoadService.downloadTasks.isEmpty());
        assertFalse(Constant.downloaded.containsKey(unknown));
        service.destroy();
    }

    private static final String VIDEO_B = "1B2C3D4E5F60718A9C33DC5901307461";
    private static final String VIDEO_C = "2C3D4E5F60718A9B9C33DC5901307461";
    private static final String VIDEO_D = "3D4E5F60718A9B0C9C33DC5901307461";

    /** What the list does behind the licence check: a database row (300) and the in-memory entry. */
    private static Download add(DownloadDbHelper db, String id, String name, int status) {
        Download download = new Download();
        download.setId(id);
        download.setTime(System.currentTimeMillis());
        download.setFilename(name);
        download.setVediostatus(status);
        // The entry goes into Constant.downloads only on a successful insert, and a failed insert
        // fails the test. Only the id, time and name reach the database here, so any other field
        // must be stored later with updateDownload.
        db.insertDownload(id, download.getTime(), name, new OperationCallback() {
            @Override
            public void onSuccess() {
                Constant.downloads.put(id, download);
            }

            @Override
            public void onFailure(String error) {
                throw new AssertionError(error);
            }
        });
        return download;
    }

    /** The row of a list that shows the given text. */
    private static View row(ListView list, String text) {
        // Idles first so pending list changes are laid out; it searches only the rows currently on
        // screen and returns null when none shows the text.
        idle(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource the icon was set from, for comparison
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_downstyle)).getDrawable()).getCreatedFromResId();
    }

    private static void confirm(String title) {
        // Checks the latest dialog's title, presses its positive button, then idles so the result
        // runs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    @Test
    public void downloadListsPausesResumesAndDeletes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Constant.USERNAME = "13800000001";
        DownloadDbHelper db = new DownloadDbHelper(app, "downloadhszgks_" + Constant.USERNAME);
        // The path is relative to the directory the tests run in.
        byte[] media = Files.readAllBytes(Paths.get("stubs/data/files/video.mp4"));
        // A was paused half way in an earlier session; B and C were started, D waits behind them.
        Download a = add(db, VIDEO, "第一章 总论", 300);
        // Start at half the file and end at its full length record A's paused progress, and the
        // update stores them in its row.
        a.setStart(media.length / 2);
        a.setEnd(media.length);
        db.updateDownload(a);
        FileUtil.getVideoFile(VIDEO).getParentFile().mkdirs();
        // The file holds only the first half, so A's download must append exactly the rest for the
        // whole-file comparison below to pass.
        Files.write(FileUtil.getVideoFile(VIDEO).toPath(), Arrays.copyOf(media, media.length / 2));
        Download b = add(db, VIDEO_B, "第二章 会计要素", 200);
        Download c = add(db, VIDEO_C, "2023年真题解析", 200);
        add(db, VIDEO_D, "法律基础", 300);

        ServiceController<RedioDownLoadService> service;
        Activity manager;
        ListView loading, loaded;
        // A task takes its video's lock before it transfers: holding B's and C's keeps both running
        // tasks from transferring.
        synchronized (b) {
            synchronized (c) {
                service = Robolectric.buildService(RedioDownLoadService.class,
                        new Intent(app, RedioDownLoadService.class).putExtra("fileid", VIDEO_B)).create().startCommand(0, 1);
                // B starts through startCommand and C through the startDownLoader broadcast; both
                // tasks then block on the held locks.
                app.sendBroadcast(new Intent("startDownLoader").putExtra("fileid", VIDEO_C));
                idle(50);
                assertEquals(2, RedioDownLoadService.downloadTasks.size());

                manager = Robolectric.buildActivity(VideoLoadActivity.class).setup().get();
                loading = manager.findViewById(R.id.listview);
                loaded = manager.findViewById(R.id.lv);
                View rowA = row(loading, "第一章 总论");
                assertEquals("等待下载", text(rowA, R.id.vedio_size));
                // Progress 50 is half the file, from start over end.
                assertEquals(50, ((ProgressBar) rowA.findViewById(R.id.down_progress)).getProgress());
                // B's task has moved no bytes while blocked, so it shows 0.00MB of 0.00MB.
                assertEquals("0.00MB/0.00MB", text(row(loading, "第二章 会计要素"), R.id.vedio_size));
                // A running row shows downstop, and a paused or waiting row shows downstart.
                assertEquals(R.drawable.downstop, icon(row(loading, "2023年真题解析")));

                // Two run: A has to wait.
                rowA.findViewById(R.id.iv_downstyle).performClick();
                assertEquals("最多同时下载两个视频", ShadowToast.getTextOfLatestToast());
                assertEquals(R.drawable.downstart, icon(rowA));

                // Delete D by long press.
                row(loading, "法律基础").performLongClick();
                confirm("是否删除该视频");
                assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
                assertNull(row(loading, "法律基础"));
                // findById returns an object with a null id for a row that is gone, not null.
                assertNull(db.findById(VIDEO_D).getId());
                assertFalse(Constant.downloads.containsKey(VIDEO_D));

                // Pause C; then A can start, and downloads the rest of its file.
                row(loading, "2023年真题解析").findViewById(R.id.iv_downstyle).performClick();
                assertEquals(R.drawable.downstart, icon(row(loading, "2023年真题解析")));
                assertEquals(300, db.findById(VIDEO_C).getVediostatus());
                // Once C's task stops, its row shows the waiting text, which frees a slot for A.
                TestSupport.await(() -> "等待下载".equals(text(row(loading, "2023年真题解析"), R.id.vedio_size)));
                row(loading, "第一章 总论").findViewById(R.id.iv_downstyle).performClick();
                // A finishes while B and C are still blocked and moves to the downloaded list,
                // which shows its file size.
                TestSupport.await(() -> row(loaded, "第一章 总论") != null);
                assertEquals("0.01MB", text(row(loaded, "第一章 总论"), R.id.tv_size));
                assertArrayEquals(media, Files.readAllBytes(FileUtil.getVideoFile(VIDEO).toPath()));
                // 400 marks a finished download.
                assertEquals(400, db.findById(VIDEO).getVediostatus());
            }
        }
        // The paused C waits (300), so the service started it again when A finished; B and C finish.
        TestSupport.await(() -> row(loaded, "第二章 会计要素") != null && row(loaded, "2023年真题解析") != null);
        // All three have moved to the downloaded list, so the loading list has no rows left.
        TestSupport.await(() -> loading.getChildCount() == 0);
        for (String id : new String[]{VIDEO, VIDEO_B, VIDEO_C}) {
            assertArrayEquals(media, Files.readAllBytes(FileUtil.getVideoFile(id).toPath()));
        }

        // Delete B from the downloaded list by long press.
        row(loaded, "第二章 会计要素").performLongClick();
        confirm("是否删除该视频");
        assertNull(row(loaded, "第二章 会计要素"));
        assertFalse(FileUtil.getVideoFile(VIDEO_B).exists());
        assertFalse(Constant.downloaded.containsKey(VIDEO_B));
        // Destroying the service ends it before the next test.
        service.destroy();
    }

    @Test
    public void downloadManagerSwitchesTabs() throws Exception {
        // MainActivity is built directly here, without logging in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        // Tab 4 holds the button that opens the download manager.
        tabs.getChildTabViewAt(4).performClick();
        idle(100);
        main.findViewById(R.id.load_list).performClick();
        Intent next = started(main);
        assertEquals(VideoLoadActivity.class.getName(), next.getComponent().getClassName());
        Activity manager = Robolectric.buildActivity(VideoLoadActivity.class, next).setup().get();
        ViewPager pager = manager.findViewById(R.id.paper);
        TextView loadingTab = manager.findViewById(R.id.loading);
        TextView loadedTab = manager.findViewById(R.id.loaded);
        assertEquals(0, pager.getCurrentItem());
        // Page 0 of the manager's pager holds the loading list.
        assertTrue(manager.findViewById(R.id.listview).isShown());

        loadedTab.performClick();
        // Half a second covers the pager's scroll to the other page.
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        // The active tab's text turns #1E90FF and the other's turns white.
        assertEquals(Color.parseColor("#1E90FF"), loadedTab.getCurrentTextColor());
        assertEquals(Color.WHITE, loadingTab.getCurrentTextColor());
        assertTrue(manager.findViewById(R.id.lv).isShown());

        loadingTab.performClick();
        idle(500);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.parseColor("#1E90FF"), loadingTab.getCurrentTextColor());
        assertEquals(Color.WHITE, loadedTab.getCurrentTextColor());

        // A new manager fragment in the same activity shows its own pages.
        ((FragmentActivity) manager).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new VideoLoadFragment(), "fragment").commitNow();
        idle(500);
        View list = manager.findViewById(R.id.listview);
        assertTrue(list != null && list.isShown());

        manager.findViewById(R.id.back).performClick();
        // The back button finishes the manager activity.
        assertTrue(manager.isFinishing());
    }

    @Test
    public void playDownloadedVideoOffline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Constant.USERNAME = "13800000001";
        // The whole download runs through the service, so the file exists and VIDEO is in
        // Constant.downloaded before the manager opens.
        add(new DownloadDbHelper(app, "downloadhszgks_" + Constant.USERNAME), VIDEO, "第一章 总论", 200);
        ServiceController<RedioDownLoadService> service = Robolectric.buildService(RedioDownLoadService.class,
                new Intent(app, RedioDownLoadService.class).putExtra("fileid", VIDEO)).create().startCommand(0, 1);
        TestSupport.await(() -> Constant.downloaded.containsKey(VIDEO));
        service.destroy();
        String path = FileUtil.getVideoFile(VIDEO).getAbsolutePath();
        // The shadow player needs media info for the local file path the offline screen plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Activity manager = Robolectric.buildActivity(VideoLoadActivity.class).setup().get();
        // The downloaded list sits on the second tab; the open button on the video's row starts
        // the player.
        manager.findViewById(R.id.loaded).performClick();
        idle(500);
        row(manager.findViewById(R.id.lv), "第一章 总论").findViewById(R.id.open).performClick();
        Intent next = started(manager);
        assertEquals(MediaPlayActivity.class.getName(), next.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(MediaPlayActivity.class, next).setup().get();
        TestSupport.await(() -> players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
        assertEquals("第一章 总论", ((TextView) player.findViewById(R.id.tv_title)).getText());
        // Offline playback of a local file offers no quality choice, so that control is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.tv_quality).getVisibility());
    }
}
