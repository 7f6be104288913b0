/*
 * Walks activation by a logged-in user. It logs in on the login screen, hosts the MainActivity
 * that opens, and switches to a tab. From there it uses the More popup or the More tab's own
 * entries to reach either a typed-code dialog or the QR scanner, and the code is then sent to the
 * server replacement, which refuses it. A typed code is signed into Constant.safe. A scanned URL's
 * code, date and safe query parameters are shown or copied into Constant. The scanner is fed NV21
 * preview frames drawn from a ZXing-encoded QR code, and its result is handed back to the starting
 * activity by hand. peek and next skip the component-less intents that permission requests leave
 * among the started activities.
 */
package com.evvizo.tiku.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evvizo.tiku.AppStart;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TestSupport;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.widget.zxing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activation by typed and by scanned code, and the More screen, as a logged-in user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class ActivationTest {
    // The toast text expected when the server refuses a code.
    private static final String REFUSED = "激活码无效";
    // The toast text expected when a scan yields no usable activation URL.
    private static final String SCAN_FAILED = "二维码扫描失败";

    @Test
    public void typedCodeIsSignedSentAndRefused() throws Exception {
        // Tab index 3 is the one whose More button opens the popup with the code entries.
        MainActivity main = loginOnTab(3);
        popupEntry(main, R.id.input);
        AlertDialog dialog = codeDialog(main);
        ((EditText) dialog.findViewById(R.id.et_code)).setText("abc123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The signature is MD5 over (2 × date + 23) followed by the code. For example, a date of
        // 1000 gives "2023abc123".
        String signed = String.valueOf(2 * Long.parseLong(Constant.date) + 23) + "abc123";
        // %032x on a positive BigInteger pads the digest to 32 hex digits, keeping any leading
        // zeros.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8")))),
                Constant.safe);
        // The request goes out asynchronously, so the test waits for the refusal toast rather than
        // checking it once.
        TestSupport.await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scannedCodeIsConfirmedSentAndRefused() throws Exception {
        MainActivity main = loginOnTab(3);
        popupEntry(main, R.id.qr);
        // The camera permission is asked for by the activity; the user grants it.
        grant(main, 11);
        CaptureActivity scanner = scanner(main);
        String text = "https://www.exam-app.example/activate?code=qr2024&date=1700000000000&safe=5f2b";
        frame(scanner, text);
        // Decoding a frame finishes the scanner with the decoded text as the "result" extra.
        assertTrue(scanner.isFinishing());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("result"));
        // Robolectric does not pass a finished activity's result back on its own, so deliver feeds
        // the scanner's result to MainActivity against the intent it started.
        deliver(main, scanner);
        AlertDialog dialog = codeDialog(main);
        assertEquals("激活码：qr2024", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming a scanned code copies date and safe straight from the URL, without computing
        // a signature.
        assertEquals("1700000000000", Constant.date);
        assertEquals("5f2b", Constant.safe);
        TestSupport.await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyOrUnreadableScansShowTheirMessage() throws Exception {
        MainActivity main = loginOnTab(3);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        popupEntry(main, R.id.qr);
        CaptureActivity scanner = scanner(main);
        // A blank frame of the preview's size contains no code, so the scanner must stay open.
        shadowOf(camera(scanner)).invokePreviewCallback(new byte[frameSize(scanner)]);
        assertFalse("a frame without a code keeps the scanner open", scanner.isFinishing());
        // "hello" decodes as a QR code but is not an activation URL, so delivering it shows the
        // scan-failed toast.
        frame(scanner, "hello");
        deliver(main, scanner);
        assertEquals(SCAN_FAILED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // An empty "result" with result code -1, Activity.RESULT_OK, also counts as a failed scan.
        shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), -1, new Intent().putExtra("result", ""));
        idle();
        assertEquals(SCAN_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreTabTypedAndScannedCodesAreSentAndRefused() throws Exception {
        // Tab index 4 shows the input, qr and load_list entries directly in the tab, so no popup
        // is opened.
        MainActivity main = loginOnTab(4);
        main.findViewById(R.id.input).performClick();
        AlertDialog dialog = codeDialog(main);
        ((EditText) dialog.findViewById(R.id.et_code)).setText("abc123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();

        main.findViewById(R.id.qr).performClick();
        // Here the request code is read back from the last request, so grant checks only that it
        // is the request being answered.
        grant(main, shadowOf(main).getLastRequestedPermission().requestCode);
        CaptureActivity scanner = scanner(main);
        frame(scanner, "https://www.exam-app.example/activate?code=more7&date=1700000000000&safe=5f2b");
        deliver(main, scanner);
        dialog = codeDialog(main);
        assertEquals("激活码：more7", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));

        // The camera permission was granted above, so this click starts the scanner with no new
        // request.
        main.findViewById(R.id.qr).performClick();
        scanner = scanner(main);
        frame(scanner, "hello");
        deliver(main, scanner);
        assertEquals(SCAN_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreScreenOpensScannerAndDownloadManager() throws Exception {
        MainActivity main = loginOnTab(4);
        main.findViewById(R.id.qr).performClick();
        grant(main, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(CaptureActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.load_list).performClick();
        assertEquals(VideoLoadActivity.class.getName(), next(main).getComponent().getClassName());

        MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
        more.findViewById(R.id.qr).performClick();
        Intent scan = next(more);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // -1 is Activity.RESULT_OK; the short URL still carries the code query parameter that the
        // dialog shows.
        shadowOf(more).receiveResult(scan, -1, new Intent().putExtra("result", "https://www.exam-app.example/a?code=more8&date=1&safe=2"));
        assertEquals("激活码：more8", ((TextView) codeDialog(more).findViewById(android.R.id.message)).getText().toString());
        more.findViewById(R.id.load_list).performClick();
        assertEquals(VideoLoadActivity.class.getName(), next(more).getComponent().getClassName());
        long now = SystemClock.uptimeMillis();
        // A touch far down the screen, away from the entries, must finish MoreActivity.
        more.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1500, 0));
        assertTrue("a touch outside the entries closes the screen", more.isFinishing());
    }

    /** Logs in on the login screen and hosts the MainActivity it opens, on tab index tab. */
    private MainActivity loginOnTab(int tab) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // Login replies asynchronously; the wait ends once an activity with a real component has
        // been started.
        TestSupport.await(() -> peek(shadowOf(login)) != null);
        Intent intent = next(login);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A normal permission: a device grants it at install, so MainActivity asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // MainActivity is built from the login's own intent, so it sees whatever extras the login
        // put there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        // Clicking the tab's view is how a user switches tabs; idle then lets the tab content
        // settle.
        tabs.getChildTabViewAt(tab).performClick();
        idle();
        return main;
    }

    private static void popupEntry(MainActivity main, int entry) {
        main.findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(entry).performClick();
        idle();
    }

    private static AlertDialog codeDialog(FragmentActivity main) {
        idle();
        // The code dialog is a DialogFragment under this tag; the idle before it makes sure the
        // pending show has run.
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CodeDialog.ALERTDIALOG");
        return (AlertDialog) fragment.getDialog();
    }

    private static void grant(MainActivity main, int requestCode) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        // The app shadow is granted the permissions first so later permission checks pass.
        // onRequestPermissionsResult is then called by hand, because Robolectric does not answer a
        // request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
    }

    /** Starts the scanner the activity asked for; its preview surface comes up as on a device. */
    private static CaptureActivity scanner(MainActivity main) {
        Intent intent = peek(shadowOf(main));
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // The scanner's layout root is the first child of the content view, and its first child is
        // the preview SurfaceView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layout.getChildAt(0)).getFakeSurfaceHolder();
        // Calling surfaceCreated on every registered callback stands in for the device bringing up
        // the preview surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return scanner;
    }

    private static Camera camera(CaptureActivity scanner) {
        // The scanner's camera is held in a private field named "camera", read here by reflection.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    private static int frameSize(CaptureActivity scanner) {
        Camera.Size size = camera(scanner).getParameters().getPreviewSize();
        // An NV21 frame has a full-size Y plane plus interleaved V and U at quarter size. For
        // example, 640 by 480 gives 460,800 bytes.
        return size.width * size.height * 3 / 2;
    }

    /** The camera hands the scanner one NV21 preview frame showing a QR code of text. */
    private static void frame(CaptureActivity scanner, String text) throws Exception {
        Camera camera = camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is encoded at the full preview size, so each frame pixel maps to one matrix
        // cell.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the trailing VU half leaves the image grey-free. Only the Y
        // plane, written next, carries the code: 0 for dark modules and 255 for light.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The shadow camera hands the frame to the scanner's preview callback synchronously.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static void deliver(MainActivity main, CaptureActivity scanner) {
        Intent request = next(main);
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    /** The next activity started, passing over the system's permission dialogs. */
    private static Intent peek(ShadowActivity shadow) {
        // Intents with no component are the permission requests; they are dropped so the caller
        // sees the next real activity start.
        while (shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity().getComponent() == null) {
            shadow.getNextStartedActivity();
        }
        return shadow.peekNextStartedActivity();
    }

    private static Intent next(android.app.Activity activity) {
        // peek first drops any permission intents, then getNextStartedActivity removes and returns
        // the real one.
        peek(shadowOf(activity));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
