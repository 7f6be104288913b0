/*
 * Drives the main screen's news and community tabs end to end under Robolectric, against a server
 * reached through TestSupport.login and the app's request queue. Most tests start with openFeed,
 * which logs a user in, stores the session in PrefsHelper and Constant, builds MainActivity, opens
 * tab index 2 and waits for its seven tweets; the tests then act on the screen, main and list
 * fields it fills. Replies arrive asynchronously, so each check polls through await, which idles
 * the main looper 20 ms per try, while settle idles it a fixed 500 ms. Pictures reach the app
 * through the Gallery provider, which pick registers and backs with PNG files it writes to the
 * cache folder. Tests also change the static Constant.TOKENS and the https proxy system
 * properties.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.webkit.WebView;

import com.evvizo.tiku.AppStart;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TestSupport;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.EditWeiBoActivity;
import com.evvizo.tiku.activity.ImagePagerActivity;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.activity.MainActivity;
import com.evvizo.tiku.activity.MyDataActivity;
import com.evvizo.tiku.activity.PersonalWeiBoActivity;
import com.evvizo.tiku.activity.WeiBoDetailActivity;
import com.evvizo.tiku.activity.ZiXunInforActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.until.DateUtil;
import com.evvizo.tiku.until.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community (社区) and news (资讯) jobs, from their tabs against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class CommunityTest {
    // Set only by openFeed; kept so a test can drive the activity's lifecycle (pause, stop,
    // destroy) while a request is still running.
    private ActivityController<MainActivity> screen;
    // Filled by openFeed, or directly by the news test, which builds MainActivity without logging
    // in.
    private FragmentActivity main;
    // The list of the tab under test, looked up in the view of the fragment tagged "three"
    // (community) or "one" (news).
    private ListView list;

    @Test
    public void feedShowsTweetsRefreshesAndLoadsTheNextPage() throws Exception {
        openFeed("13800000001");
        // The expected date goes through DateUtil.formatDate with the same seconds string, so the
        // check follows the app's own formatting; an empty picture part means none of the three
        // picture layouts is visible.
        showsRow(0, "李老师|" + DateUtil.formatDate("1709861400") + "|明天上午答疑，欢迎提问。|");
        // "one 1" means the single-picture layout is visible and its one cell holds a picture not
        // built from a resource, that is, one fetched from the server.
        showsRow(1, "小王|" + DateUtil.formatDate("1709775000") + "|笔记拍照留存。|one 1");
        showsRow(2, "李老师|" + DateUtil.formatDate("1709688600") + "|本周学习资料汇总。|four 4");
        showsRow(4, "李老师|" + DateUtil.formatDate("1709515800") + "|错题整理好了，分享给大家。|nine 3");
        showsRow(6, "小王|" + DateUtil.formatDate("1709343000") + "|第一章的习题终于做完了，正确率还不错。|four 2");

        // Scrolling back to the top first lets the downward drag below reach the swipe layout as a
        // pull-to-refresh.
        row(list, 0);
        // A refresh is recognised by the list getting a different adapter object, not by the row
        // count alone, which stays seven.
        Object before = list.getAdapter();
        pull(list, 20, 400);
        await(() -> list.getAdapter() != before && count(list) == 7);

        // getCount includes any footer, so this selects the very end of the list; the upward drag
        // that follows asks for the next page.
        list.setSelection(list.getCount() - 1);
        settle();
        pull(list, 400, 100);
        // The second page adds a single tweet: 7 + 1 = 8 rows.
        await(() -> count(list) == 8);
        assertEquals("今天讲了会计要素，大家记得复习第二章。", text(row(list, 7), R.id.text));
        // After that page the footer's load-more text reads 暂无数据.
        assertEquals("暂无数据", text(list, R.id.tv_load_more));
    }

    @Test
    public void likeAndUnlikeChangeIconAndCount() throws Exception {
        openFeed("13800000001");
        // After row() selects position 0 the first visible position is 0, so child 1 is the second
        // row.
        View first = row(list, 0), second = list.getChildAt(1);
        // Rows are liked in one order and unliked in another, showing that each row keeps its own
        // like state and count.
        like(second, "1", R.drawable.timeline_icon_like);
        like(first, "1", R.drawable.timeline_icon_like);
        like(first, "0", R.drawable.timeline_icon_unlike);
        like(second, "0", R.drawable.timeline_icon_unlike);
    }

    @Test
    public void postWithTwoPicturesShowsInFeedAndOnlyOwnTweetDeletes() throws Exception {
        openFeed("13800000001");
        // This user's profile is complete, so the button starts the editor; the user 13800000003
        // below gets the profile screen instead.
        main.findViewById(R.id.fab_1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EditWeiBoActivity.class.getName(), started.getComponent().getClassName());
        // The editor is made again (a rotation) before the pictures come back to it.
        Activity edit = Robolectric.buildActivity(EditWeiBoActivity.class, started).setup().recreate().get();
        pick(edit, edit.findViewById(R.id.add_photo), 1);
        // The second picture comes from a document provider, which gives no file path.
        pick(edit, edit.findViewById(R.id.add_photo), "document/2");
        // Two grid cells show that both picks survived the recreate.
        assertEquals(2, ((GridView) edit.findViewById(R.id.gridview)).getAdapter().getCount());
        ((EditText) edit.findViewById(R.id.edit)).setText("周末一起去图书馆复习吧");
        // The time is taken before sending and again after the wait, and the row's date must equal
        // one of the two, since the formatted time may change while the post is in flight.
        String sent = DateUtil.formatDate(String.valueOf(System.currentTimeMillis() / 1000));
        edit.findViewById(R.id.mymenu).performClick();
        await(() -> edit.isFinishing() && count(list) > 0 && text(row(list, 0), R.id.text).equals("周末一起去图书馆复习吧"));
        String date = text(row(list, 0), R.id.date);
        assertTrue(date.equals(sent) || date.equals(DateUtil.formatDate(String.valueOf(System.currentTimeMillis() / 1000))));
        // "four 2" means two downloaded pictures in the four-cell layout; 小王 is this test user,
        // the same name the personal list shows.
        showsRow(0, "小王|" + date + "|周末一起去图书馆复习吧|four 2");
        // A second feed screen keeps showing the tweet after it is deleted below.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabWidget) other.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        await(() -> other.getSupportFragmentManager().findFragmentByTag("three") != null
                && other.getSupportFragmentManager().findFragmentByTag("three").getView() != null);
        ListView stale = other.getSupportFragmentManager().findFragmentByTag("three").getView().findViewById(R.id.listview);
        // This screen loads its own first page, which still holds the new tweet at row 0 after the
        // first screen deletes it.
        await(() -> count(stale) == 7);

        // Row 1 is by 李老师, not the logged-in user, so its delete opens no dialog.
        row(list, 1).findViewById(R.id.delete).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        row(list, 0).findViewById(R.id.delete).performClick();
        // The negative button of the confirm dialog is the one that goes on with the delete here,
        // as the count drop to six shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> count(list) == 6);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // With the new tweet gone, the tweet that was first before posting is back at row 0.
        assertEquals("明天上午答疑，欢迎提问。", text(row(list, 0), R.id.text));
        // There a like, then a delete, of the gone tweet is refused, and its wait overlay goes.
        ViewGroup rowLayout = row(stale, 0).findViewById(R.id.rr_main);
        // The child count is taken before the request, so an equal count afterwards shows the row
        // gained no lasting extra view.
        int children = rowLayout.getChildCount();
        row(stale, 0).findViewById(R.id.attituts).performClick();
        await(() -> "该微博不存在".equals(ShadowToast.getTextOfLatestToast()) && rowLayout.getChildCount() == children);
        // Clearing the toast keeps the second wait from being met by the first refusal.
        ShadowToast.reset();
        row(stale, 0).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> "该微博不存在".equals(ShadowToast.getTextOfLatestToast()) && rowLayout.getChildCount() == children);
    }

    @Test
    public void commentFromListAndFromDetail() throws Exception {
        openFeed("13800000001");
        // The comment button of row 3 starts the editor with tag "1", which comment() checks.
        row(list, 3).findViewById(R.id.comment).performClick();
        comment(shadowOf(main).getNextStartedActivity(), "几点开始做题？");
        // Row 3's comment count reads "1" once the list has reloaded its seven rows.
        await(() -> count(list) == 7 && text(row(list, 3), R.id.comment_count).equals("1"));

        row(list, 3).performClick();
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        // Recreating the detail screen checks that it shows the comment again after being made
        // anew.
        Activity detail = Robolectric.buildActivity(WeiBoDetailActivity.class, detailIntent).setup().recreate().get();
        // The comment tab's label joins 评论 and the count with a tab character.
        assertEquals("评论\t1", text(detail.getWindow().getDecorView(), R.id.comment));
        assertEquals("小王:几点开始做题？", comments(detail));
        String shown = "小王:几点开始做题？";
        // Each new comment is listed first, so shown is prepended; after both passes it reads
        // "小王:在三楼教室 小王:晚上八点 小王:几点开始做题？".
        for (String text : new String[]{"晚上八点", "在三楼教室"}) {
            detail.findViewById(R.id.fab_1).performClick();
            Intent request = shadowOf(detail).getNextStartedActivity();
            Activity edit = comment(request, text);
            // The editor was built apart from the detail screen, so its result code and intent are
            // handed back by hand to make the detail screen take in the new comment.
            shadowOf(detail).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            shown = "小王:" + text + " " + shown;
            assertEquals(shown, comments(detail));
        }
    }

    @Test
    public void ownAndAnotherUsersTweets() throws Exception {
        openFeed("13800000001");
        main.findViewById(R.id.personal).performClick();
        // The personal button opens the logged-in user's list: title 我的动态, then three tweets, each
        // by 小王.
        assertEquals("我的动态 小王 小王 小王", userTweets(shadowOf(main).getNextStartedActivity()));
        row(list, 0).findViewById(R.id.header).performClick();
        // Tapping the avatar of row 0 opens that author's list, titled with the name, with six
        // rows.
        assertEquals("李老师 李老师 李老师 李老师 李老师 李老师", userTweets(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void pictureOpensPagerThereAndATapClosesIt() throws Exception {
        openFeed("13800000001");
        // Row 4 shows three pictures in the nine-cell layout; nine_two is the second of them.
        row(list, 4).findViewById(R.id.nine_two).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity pager = Robolectric.buildActivity(ImagePagerActivity.class, started).setup().get();
        ViewPager viewPager = pager.findViewById(R.id.pager);
        assertEquals(3, viewPager.getAdapter().getCount());
        // The pager holds the row's three pictures and opens at index 1, the tapped second cell.
        assertEquals(1, viewPager.getCurrentItem());
        // The pager keeps neighbouring pages alive, so the shown one is picked by its user-visible
        // hint.
        final ImageView image = (ImageView) ((FragmentActivity) pager).getSupportFragmentManager().getFragments()
                .stream().filter(f -> f.getView() != null && f.getUserVisibleHint()).findFirst().get()
                .getView().findViewById(R.id.image);
        await(() -> image.getDrawable() != null);
        tap(image);
        assertTrue(pager.isFinishing());
    }

    @Test
    public void incompleteProfileOpensEditorWhoseSaveReachesServer() throws Exception {
        // The user 13800000003 has an incomplete profile, so the post button toasts and opens
        // MyDataActivity instead of the editor.
        openFeed("13800000003");
        main.findViewById(R.id.fab_1).performClick();
        assertEquals("请完善个人信息", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDataActivity.class.getName(), started.getComponent().getClassName());
        Activity data = Robolectric.buildActivity(MyDataActivity.class, started).setup().get();
        ((EditText) data.findViewById(R.id.text1)).setText("小张");
        ((EditText) data.findViewById(R.id.text2)).setText("22");
        data.findViewById(R.id.rb2).performClick();
        // Picture 3 is chosen as the avatar through the same gallery pick as in the editor.
        pick(data, data.findViewById(R.id.iv1), 3);
        data.findViewById(R.id.btn1).performClick();
        // Each try logs in anew, so the check reads what the server holds, not the app's copy.
        await(() -> {
            UserInfo user = login("13800000003");
            return user.getName().equals("小张") && user.getAge().equals("22") && user.getSex().equals("女")
                    && user.getHeader_url().startsWith("https://");
        });
        // With the profile now complete, the same button starts the editor.
        main.findViewById(R.id.fab_1).performClick();
        assertEquals(EditWeiBoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A picture from a document provider, which gives no file path, is uploaded too.
        String header = login("13800000003").getHeader_url();
        // The same profile screen is reused for a second save.
        pick(data, data.findViewById(R.id.iv1), "document/4");
        data.findViewById(R.id.btn1).performClick();
        await(() -> !login("13800000003").getHeader_url().equals(header));
    }

    @Test
    public void networkFailureAfterAServerErrorAndAReplyAfterLeaving() throws Exception {
        openFeed("13800000001");
        // The list's parent is the swipe layout whose spinner must stop after each failure.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The server rejects this token, so the refresh ends in the expired-session toast.
        Constant.TOKENS = "ended";
        main.findViewById(R.id.refresh).performClick();
        await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing());
        // The network is down: requests go to a proxy that nothing serves.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Port 9 on the local host, so connections through the proxy fail; the finally block
        // restores direct access for later steps and tests.
        System.setProperty("https.proxyPort", "9");
        try {
            main.findViewById(R.id.refresh).performClick();
            // A failed connection is reported with the app's http_error string.
            await(() -> main.getString(R.string.http_error).equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The session's end comes back after the user has left the screen.
        List<Object> done = new ArrayList<>();
        // Every request that finishes is recorded, so the wait below passes once a reply is
        // handled after the activity is gone.
        TiKu.getInstance().getRequestQueue().addRequestFinishedListener(done::add);
        Constant.TOKENS = "ended";
        main.findViewById(R.id.refresh).performClick();
        // The activity is torn down while the refresh request is still in flight.
        screen.pause().stop().destroy();
        await(() -> !done.isEmpty());
    }

    @Test
    public void endedSessionAndNoLoginLeadToTheLoginScreen() throws Exception {
        openFeed("13800000001");
        Constant.TOKENS = "ended";
        main.findViewById(R.id.refresh).performClick();
        await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // Settling lets the main-thread work posted after the toast run before the started
        // activity is read.
        settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the session has ended, the post button toasts 请先登录 and again starts LoginActivity.
        main.findViewById(R.id.fab_1).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsRowsBannerPagingAndOpening() throws Exception {
        // The news tab is the one shown on start, so no login or tab click is needed.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("one") != null
                && main.getSupportFragmentManager().findFragmentByTag("one").getView() != null);
        list = main.getSupportFragmentManager().findFragmentByTag("one").getView().findViewById(R.id.listview);
        // count() leaves out the banner header, so the seven are news rows.
        await(() -> count(list) == 7);
        ViewGroup banner = list.findViewById(R.id.id_banner);
        // The banner's first child is a pager of two pages and its second the title of the page
        // shown.
        assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        assertEquals("2024年考试报名通知", ((TextView) banner.getChildAt(1)).getText().toString());
        // Each string is the holder class, title, info line and the number of loaded pictures, as
        // describeNews builds it.
        String[] expected = {"NewsSingleImageHolder 考试大纲调整说明 教务处\t326人浏览过\t" + DateUtil.formatDate("1709256600") + " 1",
                "NewsLeftImageHolder 备考经验分享：如何做好章节练习 158人浏览过\t" + DateUtil.formatDate("1709170200") + " 1",
                "NewsThreeImageHolder 考场须知图解 考试中心\t512人浏览过\t" + DateUtil.formatDate("1709083800") + " 3",
                "NewsBigImageHolder 成绩查询入口开放 考试中心\t89人浏览过\t" + DateUtil.formatDate("1708997400") + " 1"};
        for (int i = 0; i < expected.length; i++) {
            // Positions start at 1 because position 0 is the banner header.
            final View row = row(list, i + 1);
            final String want = expected[i];
            await(() -> describeNews(row).equals(want));
        }

        row(list, 0);
        Object before = list.getAdapter();
        pull(list, 20, 400);
        await(() -> list.getAdapter() != before && count(list) == 7);
        list.setSelection(list.getCount() - 1);
        settle();
        pull(list, 400, 100);
        await(() -> count(list) == 8);
        // The footer is found through the window, since it is searched from the decor view rather
        // than from the list.
        assertEquals("暂无数据", text(main.getWindow().getDecorView(), R.id.tv_load_more));
        // Position 8 is the eighth news row, the one from the second page, after the header at
        // position 0.
        assertEquals("题库更新公告", text(row(list, 8), R.id.text));

        // Position 3 is the third news row, 考场须知图解, whose page holds the given sentence.
        row(list, 3).performClick();
        assertTrue(opened().contains("请携带身份证和准考证按时进入考场。"));
        // Scrolling back to the top lays the banner out again before its pages are read.
        row(list, 0);
        ViewGroup pages = (ViewGroup) banner.getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Of the pager's child pages, the one on screen has left 0, so only it is clicked.
            if (pages.getChildAt(i).getLeft() == 0) {
                pages.getChildAt(i).performClick();
            }
        }
        assertTrue(opened().contains("报名时间为3月1日至3月20日"));
    }

    /** The news screen the main screen started, and the page its web view shows. */
    private String opened() {
        // Each call consumes the next started intent, so it must follow exactly one click that
        // opens a news page.
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity news = Robolectric.buildActivity(ZiXunInforActivity.class, started).setup().get();
        // The page text is what the news screen passed to loadDataWithBaseURL.
        return shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /** The row's layout, title, info line and how many of its pictures arrived. */
    private static String describeNews(View row) {
        // Ids the row's layout lacks give null, which fails instanceof, so those slots add
        // nothing.
        int loaded = 0;
        for (int id : new int[]{R.id.image, R.id.img1, R.id.img2, R.id.img3}) {
            View image = row.findViewById(id);
            loaded += image instanceof ImageView && ((ImageView) image).getDrawable() != null ? 1 : 0;
        }
        // The row's tag is its view holder, whose class name tells which of the four layouts was
        // used.
        return row.getTag().getClass().getSimpleName() + " " + text(row, R.id.text) + " " + text(row, R.id.detail)
                + " " + loaded;
    }

    /** Logs in, opens the main screen and its 社区 tab, and waits for the first page. */
    private void openFeed(String phone) throws Exception {
        UserInfo user = login(phone);
        // The session goes into PrefsHelper and the Constant statics before MainActivity is built,
        // so it sees them at creation.
        PrefsHelper.getInstance().putString("login_id", "1");
        PrefsHelper.getInstance().saveObject(RuntimeEnvironment.getApplication(), "userinfos", user);
        Constant.TOKENS = user.getToken();
        Constant.USERNAME = phone;
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("three") != null
                && main.getSupportFragmentManager().findFragmentByTag("three").getView() != null);
        list = main.getSupportFragmentManager().findFragmentByTag("three").getView().findViewById(R.id.listview);
        // The first page of the feed holds seven tweets.
        await(() -> count(list) == 7);
    }

    /** Logs in at the server as LoginFragment does, and gives the user it keeps. */
    private static UserInfo login(String phone) throws Exception {
        // Phone and the password 123456 are set on the returned user before openFeed stores it.
        UserInfo user = TestSupport.login(phone).getResult();
        user.setPhone(phone);
        user.setPwd("123456");
        return user;
    }

    private void like(View row, String count, int icon) throws Exception {
        row.findViewById(R.id.attituts).performClick();
        // The count text is polled because the like reply arrives asynchronously.
        await(() -> text(row, R.id.attitutes_count).equals(count));
        // The icon is checked by the resource the drawable was made from.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.attituts)).getDrawable()).getCreatedFromResId());
    }

    /** Opens the editor for a comment, sends the text, and gives the finished editor. */
    private Activity comment(Intent started, String text) throws Exception {
        // Both the list's and the detail screen's comment buttons pass tag "1".
        assertEquals("1", started.getStringExtra("tag"));
        Activity edit = Robolectric.buildActivity(EditWeiBoActivity.class, started).setup().get();
        ((EditText) edit.findViewById(R.id.edit)).setText(text);
        edit.findViewById(R.id.mymenu).performClick();
        // The editor finishes once the comment has been sent.
        await(edit::isFinishing);
        return edit;
    }

    private static String comments(Activity detail) {
        // Views come straight from the adapter with no view to reuse, so every comment is read
        // whatever the list has laid out; entries join as name:text, separated by spaces.
        ListView comments = detail.findViewById(R.id.listView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            View v = comments.getAdapter().getView(i, null, comments);
            s.append(i > 0 ? " " : "").append(text(v, R.id.name)).append(':').append(text(v, R.id.text));
        }
        return s.toString();
    }

    /** Opens a user's tweets and gives the title and the author of each row. */
    private static String userTweets(Intent started) throws Exception {
        assertEquals(PersonalWeiBoActivity.class.getName(), started.getComponent().getClassName());
        Activity personal = Robolectric.buildActivity(PersonalWeiBoActivity.class, started).setup().get();
        ListView tweets = personal.findViewById(R.id.listview);
        // Waits for the first page; the title is read from the toolbar and each row is scrolled
        // into view for its author name.
        await(() -> count(tweets) > 0);
        StringBuilder s = new StringBuilder(text(personal.getWindow().getDecorView(), R.id.tv_toolbar));
        for (int i = 0; i < count(tweets); i++) {
            s.append(' ').append(text(row(tweets, i), R.id.name));
        }
        return s.toString();
    }

    private static void pick(Activity activity, View button, int n) throws Exception {
        // A number n stands for the media store path external/images/media/n.
        pick(activity, button, "external/images/media/" + n);
    }

    /** Taps the view, answers the gallery pick it starts with content://media/<picture>, ending in n, and settles. */
    private static void pick(Activity activity, View button, String picture) throws Exception {
        button.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // The file is named from the last path segment, so both "external/images/media/2" and
        // "document/2" map to photo2.png, the same name Gallery.file builds.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + Uri.parse(picture).getLastPathSegment() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 PNG is enough for the app to decode and upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The pick is answered as a successful gallery result whose data is the picture's URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/" + picture)));
        settle();
    }

    /** The device's media store: picture n is the file photo<n>.png in the cache folder; a document has no path. */
    public static class Gallery extends ContentProvider {
        private File file(Uri uri) {
            // The last path segment selects the file, matching the names pick writes.
            return new File(getContext().getCacheDir(), "photo" + uri.getLastPathSegment() + ".png");
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // A single _data column is returned; for "document" URIs it is null, so the app has to
            // read the picture through openFile.
            cursor.addRow(new Object[]{uri.getPathSegments().get(0).equals("document") ? null : file(uri).getAbsolutePath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only; it throws FileNotFoundException if pick has not written the file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The number of rows the list's own adapter holds. */
    private static int count(ListView list) {
        // A ListView with headers or footers wraps its adapter; the wrapped one counts only data
        // rows, e.g. banner, seven rows and footer give 7.
        if (list.getAdapter() instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
        }
        // A list without an adapter counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Scrolls the list to the row and gives its view. */
    private static View row(ListView list, int position) {
        // Positions count header views; after the selection is laid out, the child index is the
        // position minus the first visible one, since ListView only keeps children for rows on
        // screen.
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Waits until the feed's row shows name|date|text|its picture layout and the pictures arrived in it. */
    private void showsRow(int position, String expected) throws Exception {
        final View row = row(list, position);
        // Polled because the pictures in the row load after the text.
        await(() -> describe(row).equals(expected));
    }

    /** name|date|text|the picture layout shown and how many of its cells show a picture from the server. */
    private static String describe(View row) {
        String pictures = "";
        // In each array the first id is the layout's container and the rest are its cells.
        int[][] layouts = {{R.id.ll_one, R.id.one_one}, {R.id.ll_four, R.id.four_one, R.id.four_two, R.id.four_three,
                R.id.four_four}, {R.id.ll_nine, R.id.nine_one, R.id.nine_two, R.id.nine_three, R.id.nine_four,
                R.id.nine_five, R.id.nine_six, R.id.nine_seven, R.id.nine_eight, R.id.nine_nine}};
        String[] names = {"one", "four", "nine"};
        for (int i = 0; i < 3; i++) {
            // Only visible layouts are described; more than one would be joined with no separator.
            if (row.findViewById(layouts[i][0]).getVisibility() == View.VISIBLE) {
                int shown = 0;
                for (int j = 1; j < layouts[i].length; j++) {
                    ImageView cell = row.findViewById(layouts[i][j]);
                    // A cell counts when it is visible and holds a drawable not made from a
                    // resource, so placeholder images are not counted.
                    shown += cell.getVisibility() == View.VISIBLE && cell.getDrawable() != null
                            && shadowOf(cell.getDrawable()).getCreatedFromResId() <= 0 ? 1 : 0;
                }
                pictures += names[i] + " " + shown;
            }
        }
        return text(row, R.id.name) + "|" + text(row, R.id.date) + "|" + text(row, R.id.text) + "|" + pictures;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        // A down and an up at the view's centre, 50 ms apart, so the view handles them as a tap.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * A finger drag on the list's swipe layout from y to y. Robolectric does not draw, so the view
     * never hears its spinner animation end; the end is given to it as a draw pass would.
     */
    private static void pull(ListView list, float fromY, float toY) throws Exception {
        // The list's parent is the swipe layout, which receives the drag.
        ViewGroup view = (ViewGroup) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten moves of a tenth of the distance, 20 ms apart; from 20 to 400 they run 58, 96 and so
        // on up to 400.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        // The finger lifts at toY 220 ms after touching down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
        settle();
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The call goes to every child other than the list.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) != list) {
                end.invoke(view.getChildAt(i));
            }
        }
    }

    private static void settle() {
        // Ten steps of 50 ms let 500 ms of posted and delayed main-thread work run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Each try first idles the main looper 20 ms so replies posted to it are delivered before
        // the condition is checked.
        TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }
}
