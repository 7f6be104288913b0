/*
 * Drives the account and startup screens end to end under Robolectric, against a server that
 * writes each SMS code it sends to target/stub-server.log. A test opens a screen with start, then
 * follows the app with next, which takes the intent the application recorded and builds that
 * activity from it, so each screen is reached the way the app itself launched it. Replies arrive
 * off the main thread, so the tests poll with TestSupport.await and then idle the main looper to
 * run what the replies posted. State shared between the app and the tests lives in the static
 * Constant fields and in PrefsHelper. The tab shadows from AppStart let the framework's TabHost
 * run.
 */
package com.evvizo.tiku;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evvizo.tiku.activity.ChangePwdActivity;
import com.evvizo.tiku.activity.GuideActivity;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.activity.MainActivity;
import com.evvizo.tiku.activity.RegisterActivity;
import com.evvizo.tiku.activity.SplashActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.fragment.VersionDialogFragment;
import com.evvizo.tiku.fragment.VersionDialogMustFragment;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.service.DownLoadService;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.FragmentTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account and shell jobs, from the launcher on, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class AccountsTest {
    private Application app;
    private PrefsHelper prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsHelper.getInstance();
        // Clears the static token, device id and video category list, since several tests assert
        // that these become non-empty.
        Constant.TOKENS = "";
        Constant.Udid = "";
        Constant.videoDirecs.clear();
    }

    @Test
    public void firstStartShowsGuideWhoseGoOpensMainOnce() throws Exception {
        // Built directly rather than through start, so phone state is not granted beforehand and
        // the splash has to ask for it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Hands the grant back as the system would; only then does the splash go on to the guide
        // and fill Constant.Udid.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        GuideActivity guide = next(GuideActivity.class);
        assertFalse(Constant.Udid.isEmpty());

        ViewPager pager = guide.findViewById(R.id.guide_viewPager);
        ViewGroup dots = guide.findViewById(R.id.ll);
        View go = guide.findViewById(R.id.btn_go);
        assertEquals(4, pager.getAdapter().getCount());
        // Walks pages 1 to 3: each move disables the new page's dot and enables the previous one
        // again, so the disabled dot marks the current page, and go stays hidden until page 3, the
        // last of four.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.GONE, go.getVisibility());
            pager.setCurrentItem(page);
            assertFalse(dots.getChildAt(page).isEnabled());
            assertTrue(dots.getChildAt(page - 1).isEnabled());
        }
        assertEquals(View.VISIBLE, go.getVisibility());
        // Tapping a dot moves the pager to that page; going back to page 0 hides go again.
        dots.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, go.getVisibility());
        dots.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        go.performClick();
        next(MainActivity.class);
        assertTrue(guide.isFinishing());

        // On a second launch the guide is skipped and the splash goes straight to main.
        start(SplashActivity.class);
        next(MainActivity.class);
    }

    @Test
    public void storedLoginSignsInAgainAndMainTabsKeepTheirViewsAndDoubleBackLeaves() throws Exception {
        // "COME" and login_id "1", together with the saved user, make the splash sign in with the
        // stored phone and password.
        prefs.putString("COME", "1");
        prefs.putString("login_id", "1");
        UserInfo stored = new UserInfo();
        stored.setPhone("13800000001");
        stored.setPwd("123456");
        prefs.saveObject(app, "userinfos", stored);
        start(SplashActivity.class);
        MainActivity main = next(MainActivity.class);
        assertFalse(Constant.TOKENS.isEmpty());
        assertFalse(Constant.videoDirecs.isEmpty());

        FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        String[] tags = {"one", "two", "three", "four", "five"};
        View[] views = new View[tags.length];
        // Visits the five tabs in order and records the view each fragment shows; the tags are the
        // ones the tab host reports.
        for (int i = 0; i < tags.length; i++) {
            tabs.getChildTabViewAt(i).performClick();
            idle();
            assertEquals(tags[i], tabHost.getCurrentTabTag());
            assertTrue(tabHost.getFragment(tags[i]).isVisible());
            views[i] = tabHost.getFragment(tags[i]).getView();
        }
        // Switching tabs starts no other activity.
        assertNull(started());
        ListView news = views[0].findViewById(R.id.listview);
        ListView feed = views[2].findViewById(R.id.listview);
        // Waits until both list tabs have loaded more than three rows, then keeps the counts to
        // check they survive the tab switches.
        TestSupport.await(() -> news.getCount() > 3 && feed.getCount() > 3);
        int newsRows = news.getCount();
        int feedRows = feed.getCount();
        // Back to each tab: it shows the view it showed the first time, with what that view held.
        for (int i = tags.length - 1; i >= 0; i--) {
            tabs.getChildTabViewAt(i).performClick();
            idle();
            assertSame(views[i], tabHost.getFragment(tags[i]).getView());
            assertTrue(views[i].isShown());
        }
        // After the reverse walk the first tab is current, so the last tab's view is hidden.
        assertFalse(views[4].isShown());
        assertEquals(newsRows, news.getCount());
        assertEquals(feedRows, feed.getCount());

        // The first back press only shows the toast and keeps main open; a second press finishes
        // it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        toast("再按一次退出程序");
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseIgnoreIsRemembered() throws Exception {
        // Installed code 2 gets the optional dialog, while code 0 in the next test gets the forced
        // one; the stored ignore value shows that the offered code is 3.
        installedVersion(2);
        AlertDialog dialog = versionDialog(start(SplashActivity.class), VersionDialogFragment.class);
        assertEquals("发现新版本 1.0.3", shadowOf(dialog).getTitle().toString());
        // Ticks the dialog's checkbox before the negative button, so the offered code is stored as
        // ignored.
        find(dialog.getWindow().getDecorView(), CheckBox.class).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        next(GuideActivity.class);
        assertEquals(3, prefs.getInt("apkCodeIgnore"));

        FragmentActivity again = start(SplashActivity.class);
        next(GuideActivity.class);
        // With the offered code stored as ignored, the same installed version sees no dialog.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("VersionDialog.ALERTDIALOG"));
    }

    @Test
    public void versionBelowMincodeForcesUpdateWhichDownloadsTheApk() throws Exception {
        installedVersion(0);
        FragmentActivity splash = start(SplashActivity.class);
        AlertDialog dialog = versionDialog(splash, VersionDialogMustFragment.class);
        // The forced dialog hides its negative button and leaves only the update.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting finishes the splash and starts DownLoadService.
        assertTrue(splash.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());

        // Runs the service on the captured intent with flags 0 and start id 1; the download goes
        // on in the background and ends by starting an install activity.
        Robolectric.buildService(DownLoadService.class, service).create().startCommand(0, 1);
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved update.apk must match stubs/data/files/tiku.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/tiku.apk")),
                Files.readAllBytes(new File(app.getExternalFilesDir(null), "update.apk").toPath()));
    }

    @Test
    public void loginChecksItsInputsShowsServerRefusalAndSignsIn() throws Exception {
        FragmentActivity login = start(LoginActivity.class);
        // Each row holds phone, password and the toast expected: empty phone, a seven-digit phone,
        // empty password, a two-character password, and finally a wrong password that the server
        // refuses.
        String[][] refused = {{"", "123456", "请输入手机号"}, {"1380000", "123456", "请输入正确的手机号"},
                {"13800000001", "", "请输入密码"}, {"13800000001", "12", "密码为6-16位字母或数字"},
                {"13800000001", "654321", "用户名或密码错误"}};
        // toast waits for each text and then resets, so every row's message has to be the newest
        // one shown.
        for (String[] input : refused) {
            login(login, input[0], input[1]);
            toast(input[2]);
        }
        assertNull(started());

        login(login, "13800000001", "123456");
        next(MainActivity.class);
        toast("登录成功");
        // A sign-in that succeeds stores login_id "1" and the user with its phone.
        assertEquals("1", prefs.getString("login_id"));
        assertEquals("13800000001", ((UserInfo) prefs.readObject(app, "userinfos")).getPhone());
        assertFalse(Constant.videoDirecs.isEmpty());
    }

    @Test
    public void registerWithSmsCodeThenLogInWithTheNewAccount() throws Exception {
        FragmentActivity login = start(LoginActivity.class);
        login.findViewById(R.id.register).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        String code = requestCode(register, "13712340001");
        // Waits for the code button's text to turn into digits, a countdown, before submitting.
        TestSupport.await(() -> ((TextView) register.findViewById(R.id.getCode)).getText().toString().matches("\\d+"));
        // Picks a code that is surely different from the real one: "111111" if the real code is
        // "000000", and "000000" otherwise.
        submit(register, code.equals("000000") ? "111111" : "000000", "abc123", "验证码错误");
        assertFalse(register.isFinishing());
        submit(register, code, "abc123", "注册成功，请登录");
        assertTrue(register.isFinishing());

        login(login, "13712340001", "abc123");
        next(MainActivity.class);
    }

    @Test
    public void resetPasswordWithSmsCodeThenLogInWithTheNewOne() throws Exception {
        // Registers a fresh number first, so the reset has an account to act on.
        RegisterActivity register = start(RegisterActivity.class);
        submit(register, requestCode(register, "13712340002"), "abc123", "注册成功，请登录");
        FragmentActivity login = start(LoginActivity.class);
        login.findViewById(R.id.forget_password).performClick();
        ChangePwdActivity change = next(ChangePwdActivity.class);
        submit(change, requestCode(change, "13712340002"), "xyz789", "密码修改成功，请重新登录");
        // A password reset signs the user out, setting login_id to "0".
        assertEquals("0", prefs.getString("login_id"));

        // The old password is refused and the new one is accepted.
        login(login, "13712340002", "abc123");
        toast("用户名或密码错误");
        login(login, "13712340002", "xyz789");
        next(MainActivity.class);
    }

    @Test
    public void phoneStateExplainedFirstThenOkAsksForItAndCancelGoesToLogin() throws Exception {
        // With the rationale flag set, the splash shows an explanation dialog before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        rationale().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        next(GuideActivity.class);

        // Permission denied and the rationale still set: Cancel leads to login instead of the
        // guide.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        rationale().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void splashLeftBeforeTheStoredLoginIsAnsweredOpensNothing() throws Exception {
        // Runs with the right and then the wrong stored password; in both cases a reply that comes
        // after the splash is gone must open nothing.
        leaveSplashBeforeLoginReply("123456");
        leaveSplashBeforeLoginReply("654321");
    }

    @Test
    public void resetScreenLeftBeforeItsReplyOrAskedTwiceForACode() throws Exception {
        ActivityController<ChangePwdActivity> left = Robolectric.buildActivity(ChangePwdActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.phone)).setText("13800000002");
        // Leaves the reset screen right after asking for a code, so the reply reaches a destroyed
        // activity.
        answered(".verifycode", () -> left.get().findViewById(R.id.getCode).performClick(), left);
        ActivityController<ChangePwdActivity> change = Robolectric.buildActivity(ChangePwdActivity.class).setup();
        String code = requestCode(change.get(), "13800000002");
        // The password stays 123456, which other tests log in with.
        ((EditText) change.get().findViewById(R.id.code)).setText(code);
        ((EditText) change.get().findViewById(R.id.password)).setText("123456");
        ((EditText) change.get().findViewById(R.id.rePassword)).setText("123456");
        // The reset reply likewise arrives after its screen is destroyed.
        answered(".replace_password", () -> change.get().findViewById(R.id.change).performClick(), change);

        // Two code requests answered before the first countdown tick: the second one waits.
        ActivityController<ChangePwdActivity> twice = Robolectric.buildActivity(ChangePwdActivity.class).setup();
        ((EditText) twice.get().findViewById(R.id.phone)).setText("13712340004");
        // Two taps in a row send two code requests for the same number.
        twice.get().findViewById(R.id.getCode).performClick();
        twice.get().findViewById(R.id.getCode).performClick();
        // The main looper stays still until both replies wait on it.
        for (int i = 0; i < 300 && Files.readAllLines(Paths.get("target/stub-server.log")).stream()
                .filter(line -> line.startsWith("SMS code for 13712340004")).count() < 2; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        idle();
        // The reply handled second shows the "already sent" toast.
        assertEquals("验证码已发送，请稍后再试", ShadowToast.getTextOfLatestToast());
        twice.pause().stop().destroy();
    }

    @Test
    public void sessionEndReplyLogsOutToLoginScreen() throws Exception {
        prefs.putString("login_id", "1");
        // A stored login with an unusable token; opening the third tab gets the session-end reply.
        Constant.TOKENS = "expired";
        MainActivity main = start(MainActivity.class);
        idle();
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        toast("登录已过期，请重新登录");
        TestSupport.await(() -> started() != null);
        Intent intent = started();
        next(LoginActivity.class);
        // Login is started with CLEAR_TASK, so main is not left under it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("0", prefs.getString("login_id"));
    }

    /** Starts the splash with a stored login and leaves it when the video categories are in, before the login reply. */
    private void leaveSplashBeforeLoginReply(String password) throws Exception {
        prefs.putString("COME", "1");
        prefs.putString("login_id", "1");
        UserInfo stored = new UserInfo();
        stored.setPhone("13800000001");
        stored.setPwd(password);
        prefs.saveObject(app, "userinfos", stored);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        // Destroys the splash as soon as the video category request (".select_v_l") finishes,
        // which the test relies on happening before the login reply.
        RequestQueue.RequestFinishedListener<Object> leave = request -> {
            if (request.getUrl().endsWith(".select_v_l")) {
                splash.pause().stop().destroy();
            }
        };
        TiKu.getInstance().getRequestQueue().addRequestFinishedListener(leave);
        // splash::setup is the step; no screen is passed because the listener does the leaving.
        answered(".user_login", splash::setup, null);
        TiKu.getInstance().getRequestQueue().removeRequestFinishedListener(leave);
        // Neither reply to the stored login opens a screen.
        assertNull(started());
    }

    /** Runs the step, leaves the screen at once if one is given, and waits until the request to path is answered. */
    private void answered(String path, Runnable step, ActivityController<?> screen) throws Exception {
        // A synchronized list, because the listener may be called on a thread other than the
        // test's.
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        RequestQueue.RequestFinishedListener<Object> heard = request -> urls.add(request.getUrl());
        TiKu.getInstance().getRequestQueue().addRequestFinishedListener(heard);
        step.run();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Matches by URL suffix, so path is the tail of the request URL, such as ".user_login".
        TestSupport.await(() -> urls.stream().anyMatch(url -> url.endsWith(path)));
        // Runs the callbacks the reply posted before the listener is removed and the caller
        // asserts.
        idle();
        TiKu.getInstance().getRequestQueue().removeRequestFinishedListener(heard);
    }

    private static android.support.v7.app.AlertDialog rationale() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void installedVersion(int versionCode) {
        // Sets the version code the app reads from the package manager as its installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    private <T extends Activity> T start(Class<T> type) {
        // Grants phone state beforehand, so screens that check it do not stop on a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Waits for the next activity started and brings it up. */
    private <T extends Activity> T next(Class<T> type) throws Exception {
        TestSupport.await(() -> started() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails when the next screen started is of another class; taking the intent lets the
        // following call see the screen after it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity started, passing over the system's permission requests. */
    private Intent started() {
        // Discards queued intents with no component; peeking leaves the returned one in the queue,
        // so a later next still finds it.
        while (shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getComponent() == null) {
            shadowOf(app).getNextStartedActivity();
        }
        return shadowOf(app).peekNextStartedActivity();
    }

    private AlertDialog versionDialog(FragmentActivity splash, Class<? extends DialogFragment> type) throws Exception {
        // Waits until the fragment with this tag is of the expected kind, optional or forced, then
        // idles so its dialog is built.
        TestSupport.await(() -> type.isInstance(
                splash.getSupportFragmentManager().findFragmentByTag("VersionDialog.ALERTDIALOG")));
        idle();
        return (AlertDialog) ((DialogFragment) splash.getSupportFragmentManager()
                .findFragmentByTag("VersionDialog.ALERTDIALOG")).getDialog();
    }

    private void login(Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Fills both fields and taps; it does not wait for the outcome.
        login.findViewById(R.id.login).performClick();
    }

    /** Asks for an SMS code on the register or reset form and reads it from the server's log. */
    private String requestCode(Activity form, String phone) throws Exception {
        ((EditText) form.findViewById(R.id.phone)).setText(phone);
        form.findViewById(R.id.getCode).performClick();
        toast("验证码已发送");
        // Read after the "sent" toast; the whole log is scanned and the last match for this phone
        // wins, so an older code for the same number is passed over, and null comes back if none
        // matches.
        List<String> log = Files.readAllLines(Paths.get("target/stub-server.log"));
        String code = null;
        for (String line : log) {
            Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(line);
            code = m.matches() ? m.group(1) : code;
        }
        return code;
    }

    private void submit(Activity form, String code, String password, String reply) throws Exception {
        ((EditText) form.findViewById(R.id.code)).setText(code);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.rePassword)).setText(password);
        // The register and reset forms share these ids; the password also goes to rePassword so
        // the two match.
        form.findViewById(R.id.change).performClick();
        toast(reply);
    }

    /** Waits for a toast with this text, then forgets the toasts shown so far. */
    private void toast(String text) throws Exception {
        TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting keeps a later wait from passing on an old toast with the same text.
        ShadowToast.reset();
    }

    private static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth first, checking the view itself before its children; returns the first view of the
    // type, or null.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
