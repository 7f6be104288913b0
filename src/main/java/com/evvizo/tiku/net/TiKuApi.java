/*
 * Builds and queues the app's HTTP requests to its backend, one public method per endpoint. Each
 * method fills a fresh HashMap of form fields from its arguments and from static values in
 * Constant (token, device identifier, code data), wraps it with a result model class in a
 * JsonPostRequest, or a MultipartRequest when files go along, and passes it to
 * TiKu.getInstance().addToRequestQueue. No method returns a value; results and failures reach the
 * caller only through the Volley listener, the error listener and the CommonUtils.ErrorCallback it
 * supplies. The class keeps no instance fields, so every instance behaves alike. The only shared
 * state is the static Constant fields, read at the moment each method runs.
 */
package com.evvizo.tiku.net;

import android.util.Log;

import com.android.volley.Response;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.CheckUpdate;
import com.evvizo.tiku.model.CodeResult;
import com.evvizo.tiku.model.DirectoryResult;
import com.evvizo.tiku.model.LoginResult;
import com.evvizo.tiku.model.MedioResult;
import com.evvizo.tiku.model.NewsResult;
import com.evvizo.tiku.model.QuestionResult;
import com.evvizo.tiku.model.Result;
import com.evvizo.tiku.model.SubjResult;
import com.evvizo.tiku.model.TopCollectResult;
import com.evvizo.tiku.model.VideoDirecResult;
import com.evvizo.tiku.model.VideoListResult;
import com.evvizo.tiku.model.WeiBoResult;
import com.evvizo.tiku.until.TikuUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络接口请求
 */
public class TiKuApi {
    /**
     * Prefix for every endpoint except the version check. A method appends appCode and then its
     * dot-led path suffix, so login ends the address with "app=hszgks.user_login".
     */
    public static final String baseUrl = "https://api.exam-app.example/app=";
    /**
     * No method in this class reads appName; appCode is the value placed into each URL.
     */
    public static final String appName = "hszgks";
    public static final String appCode = "hszgks";
    /**
     * No method here reads these three page addresses. They are public so other classes can read
     * them.
     */
    public static final String newsListUrl = "https://www.exam-app.example/app_news/list.php?fid=41";
    public static final String forumUrl = "https://www.exam-app.example/app_bbs/sc/forum.php";
    public static final String aboutUrl = "https://www.exam-app.example/app_news/about.htm";

    /**
     * Each suffix begins with a dot and goes straight after appCode. None of them is ever sent as
     * a form field.
     */
    private static final String userLoginPath = ".user_login";           //登录
    private static final String userInfoPath = ".user_info";             //个人信息
    private static final String zySubjPath = ".zy_subj";                 //题库
    private static final String selectVideoPath = ".selectVideo";                 //视频列表
    private static final String replacePasswordPath = ".replace_password"; //重置密码
    private static final String statisticsPath = ".statistics";            //统计
    private static final String userRegisterPath = ".user_register";        //注册
    private static final String verifyCodePath = ".verifycode";            //验证码
    private static final String updateSubjPath = ".update_subj";            //更新题库记录
    /**
     * A full prefix rather than a suffix. checkUpdate appends only appCode to it and never uses
     * baseUrl.
     */
    private static final String versionUrl = "https://api.exam-app.example/adr_version="; //更新APP版本
    private static final String topCollectPath = ".top_collect";      //最高收藏记录
    private static final String topWrongPath = ".top_wrong";          //最多错题记录
    private static final String videoPath = ".video";              //视频教程列表
    private static final String appNewsPath = ".appnews";              //公告消息
    private static final String tweetPath = ".tweet";              //微博消息
    private static final String sendTweetPath = ".send_tweet";            //发布微博
    private static final String commentTweetPath = ".comment_tweet";         //评论微博
    private static final String attitudesTweetPath = ".attitudes_tweet";       //赞微博
    private static final String rmTweetPath = ".rmtweet";             //删除微博
    private static final String userTweetPath = ".user_tweet";          //我的微博
    private static final String selectVideoLPath = ".select_v_l";    //视频分类列表
    private static final String registerInviteCodePath = ".register_invite_code";    //注册邀请码
    private static final String verifyEquipmentPath = ".verifyequipment";    //验证设备
    /**
     * Read only by uploadVideoData.
     */
    private static final String videoDataPath = ".video_data";


