/*
 * Robolectric tests that call JsonPostRequest and MultipartRequest directly, with no queue or
 * network: a reply is parsed into the model class or, if it does not fit, into an ErrorResult
 * handed to the error callback; a multipart body is built twice; form parameters are encoded into
 * a body. errors collects the ErrorResult values the callback receives.
 */
package com.evvizo.tiku.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.LoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How every server call sends its form and reads the reply. */
@RunWith(RobolectricTestRunner.class)
public class JsonPostRequestTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty in every one.
     */
    private final List<ErrorResult> errors = new ArrayList<>();

    private JsonPostRequest<LoginResult> request(Map<String, String> params) {
        return new JsonPostRequest<>("https://api.exam-app.example/app=hszgks.login", LoginResult.class,
                null, null, errors::add, params);
    }

    private static NetworkResponse reply(String json) {
        // The Content-Type names charset utf-8 so the body is read back as UTF-8.
        return new NetworkResponse(json.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"));
    }

    @Test
    public void replyFitsTheModelOrFallsBackToErrorResult() {
        JsonPostRequest<LoginResult> request = request(null);
        Response<LoginResult> fits = request.parseNetworkResponse(
                reply("{\"resultcode\":\"200\",\"result\":{\"token\":\"t-1\"}}"));
        assertEquals("t-1", fits.result.getResult().getToken());
        assertTrue(errors.isEmpty());

        // Here result is a string rather than an object, so LoginResult parsing fails with
        // ParseError while the same body parsed as ErrorResult reaches the error callback.
        Response<LoginResult> other = request.parseNetworkResponse(
                reply("{\"resultcode\":\"900011\",\"result\":\"登录已失效\"}"));
        assertTrue(other.error instanceof ParseError);
        assertEquals("900011 登录已失效", errors.get(0).getResultCode() + " " + errors.get(0).getResult());
    }

    @Test
    public void multipartBodyAskedAgainHoldsEachPartOnceAndTimeoutIsInSeconds() throws Exception {
        Map<String, String> text = new LinkedHashMap<>();
        text.put("content", "你好");
        MultipartRequest<LoginResult> request = new MultipartRequest<>("https://api.exam-app.example/app=hszgks.sendtweet",
                LoginResult.class, null, null, errors::add, text, new LinkedHashMap<>());
        // The body is asked for twice; the second must still hold the content part once, so
        // splitting on its name gives two pieces.
        request.getBody();
        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        assertEquals(2, body.split("name=\"content\"", -1).length);
        // A multipart body starts with "--" and the boundary up to the first CRLF, and the content
        // type must end with that same boundary.
        assertTrue(request.getBodyContentType().endsWith("boundary=" + body.substring(2, body.indexOf("\r\n"))));
        request.setTimeoutSeconds(15);
        assertEquals(15000, request.getTimeoutMs());
    }

    @Test
    public void formBodyEndsEachPairWithAmpersandAndCutsKeysAtBracket() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("content", "你好 a&b");
        params.put("pic[0]", "p1.jpg");
        params.put("pic[1]", "p2.jpg");
        // Values are UTF-8 form-encoded, so a space becomes '+' and '&' becomes %26; each key is
        // cut at '[', so pic[0] and pic[1] are both sent as pic, and every pair ends with '&'. An
        // empty map gives a null body.
        assertEquals("content=%E4%BD%A0%E5%A5%BD+a%26b&pic=p1.jpg&pic=p2.jpg&",
                new String(request(params).getBody(), StandardCharsets.UTF_8));
        assertNull(request(new LinkedHashMap<>()).getBody());
    }
}
