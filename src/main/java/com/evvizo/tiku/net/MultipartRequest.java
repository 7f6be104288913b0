/*
 * Uploads files and text fields as one multipart POST through Volley and uses Gson to parse the
 * JSON reply into the caller's class. Volley asks getBody for the bytes, built from fileParams
 * (field name to file path) and textParams, and getBodyContentType for the entity's content type.
 * The reply must be a JSON object before Gson runs. A reply that Gson cannot map goes to the
 * ErrorCallback as an ErrorResult.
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
import com.evvizo.tiku.until.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest<T> extends Request<T> {
    /**
     * Keeps the headers of the latest reply as map text.
     */
    private String responseHeaders;
    /**
     * getBody replaces this entity, so parts added through getMultipartEntity do not reach the
     * body. Parts must come through fileParams and textParams.
     */
    MultipartEntity multipartEntity = new MultipartEntity();
    /**
     * Filled by addHeader; getHeaders gives Volley this map itself.
     */
    Map<String, String> headers = new HashMap<>();
    private Response.Listener<T> listener;//成功回调
    private Gson gson;//json解析
    private Class<T> responseType;//要解析为的对象
    private CommonUtils.ErrorCallback errorListener;


    /**
     * Both maps are read each time getBody runs and must be non-null, since their key sets are
     * iterated without a check.
     */
    private Map<String, String> textParams;
    private Map<String, String> fileParams;

    public MultipartRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener, CommonUtils.ErrorCallback errorCallback, Map textParams, Map fileParams) {
        super(Request.Method.POST, url, errorListener);
        this.listener = listener;
        gson = new Gson();
        this.responseType = clazz;
        this.listener = listener;
        this.textParams = textParams;
        this.fileParams = fileParams;
        this.errorListener = errorCallback;
    }

    public MultipartEntity getMultipartEntity() {
        return multipartEntity;
    }

    @Override
    public String getBodyContentType() {
        return multipartEntity.getContentType().getValue();
    }

    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public byte[] getBody() {

        // Each call writes the parts into a fresh entity, so a resent request carries each part
        // once; getBodyContentType, asked after getBody, reads that same entity's boundary.
        multipartEntity = new MultipartEntity();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();


        try {

            //添加文件体
            for (String filekeys : this.fileParams.keySet()) {
                // Files are added before text fields, so every file part comes before the text
                // parts in the body.
                multipartEntity.addFilePart(filekeys, new File(this.fileParams.get(filekeys)));
            }
            //添加文本体
            for (String keys : this.textParams.keySet()) {
                multipartEntity.addStringPart(keys, this.textParams.get(keys));
            }
            // Writes all parts and boundaries into memory, so the whole upload, file contents
            // included, ends up in one byte array.
            multipartEntity.writeTo(byteArrayOutputStream);
        } catch (IOException e) {
            // After an IOException the bytes written so far are still returned as the body.
            Log.e("", "IOException writing to ByteArrayOutputStream");
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        //解析服务器返回的json
        Response<T> superResponse;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            responseHeaders = response.headers.toString();
            Log.i("MultipartRequest", jsonString);
            //校验返回内容是否为合法的json
            new JSONObject(jsonString);
            try {
                superResponse = Response.success(gson.fromJson(jsonString, responseType), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JsonSyntaxException e) {
                Log.e("JsonSyntaxException", String.valueOf(e));
                // Unlike the JSONException path, this path calls the ErrorCallback, with the reply
                // parsed again as an ErrorResult.
                this.errorListener.onError(gson.fromJson(jsonString, ErrorResult.class));
                superResponse = Response.error(new ParseError(e));
            }
        } catch (UnsupportedEncodingException e) {
            superResponse = Response.error(new ParseError(e));
        } catch (JSONException e) {
            e.printStackTrace();
            superResponse = Response.error(new ParseError(e));
        }
        return superResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener is allowed here, and the parsed result is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        DefaultRetryPolicy policy = null;
        if (timeoutSeconds == 0) {

            policy = new DefaultRetryPolicy(10000, 0, 1.0f);
        } else {
            // As in JsonPostRequest, seconds are turned into milliseconds: 15 gives 15000. Zero
            // means 10000 ms.
            policy = new DefaultRetryPolicy(timeoutSeconds * 1000, 0, 1.0f);
        }
        // With zero retries the multipart body is not rebuilt or sent again after a timeout.
        setRetryPolicy(policy);
    }
}