    /**
     * 登录
     */
    public void login(String name, String pwd, Response.Listener<LoginResult> listener,
                      Response.ErrorListener errorListener, CommonUtils.ErrorCallback errorCallback) {

        // The device identifier comes from the static Constant.Udid as it stands when login runs,
        // not from an argument. No token is sent on this call.
        Map<String, String> params = new HashMap<>();
        params.put("username", name);
        params.put("password", pwd);
        params.put("identifier", Constant.Udid);
        // Building the request sends nothing by itself; the next line hands it to TiKu's queue.
        // The typed listener later receives a LoginResult.
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + userLoginPath, LoginResult.class, listener, errorListener, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 题库分类
     * "j" 时只传 id，"f" 或 "d" 时传 abbreviate 及非空的 subjtype
     */
    public void getDirectory(String method, String selecttype, String abbreviate, String subjtype,
                             String id, Response.Listener<DirectoryResult> listener,
                             Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // The token, method and selecttype are always sent. Which further keys go along depends
        // only on selecttype.
        Map<String, String> params = new HashMap<>();
        params.put("token", Constant.TOKENS);
        params.put("method", method);
        params.put("selecttype", selecttype);
        // equals is called on selecttype, so it must not be null. With "j" the map gets id and
        // nothing else, and abbreviate and subjtype are ignored. With "f" or "d" it gets
        // abbreviate and maybe subjtype. With any other value, such as "x", only the three base
        // keys go.
        if (selecttype.equals("j")) {
            params.put("id", id);
        } else if (selecttype.equals("f") || selecttype.equals("d")) {
            params.put("abbreviate", abbreviate);
            // subjtype is only examined inside the "f"/"d" branch. A null subjtype is harmless for
            // "j" but throws NullPointerException for "f" or "d". An empty string leaves the key
            // out.
            if (!subjtype.equals("")) {
                params.put("subjtype", subjtype);
            }
        }
        // This is the same endpoint getQuestions uses. Only the result class differs:
        // DirectoryResult here, QuestionResult there.
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + zySubjPath, DirectoryResult.class,
                listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 获取题库
     */
    public void getQuestions(String method, String selecttype, String abbreviate, String id,
                             Response.Listener<QuestionResult> listener,
                             Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", Constant.TOKENS);
        params.put("method", method);
        params.put("selecttype", selecttype);
        params.put("abbreviate", abbreviate);
        // An empty id omits the key instead of sending an empty value. A null id throws
        // NullPointerException at this check.
        if (!id.equals("")) {
            params.put("id", id);
        }

        // subjtype is fixed here, whatever the caller passes. In getDirectory the caller supplies
        // it, and an empty one leaves it out.
        params.put("subjtype", "6");
        // Writes to standard output rather than Log. The id and token are not part of the printed
        // text.
        System.out.println(
                "method:" + method + "\nselecttype:" + selecttype + "\nabbreviate:" + abbreviate + "\n");

        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + zySubjPath, QuestionResult.class,
                listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }


    /**
     * 更新个人信息，fileUrl 非空时上传头像文件
     */
    public void updateUserInfo(String fileUrl, String identifier, String realname, String age,
                               String gender, Response.Listener<Result> listener,
                               Response.ErrorListener errorListener, CommonUtils.ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        // The identifier argument is sent under the key "headername", not "identifier". An empty
        // string leaves the key out.
        if (!identifier.equals("")) {
            params.put("headername", identifier);
        }
        // name is always sent, even when empty. age and gender below are dropped when empty.
        params.put("name", realname);
        if (!age.equals("")) {
            params.put("age", age);
        }
        if (!gender.equals("")) {
            params.put("sex", gender);
        }
        // mood always carries this fixed string; no argument controls it.
        params.put("mood", "123");
        params.put("token", Constant.TOKENS);
        // The file map is always created and passed, so the request is multipart even when fileUrl
        // is empty and the map stays empty.
        Map<String, String> filesInfo = new HashMap<>();
        if (!fileUrl.equals("")) {
            Log.i("fileurl", fileUrl);
            // "inputfile" is the form field name. The value is the path string taken from fileUrl.
            filesInfo.put("inputfile", fileUrl);
        }
        MultipartRequest multipartRequest = new MultipartRequest<>(baseUrl + appCode + userInfoPath,
                Result.class, listener, errorListener, errorCallback, params, filesInfo);
        TiKu.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * 注册
     */
    public void register(String username, String password, String verifycode,
                         Response.Listener<Result> listener,
                         Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // Nothing is read from Constant here; only the three caller values are posted.
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("verifycode", verifycode);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + userRegisterPath, Result.class,
                listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 统计
     */
    public void recordStatistics(String code,
                                 Response.Listener<Result> listener,
                                 Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // The code argument is sent under the key "id".
        Map<String, String> params = new HashMap<>();
        params.put("id", code);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + statisticsPath, Result.class,
                listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 获取验证码
     */
    public void requestVerifyCode(String username,
                                  Response.Listener<Result> listener,
                                  Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // Only the username is posted. register and resetPassword each take a verifycode argument
        // of their own.
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + verifyCodePath, Result.class,
                listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 重置密码
     */
    public void resetPassword(String username, String password, String verifycode,
                              Response.Listener<Result> listener,
                              Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // These are the same three keys register sends. Only the path suffix, and so the endpoint,
        // differs.
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("verifycode", verifycode);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + replacePasswordPath,
                Result.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }


    /**
     * 获取最新APP版本号
     */
    public void checkUpdate(int versionCode,
                            Response.Listener<CheckUpdate> listener,
                            Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // The int is turned into text before it goes into the map, so 42 is sent as "42".
        Map<String, String> params = new HashMap<>();
        params.put("versioncode", String.valueOf(versionCode));
        JsonPostRequest postRequest = new JsonPostRequest<>(versionUrl + appCode, CheckUpdate.class, listener,
                errorListenner, errorCallback, params);
        // This passes 10 to setTimeoutSeconds. The subject-record and top-list requests pass 1,
        // and every other request leaves it unset.
        postRequest.setTimeoutSeconds(10);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 更新题库记录
     */
    public void updateSubject(String id, String identifier, String updateDate, String last,
                              Response.Listener<SubjResult> listener,
                              Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // The four record fields go to the same updateSubjPath used by updateFirstSubject and
        // updateEmptySubject. A key changed here likely needs the same change in those two.
        Map<String, String> params = new HashMap<>();
        params.put("token", Constant.TOKENS);
        params.put("id", id);
        params.put("identifier", identifier);
        params.put("update_date", updateDate);
        params.put("last", last);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + updateSubjPath,
                SubjResult.class, listener, errorListenner, errorCallback, params);
        // This passes 1 to setTimeoutSeconds, the smallest value used in this class.
        postRequest.setTimeoutSeconds(1);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 更新题库记录，附带 first 参数
     */
    public void updateFirstSubject(String first, String id, String identifier, String updateDate, String last,
                                   Response.Listener<SubjResult> listener,
                                   Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // This is the same five keys as updateSubject plus "first". The two requests differ in
        // nothing else.
        Map<String, String> params = new HashMap<>();
        params.put("first", first);
        params.put("token", Constant.TOKENS);
        params.put("id", id);
        params.put("identifier", identifier);
        params.put("update_date", updateDate);
        params.put("last", last);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + updateSubjPath,
                SubjResult.class, listener, errorListenner, errorCallback, params);
        postRequest.setTimeoutSeconds(1);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }


    /**
     * 更新题库记录，附带 emptytypes 参数
     */
    public void updateEmptySubject(String emptyTypes, String id, String identifier, String updateDate, String last,
                                   Response.Listener<SubjResult> listener,
                                   Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // This is updateSubject's keys plus "emptytypes", put last; a HashMap keeps no insertion
        // order anyway.
        Map<String, String> params = new HashMap<>();
        params.put("token", Constant.TOKENS);
        params.put("id", id);
        params.put("identifier", identifier);
        params.put("update_date", updateDate);
        params.put("last", last);
        params.put("emptytypes", emptyTypes);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + updateSubjPath,
                SubjResult.class, listener, errorListenner, errorCallback, params);
        postRequest.setTimeoutSeconds(1);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 最高收藏记录
     */
    public void getTopCollect(Response.Listener<TopCollectResult> listener,
                              Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // Only the token from Constant is posted.
        Map<String, String> params = new HashMap<>();
        params.put("token", Constant.TOKENS);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + topCollectPath, TopCollectResult.class,
                listener, errorListenner, errorCallback, params);
        postRequest.setTimeoutSeconds(1);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 最多错题记录
     */
    public void getTopWrong(Response.Listener<TopCollectResult> listener,
                            Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // The response is parsed into TopCollectResult, the same model getTopCollect uses. The two
        // methods differ only in their path suffix.
        Map<String, String> params = new HashMap<>();
        params.put("token", Constant.TOKENS);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + topWrongPath, TopCollectResult.class,
                listener, errorListenner, errorCallback, params);
        postRequest.setTimeoutSeconds(1);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 获取视频教程
     */
    public void getVideos(Response.Listener<MedioResult> listener,
                          Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // null is passed in place of a parameter map, so no form fields are built here.
        // getVideoDirectories does the same.
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + videoPath, MedioResult.class,
                listener, errorListenner, errorCallback, null);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }


    /**
     * 公告消息
     */
    public void getNews(String page, String num, Response.Listener<NewsResult> listener,
                        Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // page and num are passed through as strings with no parsing or range checks. For example,
        // "1" and "20" go out exactly as given.
        Map<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("num", num);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + appNewsPath,
                NewsResult.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 获取微博消息，已登录时附带 token
     */
    public void getTweets(String id, String num, Response.Listener<WeiBoResult> listener,
                          Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        // An empty Constant.TOKENS leaves the token key out instead of sending an empty value. A
        // null TOKENS throws NullPointerException here. Methods that put TOKENS directly would
        // instead store the null.
        if (!Constant.TOKENS.equals("")) {
            params.put("token", Constant.TOKENS);
        }
        params.put("num", num);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + tweetPath, WeiBoResult.class,
                listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 发布微博消息
     *
     * @param text           内容
     * @param first          作者
     * @param picIds         图片编号，为空时不传
     * @param filesInfo      要上传的图片文件路径
     */
    public void sendTweet(String text, String first, String picIds, List<String> filesInfo, Response.Listener<Result> listener,
                          Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        // pic_ids is only another name for the same string. A null picIds throws at the emptiness
        // check below.
        String pic_ids = picIds;
        params.put("text", text);
        params.put("author", first);
        if (!pic_ids.equals("")) {
            params.put("pic_ids", pic_ids);
        }
        Log.e("pic_ids", picIds);
        Log.e("text", text);
        Log.e("author", first);
        params.put("token", Constant.TOKENS);
        // Each picture is keyed by the last segment of its path; a later path ending in a segment
        // already taken, such as "b/1.jpg" after "a/1.jpg", is keyed by the whole path, so both
        // are uploaded.
        Map<String, String> filesInfos = new HashMap<>();
        // A null list leaves the map empty, and the request is still sent as multipart.
        if (filesInfo != null) {
            for (String file : filesInfo) {
                String lastPathSegment = TikuUtil.getLastPathSegment(file);
                // The key is the value TikuUtil.getLastPathSegment returns. Suppose the same path
                // "a/1.jpg" is listed twice: the first goes under "1.jpg", and the second finds
                // that key taken and goes under "a/1.jpg". A third copy then overwrites the
                // "a/1.jpg" entry.
                filesInfos.put(filesInfos.containsKey(lastPathSegment) ? file : lastPathSegment, file);
            }
        }

        MultipartRequest multipartRequest = new MultipartRequest<>(baseUrl + appCode + sendTweetPath,
                Result.class, listener, errorListenner, errorCallback, params, filesInfos);
        TiKu.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * 微博评论
     */
    public void commentTweet(String tweetId, String identifier, String content, Response.Listener<Result> listener,
                             Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // The token field comes from the identifier argument, not Constant.TOKENS, so the caller
        // must pass the token value itself.
        Map<String, String> params = new HashMap<>();
        params.put("id", tweetId);
        params.put("token", identifier);
        params.put("comments", content);
        Log.e("id", tweetId);
        Log.e("comments", content);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + commentTweetPath,
                Result.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 微博赞，或取消赞
     */
    public void attitudeTweet(String tweetId, String identifier, String isdel, Response.Listener<Result> listener,
                              Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", tweetId);
        params.put("token", identifier);
        // Only emptiness matters: any non-empty isdel, "0" included, sends rm "1", and its own
        // value is never sent. An empty string sends the request without rm. A null isdel throws.
        if (!isdel.equals("")) {
            params.put("rm", "1");
        }
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + attitudesTweetPath,
                Result.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 删除微博
     */
    public void removeTweet(String tweetId, String identifier, Response.Listener<Result> listener,
                            Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", tweetId);
        // Like commentTweet and attitudeTweet, the token here comes from the caller's argument.
        params.put("token", identifier);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + rmTweetPath,
                Result.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 获取我的微博
     */
    public void getUserTweets(String id, String token, String num, String username, Response.Listener<WeiBoResult> listener,
                              Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // All four arguments are sent unconditionally, including the token argument. getTweets, by
        // contrast, drops an empty token.
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("token", token);
        params.put("num", num);
        params.put("username", username);
        Log.e("id", id);
        Log.e("num", num);
        Log.e("username", username);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + userTweetPath, WeiBoResult.class,
                listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 获取视频分类
     */
    public void getVideoDirectories(Response.Listener<VideoDirecResult> listener,
                                    Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // No parameters are sent; the whole response is parsed into VideoDirecResult.
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + selectVideoLPath,
                VideoDirecResult.class, listener, errorListenner, errorCallback, null);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 获取视频列表
     *
     * @param typename       类型名
     * @param page           分页
     * @param num            显示数量
     */
    public void getVideoList(String typename, String page, String num,
                             Response.Listener<VideoListResult> listener,
                             Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // The token comes from Constant.TOKENS and is added even when empty, unlike getTweets.
        Map<String, String> params = new HashMap<>();
        params.put("typename", typename);
        params.put("num", num);
        params.put("page", page);
        params.put("token", Constant.TOKENS);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + selectVideoPath,
                VideoListResult.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 注册邀请码
     */
    public void registerInviteCode(Response.Listener<CodeResult> listener,
                                   Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // Every field comes from static Constant values; the method takes only callbacks.
        // Constant.code, date and safe must therefore hold their values before this is called,
        // because they are copied into the map here.
        Map<String, String> params = new HashMap<>();
        params.put("identifier", Constant.Udid);
        params.put("code", Constant.code);
        params.put("date", Constant.date);
        params.put("safe", Constant.safe);
        params.put("token", Constant.TOKENS);
        Log.e("activateCode", Constant.Udid + "----" + Constant.code + "---" + Constant.date + "---" + Constant.safe);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + registerInviteCodePath,
                CodeResult.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);

    }

    /**
     * 验证设备
     */
    public void verifyEquipment(Response.Listener<CodeResult> listener,
                                Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        // This sends the same identifier and token pair that registerInviteCode also posts. The
        // response is parsed into the same CodeResult model.
        Map<String, String> params = new HashMap<>();
        params.put("identifier", Constant.Udid);
        params.put("token", Constant.TOKENS);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + verifyEquipmentPath,
                CodeResult.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Posts a video id and a type under the keys "videoid" and "type", together with the device
     * identifier and the token from Constant. The response is parsed into the generic Result
     * model.
     */
    public void uploadVideoData(String id, String type, Response.Listener<Result> listener,
                                Response.ErrorListener errorListenner, CommonUtils.ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("videoid", id);
        params.put("type", type);
        params.put("identifier", Constant.Udid);
        params.put("token", Constant.TOKENS);
        JsonPostRequest postRequest = new JsonPostRequest<>(baseUrl + appCode + videoDataPath,
                Result.class, listener, errorListenner, errorCallback, params);
        TiKu.getInstance().addToRequestQueue(postRequest);
    }

}
