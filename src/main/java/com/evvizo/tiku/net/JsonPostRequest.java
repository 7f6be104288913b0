/*
 * Sends a form-encoded POST through Volley and uses Gson to turn the JSON reply into an object of
 * the caller's class. Volley calls getBody to encode params and getHeaders for the cookie set by
 * setCookie. It then calls parseNetworkResponse on its network thread and deliverResponse with the
 * parsed object. When the reply does not fit the target class, the body is parsed again as an
 * ErrorResult and passed to the ErrorCallback before Volley's error path runs.
 */
package com.evvizo.tiku.net;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evvizo.tiku.model.ErrorResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class JsonPostRequest<T> extends Request<T> {
    private static final String TAG = "JsonObjectPostRequest";
    /**
     * Same value as Volley's Request.Method.POST.
     */
    public final static int POST_METHOD = 1;
    /**
     * Only setCookie adds to this map, and getHeaders gives Volley the map itself.
     */
    private Map<String, String> headers = new HashMap<String, String>(1);//请求头
    private Response.Listener<T> listener;//成功回调
    private Map<String, String> params;//post方法提交信息

    private String cookie;
    public String responseText;

    private Gson gson;//json解析
    private Class<T> responseType;//要解析为的对象
    /**
     * Called from parseNetworkResponse, so it runs on Volley's network thread rather than the
     * delivery thread.
     */
    private CommonUtils.ErrorCallback errorListener;

    public JsonPostRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener, CommonUtils.ErrorCallback errorCallback,
                           Map params) {
        super(POST_METHOD, url, errorListener);

        gson = new Gson();
        this.responseType = clazz;
        this.listener = listener;
        this.params = params;
        this.errorListener = errorCallback;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {//post方法提交信息
        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params != null && params.size() > 0) {
            return encodeParams(params, getParamsEncoding());
        }
        // Null or empty params give a request with no body.
        return null;
    }

    /**
     * Converts <code>params</code> into an application/x-www-form-urlencoded
     * encoded string.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {//String 转换成二进制参数
        // Every pair, including the last, is followed by '&'. For example, {a=1, b=x y} becomes
        // "a=1&b=x+y&", in the map's iteration order.
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                /* 键名含有 "[" 时只取其前面的部分 */
                String pattern = "[";
                // A key such as "ids[0]" is sent as "ids", so "ids[0]" and "ids[1]" both go out
                // under the same name "ids".
                int index = entry.getKey().indexOf(pattern);
                if (index == -1) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                } else {
                    encodedParams.append(URLEncoder.encode(entry.getKey().substring(0, index), paramsEncoding));

                }
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // Turns the checked exception into an unchecked one, so an unknown encoding name fails
            // getBody with a RuntimeException.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        //解析服务器返回的json
        Response<T> superResponse;
        try {
            // Uses the charset from the Content-Type header, or Volley's ISO-8859-1 default when
            // the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.i(TAG, jsonString);
            try {
                superResponse = Response.success(gson.fromJson(jsonString, responseType), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JsonSyntaxException e) {
                Log.e("JsonSyntaxException", String.valueOf(e));
                // The same text is parsed a second time as ErrorResult. If that also throws, the
                // exception leaves this method.
                this.errorListener.onError(gson.fromJson(jsonString, ErrorResult.class));
                superResponse = Response.error(new ParseError(e));
            }

        } catch (UnsupportedEncodingException e) {
            superResponse = Response.error(new ParseError(e));
        }
        return superResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on its delivery thread, which is the main thread by default. listener
        // is called without a null check.
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Stored under "Cookie", so a later call replaces the earlier value.
     */
    public void setCookie(String cookie) {
        headers.put("Cookie", cookie);
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        DefaultRetryPolicy policy = null;
        // Zero selects 10000 ms, and any other value is read as seconds, so 30 gives 30000 ms.
        // With 0 retries, one timeout ends the request.
        if (timeoutSeconds == 0) {
            policy = new DefaultRetryPolicy(10000, 0, 1.0f);
        } else {
            policy = new DefaultRetryPolicy(timeoutSeconds * 1000, 0, 1.0f);
        }
        setRetryPolicy(policy);
    }
}
