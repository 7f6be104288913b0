/*
 * Walks the app from its launcher activity as a user would, through at most five screens, logging
 * each step to standard output. Each screen is built from the intent that started it and settled,
 * meaning the main looper is idled in 20 ms steps while any new permission request is granted in
 * full. Its shown texts are then printed and its window saved as a numbered PNG in target/screens.
 * On the guide it taps each dot and then go; on a tabbed screen it taps each tab after the first
 * and stops early when one starts another activity. It then waits up to 10 s for the next screen,
 * and a screen that starts nothing ends the walk.
 */
package com.evvizo.tiku;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): launches the launcher activity as a user would, grants what it
 * asks for, follows the flow, and prints and draws each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class AppStart {
    private final File dir = new File("target/screens");
    private int shot;
    // The last request already granted, compared by identity, so later settle calls do not answer
    // it again.
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 0; intent != null && screen < 5; screen++) {
            System.out.println("Starts " + intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowActivity shadow = shadowOf(activity);
            settle(activity, 2000);
            show(activity);
            if (activity.getClass().getSimpleName().equals("GuideActivity")) {
                ViewGroup dots = activity.findViewById(R.id.ll);
                for (int i = 1; i < dots.getChildCount(); i++) {
                    tap(dots.getChildAt(i), "guide dot " + (i + 1));
                    settle(activity, 1000);
                }
                show(activity);
                tap(activity.findViewById(R.id.btn_go), "go");
            }
            TabWidget tabs = activity.findViewById(android.R.id.tabs);
            // Starts at index 1 because tab 0 is already shown on arrival.
            for (int i = 1; tabs != null && i < tabs.getTabCount(); i++) {
                View tab = tabs.getChildTabViewAt(i);
                tap(tab, "tab " + ((TextView) tab.findViewById(R.id.text)).getText());
                settle(activity, 2000);
                if (started(shadow) != null) {
                    break;
                }
                show(activity);
            }
            // Wall-clock wait, since settle goes by the looper's clock.
            long end = System.currentTimeMillis() + 10000;
            while (started(shadow) == null && System.currentTimeMillis() < end) {
                settle(activity, 100);
            }
            intent = shadow.getNextStartedActivity();
        }
    }

    private static void tap(View view, String what) {
        System.out.println("  taps " + what);
        view.performClick();
    }

    /** The next activity started, passing over the system's permission dialogs. */
    private static Intent started(ShadowActivity shadow) {
        while (shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity().getComponent() == null) {
            shadow.getNextStartedActivity();
        }
        return shadow.peekNextStartedActivity();
    }

    /** Idles the main looper for a while, granting each permission the activity asks for. */
    private void settle(Activity activity, long millis) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // uptimeMillis follows the looper clock that idleFor moves forward, so 2000 ms means about
        // 100 rounds; each real 20 ms sleep also gives background replies time to arrive.
        long end = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("  grants " + Arrays.toString(asked.requestedPermissions));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // One grant per permission asked, in the same order.
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            Thread.sleep(20);
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Prints the activity and its shown texts, and writes its window to NN-Activity.png. */
    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // ++shot numbers the files 01, 02 and so on, in the order the screens were shown.
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        System.out.println("Screen " + name + ".png");
        texts(root);
        // NATIVE graphics mode makes draw render real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void texts(View view) {
        // Prints only texts that are shown and not empty.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Robolectric's ShadowTabHost keeps tabs to itself; these let the framework's TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Neither class has methods, so calls on TabHost and TabSpec reach the framework's own code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
