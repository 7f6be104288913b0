/*
 * Sends login, invite-code, equipment-check and video-upload requests through the TiKuApi from
 * ApiManager over Volley, and checks the parsed replies. Each request gets three callbacks: a
 * success listener from collect, the networkError listener and the errorBody callback. All three
 * append to the shared replies list. awaitReply polls that list through TestSupport.await until an
 * object of the wanted class is there, then returns the earliest one. A test must therefore clear
 * the list before it waits again for a class the list already holds.
 */
package com.evvizo.tiku.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.TestSupport;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.CodeResult;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.LoginResult;
import com.evvizo.tiku.model.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's requests, through TiKuApi and Volley, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class TiKuApiTest {

    /**
     * Every callback of every request appends here in arrival order, so the list mixes successes,
     * VolleyErrors and ErrorResults. JUnit makes a new instance per test, so each test starts with
     * an empty list.
     */
    private final List<Object> replies = new ArrayList<>();
    private final Response.ErrorListener networkError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            replies.add(error);
        }
    };
    /**
     * Holds error bodies apart from transport failures, but they land in the same list; the
     * refused-login test waits for this type rather than for a LoginResult.
     */
    private final CommonUtils.ErrorCallback errorBody = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult errorResult) {
            replies.add(errorResult);
        }
    };

    /**
     * Generic so each call can pass this.<T>collect() with its own reply type; the type is erased
     * at run time, so awaitReply tells replies apart only by their class.
     */
    private <T> Response.Listener<T> collect() {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                replies.add(response);
            }
        };
    }

    /**
     * Waits first and then scans again to fetch the match, returning the earliest reply of that
     * class; null comes back only if await can return without one having arrived.
     */
    private Object awaitReply(Class<?> type) throws Exception {
        TestSupport.await(() -> {
            for (Object o : replies) {
                if (type.isInstance(o)) {
                    return true;
                }
            }
            return false;
        });
        for (Object o : replies) {
            if (type.isInstance(o)) {
                return o;
            }
        }
        return null;
    }

    private TiKuApi api() {
        return ApiManager.getInstance().getConfigStore();
    }

    @Test
    public void loginWithRegisteredUserGivesToken() throws Exception {
        api().login("13800000001", "123456", this.<LoginResult>collect(), networkError, errorBody);
        LoginResult reply = (LoginResult) awaitReply(LoginResult.class);
        assertEquals("200", reply.getResultcode());
        assertFalse(reply.getResult().getToken().isEmpty());
    }

    @Test
    public void loginWithWrongPasswordGivesServerMessage() throws Exception {
        api().login("13800000001", "wrong1", this.<LoginResult>collect(), networkError, errorBody);
        ErrorResult reply = (ErrorResult) awaitReply(ErrorResult.class);
        assertFalse("200".equals(reply.getResultCode()));
        assertFalse(reply.getResult().isEmpty());
    }

    @Test
    public void licenceChecksAlwaysRefuse() throws Exception {
        api().login("13800000001", "123456", this.<LoginResult>collect(), networkError, errorBody);
        // The invite and equipment calls take only callbacks, so the token from a real login and
        // the scanned code, date and safe values are set on Constant's static fields first; being
        // static, they stay set for later tests in the same JVM.
        Constant.TOKENS = ((LoginResult) awaitReply(LoginResult.class)).getResult().getToken();
        Constant.code = "ABCD1234";
        Constant.date = "1700000000000";
        Constant.safe = "0";
        api().registerInviteCode(this.<CodeResult>collect(), networkError, errorBody);
        CodeResult invite = (CodeResult) awaitReply(CodeResult.class);
        // CodeResult's code is an int compared with 200, while LoginResult and Result carry theirs
        // as strings.
        assertTrue(invite.getResultcode() != 200 && !invite.getResult().isEmpty());

        // The invite reply is also a CodeResult, so without this clear awaitReply would return it
        // at once instead of waiting for the equipment reply.
        replies.clear();
        api().verifyEquipment(this.<CodeResult>collect(), networkError, errorBody);
        CodeResult equipment = (CodeResult) awaitReply(CodeResult.class);
        assertTrue(equipment.getResultcode() != 200 && !equipment.getResult().isEmpty());

        api().uploadVideoData("0001", "1", this.<Result>collect(), networkError, errorBody);
        Result video = (Result) awaitReply(Result.class);
        assertFalse("200".equals(video.getResultcode()));
    }
}
