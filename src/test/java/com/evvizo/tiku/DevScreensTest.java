/*
 * Runs the app's developer screens and widgets under Robolectric, hosting each one or starting it
 * the way the app would. The tests cover a download-test fragment that starts and steers the
 * download service, a media adapter fed by the server replacement, the download row adapter, a
 * list row and popup menu, a vertical seek bar driven by synthetic touches, and the downloading
 * and downloaded list screens. Several tests fill static maps shared across tests:
 * RedioDownLoadService.downloaders and downloadTasks, and Constant.downloads and downloaded. Each
 * test clears what it fills. It also waits through TestSupport.await for background threads and
 * server replies before it ends. idle() delivers work posted to the main looper.
 */
package com.evvizo.tiku;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.activity.MediaPlayActivity;
import com.evvizo.tiku.activity.VedioLoadedActivity;
import com.evvizo.tiku.activity.VedioLoadingActivity;
import com.evvizo.tiku.adapter.DownloadAdapter;
import com.evvizo.tiku.adapter.DownloadedListAdapter;
import com.evvizo.tiku.adapter.MediaAdapter;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.fragment.TestVedioFragment;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.model.DownloadInfo;
import com.evvizo.tiku.model.MedioResult;
import com.evvizo.tiku.service.RedioDownLoadService;
import com.evvizo.tiku.widget.ChoicePopupMenu;
import com.evvizo.tiku.widget.DownloadView;
import com.evvizo.tiku.widget.VerticalSeekBar;
import com.evvizo.tiku.widget.VideoListView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The developer screens and widgets, hosted or started as the app would. */
@RunWith(RobolectricTestRunner.class)
public class DevScreensTest {
    /**
     * The file id that the fragment's buttons act on; the service intent's "fileid" extra and the
     * Constant.downloads key are both compared against it.
     */
    private static final String FIRST = "D6B842152533CD379C33DC5901307461";
    /**
     * Robolectric's application; its shadow records started services and activities, sent
     * broadcasts and registered receivers, which the asserts read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void testVedioFragmentStartsAndSteersADownload() throws Exception {
        // setupActivity takes the host through create, start and resume, so the fragment added
        // next gets its view at once.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        TestVedioFragment fragment = new TestVedioFragment();
        // commitNow runs the transaction synchronously; with a plain commit, getView on the next
        // line could still be null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        // Pause, resume and clear do nothing before the download has started.
        RedioDownLoadService.downloaders.remove(FIRST);
        view.findViewById(R.id.btn2).performClick();
        view.findViewById(R.id.btn3).performClick();
        view.findViewById(R.id.btn4).performClick();
        // btn1 starts the download: it stores a Download under FIRST in Constant.downloads and
        // starts RedioDownLoadService with the id as "fileid", as the three asserts below check.
        view.findViewById(R.id.btn1).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RedioDownLoadService.class.getName(), start.getComponent().getClassName());
        assertEquals(FIRST, start.getStringExtra("fileid"));
        assertEquals(FIRST, Constant.downloads.get(FIRST).getId());
        // The service is built from the very intent the fragment sent, because Robolectric only
        // records started services and does not run them; startCommand passes flags 0 and start id
        // 1.
        ServiceController<RedioDownLoadService> service = Robolectric.buildService(RedioDownLoadService.class, start).create().startCommand(0, 1);
        // Running the looper delivers the service's progress to the fragment, which logs it under
        // tag "ID_" plus the file id; the next assert reads that log.
        idle();
        assertFalse("the fragment hears the service's progress", ShadowLog.getLogsForTag("ID_" + FIRST).isEmpty());
        // With the download now running, pause, resume and clear take effect; the clear on btn4
        // removes the task from downloadTasks.
        view.findViewById(R.id.btn2).performClick();
        view.findViewById(R.id.btn3).performClick();
        view.findViewById(R.id.btn4).performClick();
        assertFalse(RedioDownLoadService.downloadTasks.containsKey(FIRST));
        // The cleared task's thread ends with "cancel_timer"; it must not outlive this test.
        TestSupport.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sentIntent -> "cancel_timer".equals(sentIntent.getAction())));
        // A second btn1 while the service is alive sends a "startDownLoader" broadcast carrying
        // the file id instead of starting a new service.
        view.findViewById(R.id.btn1).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // getBroadcastIntents keeps send order, so the last element is the broadcast from this
        // click.
        Intent resume = sent.get(sent.size() - 1);
        assertEquals("startDownLoader", resume.getAction());
        assertEquals(FIRST, resume.getStringExtra("fileid"));
        // The running service starts the download again; its thread too ends inside this test.
        idle();
        // The test waits for the restarted task to leave downloadTasks, so no download thread from
        // this test runs on into the next.
        TestSupport.await(() -> !RedioDownLoadService.downloadTasks.containsKey(FIRST));
        // Constant.downloads is static and also read by downloadListScreensShowTheirDownloads, so
        // it is emptied here.
        service.destroy();
        Constant.downloads.clear();
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // No receiver left for "updateProgress" shows that the fragment unregisters on removal.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("updateProgress")).isEmpty());
    }

    @Test
    public void mediaAdapterShowsServerVideosAndPlaysOne() throws Exception {
        final List<MedioResult> replies = new ArrayList<>();
        // The request goes to the server replacement that StubServerListener runs. An error reply
        // throws from inside the looper run that await drives, which fails the test.
        ApiManager.getInstance().getConfigStore().getVideos(new Response.Listener<MedioResult>() {
            @Override
            public void onResponse(MedioResult response) {
                replies.add(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        }, null);
        // Volley delivers on the main looper, so await must keep idling it until the first reply
        // lands in the list.
        TestSupport.await(() -> !replies.isEmpty());
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ListView list = new ListView(host);
        host.setContentView(list);
        MediaAdapter adapter = new MediaAdapter(host, 0);
        adapter.setMediaList(replies.get(0).getResult());
        list.setAdapter(adapter);
        // A null convertView makes the adapter inflate a fresh row for the first video.
        View row = adapter.getView(0, null, list);
        final ImageView portrait = row.findViewById(R.id.portrait);
        // ImageLoader hands out its replies in batches, 100 ms after the first.
        TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return portrait.getDrawable() != null;
        });
        // The favorite button starts MediaPlayActivity with the first video's id and title as the
        // "videoId" and "videoText" extras.
        row.findViewById(R.id.favorite).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(replies.get(0).getResult().get(0).getVideoid(), play.getStringExtra("videoId"));
        assertEquals(replies.get(0).getResult().get(0).getTitle(), play.getStringExtra("videoText"));
    }

    @Test
    public void downloadAdapterKeepsARowWhileItsTitleStays() {
        Gson gson = new Gson();
        // The JSON uses unquoted names and single quotes, which Gson's fromJson(String) accepts.
        List<DownloadInfo> items = new ArrayList<>(Arrays.asList(
                gson.fromJson("{title:'A',statusInfo:'下载中',progressText:'10%',progress:10}", DownloadInfo.class),
                gson.fromJson("{title:'B',statusInfo:'等待',progressText:'0%',progress:0}", DownloadInfo.class)));
        DownloadAdapter adapter = new DownloadAdapter(app, items);
        ListView list = new ListView(app);
        DownloadView row = (DownloadView) adapter.getView(0, null, list);
        assertEquals("A", row.getTitle());
        // The new item keeps title "A" but moves from 10 to 60 percent, so passing the old row
        // back must reuse it and refresh child 2, the progress bar, and child 3, the percent text.
        items.set(0, gson.fromJson("{title:'A',statusInfo:'下载中',progressText:'60%',progress:60}", DownloadInfo.class));
        assertSame(row, adapter.getView(0, row, list));
        assertEquals(60, ((ProgressBar) row.getChildAt(2)).getProgress());
        assertEquals("60%", ((TextView) row.getChildAt(3)).getText().toString());
        // Item 1's title is "B", so the "A" row handed in as convertView is not reused; child 1 of
        // the new row holds the status text.
        DownloadView other = (DownloadView) adapter.getView(1, row, list);
        assertNotSame(row, other);
        assertEquals("等待", ((TextView) other.getChildAt(1)).getText().toString());
    }

    @Test
    public void videoListViewAndChoiceMenu() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // Child 0 of the row shows the title and child 1 shows the drawable, as the asserts below
        // read them.
        VideoListView row = new VideoListView(host, "第一章", R.drawable.downstart);
        FrameLayout root = new FrameLayout(host);
        root.addView(row);
        host.setContentView(root);
        idle();
        assertEquals("第一章", ((TextView) row.getChildAt(0)).getText().toString());
        assertNotNull(((ImageView) row.getChildAt(1)).getDrawable());

        ChoicePopupMenu menu = new ChoicePopupMenu(host, R.drawable.downstart, 0);
        menu.addItems(new String[]{"一", "二", "三"});
        final int[] picked = {-1};
        menu.setOnItemSelectedListener(new ChoicePopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                picked[0] = index;
            }
        });
        // Robolectric records the shown window as the application's latest popup, which the next
        // line reads.
        menu.show(row);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's content is a RelativeLayout whose first child is the item list.
        ListView items = (ListView) ((RelativeLayout) popup.getContentView()).getChildAt(0);
        assertEquals(3, items.getAdapter().getCount());
        // Position 2 with id 2 reaches the listener as index 2, and the click also dismisses the
        // popup.
        items.performItemClick(null, 2, 2);
        assertEquals(2, picked[0]);
        assertFalse(popup.isShowing());
        // A freshly built view for position 2 carries this background color, so the choice is kept
        // in the adapter and not only in an old row view.
        assertEquals(0x8033b5e5, ((ColorDrawable) items.getAdapter().getView(2, null, items).getBackground()).getColor());
    }

    @Test
    public void verticalSeekBarRunsBottomToTop() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        VerticalSeekBar bar = new VerticalSeekBar(host);
        bar.setMax(100);
        host.setContentView(bar, new FrameLayout.LayoutParams(60, 400));
        // Exact measure and layout at 60 by 400 give the bar a known height, so a touch's y maps
        // to a predictable progress.
        bar.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 60, 400);
        final List<String> heard = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new VerticalSeekBar.VerticalSeekBarListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean touch) {
                heard.add("progress " + progress);
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                heard.add("start");
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                heard.add("stop");
            }
        });
        // bottom is the y of the track's low end and span is its usable height. With no padding,
        // bottom is 400 and span is 400, so a DOWN at y 300 is a quarter of the way up and gives
        // progress 25.
        int bottom = 400 - bar.getPaddingBottom();
        int span = bottom - bar.getPaddingTop();
        touch(bar, MotionEvent.ACTION_DOWN, bottom - span / 4f);
        // The UP lands 5 px above the top of the track, so progress clamps to the maximum of 100.
        touch(bar, MotionEvent.ACTION_UP, bar.getPaddingTop() - 5);
        assertEquals(100, bar.getProgress());
        // The listener must hear start on DOWN, then each progress change, then stop on UP, in
        // that order.
        assertEquals(Arrays.asList("start", "progress 25", "progress 100", "stop"), heard);
    }

    @Test
    public void downloadListScreensShowTheirDownloads() {
        // Both maps are static and shared with other tests, so the test starts from empty and
        // empties them again at the end.
        Constant.downloads.clear();
        Constant.downloaded.clear();
        Download loading = new Download();
        loading.setId("L1");
        loading.setFilename("第一讲");
        // The waiting download has status 300 and the finished one 400; the asserts below show
        // each on its own screen.
        loading.setVediostatus(300);
        Constant.downloads.put("L1", loading);
        Download loaded = new Download();
        loaded.setId("D1");
        loaded.setFilename("第二讲");
        // An end of 3 * 1024 * 1024 = 3,145,728 is expected to make the size text begin with "3".
        loaded.setEnd(3 * 1024 * 1024);
        loaded.setVediostatus(400);
        Constant.downloaded.put("D1", loaded);
        VedioLoadingActivity loadingScreen = Robolectric.setupActivity(VedioLoadingActivity.class);
        // The list is checked after the fragment's view has been rebuilt, so the view-creation
        // path has run twice on one fragment instance.
        remakeView(loadingScreen);
        assertEquals(1, ((ListView) loadingScreen.findViewById(R.id.listview)).getAdapter().getCount());
        View row = ((ListView) loadingScreen.findViewById(R.id.listview)).getAdapter().getView(0, null, null);
        assertEquals("第一讲", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        // For a status 300 download, the size column shows the waiting text rather than a size.
        assertEquals("等待下载", ((TextView) row.findViewById(R.id.vedio_size)).getText().toString());
        VedioLoadedActivity loadedScreen = Robolectric.setupActivity(VedioLoadedActivity.class);
        remakeView(loadedScreen);
        // After the loaded screen's view was made twice, exactly one receiver for
        // "update_load_list" is registered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("update_load_list")).size());
        row = ((ListView) loadedScreen.findViewById(R.id.lv)).getAdapter().getView(0, null, null);
        assertEquals("第二讲", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_size)).getText().toString().startsWith("3"));
        // A list adapter made before any download exists takes the first one added.
        DownloadedListAdapter fromNothing = new DownloadedListAdapter(loadedScreen, null);
        fromNothing.addDownload(loaded);
        assertEquals(1, fromNothing.getCount());
        Constant.downloads.clear();
        Constant.downloaded.clear();
    }

    /** Takes the screen's fragment off and puts it back: its view is made again, the fragment kept. */
    private static void remakeView(FragmentActivity screen) {
        // Both list screens put their fragment under the tag "fragment".
        FragmentManager manager = screen.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("fragment");
        // Detach tears down the fragment's view but keeps the instance, and attach builds a new
        // view. Each step is committed at once, so the second transaction sees the first
        // completed.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x 30 is the middle of the 60 px wide bar, and down time equals event time as for a fresh
        // gesture; y alone decides the progress.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 30, y, 0));
    }

    private static void idle() {
        // idle runs only tasks already due on the main looper; it does not advance the clock,
        // unlike the idleFor used for images.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
