/*
 * The Application class sets up app-wide services when the process starts and owns one lazily
 * created Volley request queue and image loader. onCreate runs ApiManager.init, stores the
 * application context in Constant.Global_Context, and starts crash reporting and push. Only after
 * that does it publish the static instance, so getInstance returns null before then. Requests
 * added through addToRequestQueue carry a tag, TAG by default, which cancelAll uses to cancel
 * them.
 */
package com.evvizo.tiku;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.tencent.bugly.crashreport.CrashReport;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.until.VolleyImageCache;

import java.util.Iterator;

public class TiKu extends MultiDexApplication {

    public static final String TAG = TiKu.class.getSimpleName();

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static TiKu instance;

    public static TiKu getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ApiManager.init(this);
        Constant.Global_Context = getApplicationContext();
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        JPushInterface.init(this);
        instance = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created on first use rather than in onCreate, bound to the application context.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called for its side effect, which is to make sure requestQueue is non-null before the
        // loader is built on it.
        getRequestQueue();
        if (imageLoader == null) {
            // The cache takes Constant.Global_Context, which onCreate sets, so this must not run
            // before onCreate.
            imageLoader = new ImageLoader(requestQueue, new VolleyImageCache(Constant.Global_Context));
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelAll(Object tag) {
        // There is nothing to cancel if no request was ever queued, so the queue is not created
        // just for this call.
        if (requestQueue != null){
            requestQueue.cancelAll(tag);
        }
    }


    /**
     * 获取当前进程名
     */
    private static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                return processName;
            }
        }
        // Null when no running process has this pid.
        return processName;
    }

    private String getProcessNameByPid(int pid) {
        String processName = "";
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Iterator<ActivityManager.RunningAppProcessInfo> processInfoIterator = manager.getRunningAppProcesses().iterator();
        PackageManager pm = getPackageManager();
        while (processInfoIterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = processInfoIterator.next();
            try {
                if (info.pid == pid) {
                    // The label is discarded. The lookup throws when the process name is not a
                    // package name, e.g. "pkg:remote", and then the name stays empty.
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                }
            } catch (Exception e) {
            }

        }
        return processName;
    }
}
