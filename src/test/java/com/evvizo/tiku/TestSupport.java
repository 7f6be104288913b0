package com.evvizo.tiku;

import android.os.Looper;

import com.android.volley.Response;
import com.evvizo.tiku.model.LoginResult;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Waits for replies that arrive on the main looper; logs in at the server replacement. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; a condition that already holds returns before any idling.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass delivers what background threads have posted; the short sleep lets them
            // run between passes.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Logs in at the server replacement as LoginFragment does (password 123456) and gives its reply. */
    public static LoginResult login(String phone) throws Exception {
        final List<LoginResult> reply = new ArrayList<>();
        ApiManager.getInstance().getConfigStore().login(phone, "123456", new Response.Listener<LoginResult>() {
            @Override
            public void onResponse(LoginResult result) {
                reply.add(result);
            }
        }, null, null);
        // Only a success reply ends the wait; any other outcome fails here after 30 seconds.
        await(() -> !reply.isEmpty());
        return reply.get(0);
    }
}
