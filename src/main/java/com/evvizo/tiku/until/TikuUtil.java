/*
 * Static helpers for view sizing, toolbar and status-bar setup, string conversions, MD5
 * signatures, query parsing and file deletion, plus a level-by-level sync of a directory tree and
 * the loading and saving of questions. initDaos must run first: daoList holds one
 * DirectoryDbHelper per tree level, index 0 to 3, and the sync and load paths read it.
 * syncDirectories fetches the remote tree, then syncDirectoryLevel diffs each level against its
 * table or syncItemsLevel inserts whole levels, descending through asynchronous callbacks. Network
 * failures share static state: loadingView and currentActivity from the latest syncDirectories
 * call, and lastErrorMessage, which links errorCallback, volleyErrorListener and messageHandler.
 */
package com.evvizo.tiku.until;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.callback.DirectoryListCallback;
import com.evvizo.tiku.callback.DirectoryLoadListener;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.callback.QuestionGroupCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DirectoryDbHelper;
import com.evvizo.tiku.database.QuestionDatabaseHelper2;
import com.evvizo.tiku.database.QuestionDbHelper;
import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.model.DirectoryResult;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.model.QuestionResult;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.widget.CircleProgressView;
import com.evvizo.tiku.widget.LoadingView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TikuUtil {

    /**
     * Suffix appended to the app's files directory in initWebView, forming the one path used for
     * both the WebView database and its application cache.
     */
    public static final String webCacheDir = "/webcache";

    /**
     * Casts the context to Activity, so callers must pass an Activity. The width is the default
     * display's width in pixels and is logged before it is returned. Both scaleImageHeight and
     * adjustProgressLayout size their views from it.
     */
    public static int getScreenWidth(Context context) {
        int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        Log.e("width", width + "");
        return width;
    }



    /**
     * Blanks the Toolbar's built-in title and shows the text in the tv_toolbar TextView instead,
     * so the given view must contain both ids.
     */
    public static void setToolbarTitle(View view, String title) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setTitleTextColor(Color.WHITE);
        TextView textView = (TextView) view.findViewById(R.id.tv_toolbar);
        textView.setVisibility(View.VISIBLE);
        textView.setText(title);

    }

    /**
     * Only on API 19 (KITKAT) and above, makes both the status bar and the navigation bar
     * translucent; on older versions nothing changes.
     */
    public static void setTranslucentStatus(Context context) {
        Activity activity = (Activity) context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    /**
     * On API 19 and above, the status bar is made translucent and a coloured view of status-bar
     * height is added to the decor view to show through it. The content root's first child is then
     * set to fit system windows, so its content is padded down below that strip.
     */
    public static void setStatusBarColor(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //设置透明状态栏
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            //创建状态栏视图
            View statusBarView = createStatusBarView(activity, statusColor);

            //添加 statusBarView 到布局中
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(statusBarView);

            //设置contentview为fitsSystemWindows
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            // Assumes the activity's content view has at least one child and that this child is a
            // ViewGroup; otherwise the cast or the later calls fail.
            ViewGroup childView = (ViewGroup) contentView.getChildAt(0);
            childView.setFitsSystemWindows(true);
            childView.setClipToPadding(true);
        }
    }

    /**
     * Reads the platform dimension resource status_bar_height from the "android" package, so the
     * strip matches the device's status bar. The view fills the width and has exactly that pixel
     * height.
     */
    private static View createStatusBarView(Activity activity, int color) {
        //获取 status_bar_height 资源的 ID
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        //根据资源 ID 获取响应的尺寸值
        int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);

        //绘制一个和状态高度一样的矩形
        View statusView = new View(activity);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusView.setLayoutParams(layoutParams);
        statusView.setBackgroundColor(color);
        return statusView;
    }


    /**
     * 获取bitmap的像素宽高,按照宽度等比缩放高度
     */
    public static void scaleImageHeight(Context context, ImageView view, int drawableid) {
        int screenWidth = getScreenWidth(context);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableid);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.e("====", width + " " + height + " " + screenWidth);
        // Keeps the bitmap's aspect ratio at full screen width. A 720x480 bitmap on a 1080-pixel
        // screen gives 1080 * 480 / 720 = 720 pixels. Multiplying before dividing keeps integer
        // precision, and only the height is changed.
        int newheight = screenWidth * height / width;
        ViewGroup.LayoutParams para = view.getLayoutParams();
        para.height = newheight;
        view.setLayoutParams(para);

    }

    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. 16 dp at density 2.75 gives
        // 44.0 + 0.5 = 44.5, truncated to 44. 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        int pxValue = (int) (dp * density + 0.5f);
        return pxValue;

    }

    /**
     * 按屏幕宽度调整进度布局的尺寸
     */
    public static void adjustProgressLayout(Context context, RelativeLayout backgroundLayout, CircleProgressView circleProgressView, RelativeLayout textLayout) {
        int screenWidth = getScreenWidth(context);
        // Height for a 1920:1080 aspect at screen width. A 1080-pixel screen gives 1080 * 1080 /
        // 1920 = 607, since integer division drops the .5.
        int allheight = screenWidth * 1080 / 1920;

        ViewGroup.LayoutParams backgroundParams = backgroundLayout.getLayoutParams();
        backgroundParams.height = allheight;
        backgroundLayout.setLayoutParams(backgroundParams);

        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) circleProgressView.getLayoutParams();
        // The progress circle is a square a quarter of that height, 607 / 4 = 151 for the example
        // width. The text layout gets the same height but keeps its width.
        progressParams.height = allheight / 4;
        progressParams.width = allheight / 4;
        circleProgressView.setLayoutParams(progressParams);

        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
        textParams.height = allheight / 4;
        textLayout.setLayoutParams(textParams);

    }

    /**
     * 正则判断
     */
    public static boolean matchesPattern(String url) {
        String regex = "";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * Returns the text after the last slash: "a/b/c.png" gives "c.png". String.split drops
     * trailing empty strings, so "a/b/" gives "b", and a string with no slash comes back whole.
     */
    public static String getLastPathSegment(String url) {
        String[] array = url.split("/");
        return array[array.length - 1];
    }

    /**
     * Decodes backslash escapes in one pass. A backslash-u followed by exactly four hex digits
     * becomes that char, and t, r, n and f become control characters. Any other escaped character
     * is kept as itself without the backslash. A backslash at the very end, or fewer than four
     * chars after backslash-u, runs charAt past the end and throws
     * StringIndexOutOfBoundsException.
     */
    public static String unescapeUnicode(String s) {
        int ich = 0;
        int isz = s.length();
        StringBuffer out = new StringBuffer(isz);

        while (ich < isz) {
            char aChar = s.charAt(ich++);
            if (aChar == '\\') {
                // After a backslash the next char picks the escape kind; the backslash itself is
                // never copied to the output.
                aChar = s.charAt(ich++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    // Each of the four digits shifts the value left by 4 bits and adds the digit.
                    // For "0041" the value goes 0, 0, 4, 65, giving 'A'. A non-hex digit throws
                    // IllegalArgumentException.
                    for (int i = 0; i < 4; i++) {
                        aChar = s.charAt(ich++);
                        Log.e("aChar", aChar + "");
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                // Letters a to f map to 10 to 15, so "00ff" gives 255; upper-case
                                // letters are handled the same way below.
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                        }

                    }
                    // Four hex digits reach at most 0xFFFF, which fits in a char, so the cast
                    // keeps the full value.
                    out.append((char) value);
                } else {
                    // Only t, r, n and f are translated. Any other escaped char, such as a second
                    // backslash or a quote, is appended as itself, so two backslashes give one.
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    out.append(aChar);
                }
            } else
                out.append(aChar);
        }
        return out.toString();
    }


    /**
     * Splits the text at each literal backslash-u and turns the first four chars after it into a
     * char, keeping the rest of that piece. For example, backslash-u 0041 followed by backslash-u
     * 0042xy splits into "", "0041" and "0042xy", which yields "ABxy".
     */
    public static String decodeHexEscapes(String aSource) {
        String output = aSource;
        StringBuffer buffer = new StringBuffer();

        // The regex matches a literal backslash followed by the letter u.
        String[] list = aSource.split("\\\\u");
        // 不含分隔符时原样返回
        if (aSource.length() > 0 && list.length == 1) {
            // Any non-empty input without the sequence comes back unchanged. An empty input skips
            // this check, runs no loop and returns "".
            return output;
        }
        try {
            // Starts at 1 because list[0] is the text before the first escape, and that text is
            // not copied into the buffer.
            for (int i = 1; i < list.length; i++) {
                try {
                    // A piece of four chars or fewer is parsed whole, so a short piece such as
                    // "41" still yields 'A'.
                    if (list[i].length() > 4) {
                        buffer.append(((char) Integer.parseInt(list[i].substring(0, 4), 16))).append(list[i].substring(4, list[i].length()));
                    } else {
                        buffer.append(((char) Integer.parseInt(list[i], 16)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 逐步缩短十六进制部分，直到能够解析
                    for (int k = list[i].length() - 1; k > 1; k--) {
                        // When the piece does not start with valid hex, shorter prefixes are tried
                        // from length minus one down to two chars. The first prefix that parses is
                        // kept, with the rest appended: "41g" fails, then "41" gives 'A' plus "g".
                        // If no prefix parses, the piece is dropped.
                        String byte16 = list[i].substring(0, k);
                        try {
                            char byte10 = ((char) Integer.parseInt(byte16, 16));
                            String otherString = list[i].substring(k, list[i].length());
                            buffer.append(byte10).append(otherString);
                            break;
                        } catch (Exception ex) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ne) {
            ne.printStackTrace();
            output = aSource.replace("\\\\", "\\");
            StringBuffer sbr = new StringBuffer();
            String[] listArray = output.split("");
            for (int i = 1; i < list.length; i++) {
                char temp = (char) Integer.parseInt(listArray[i], 16);
                sbr.append(temp);
            }
            output = sbr.toString();
            return output;
        }
        output = buffer.toString();
        return output;
    }


    /**
     * utf-8解码
     */
    public static String reencodeUtf8(String s) {
        // Encodes the string to UTF-8 bytes and decodes them back, so for ordinary text the result
        // equals the input; the result is also printed to standard output. If either step throws,
        // the empty string set here is returned.
        String ret = "";
        try {
            byte[] utf8 = s.getBytes("UTF-8");

            // 2. convert bytes to unicode
            ret = new String(utf8, "UTF-8"); // 输入utf-8编码
            System.out.println(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * string to haxadecimalCodes
     */
    public static String toHexCodes(String s){
        StringBuffer buffer=new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Each char is written as backslash-u plus its hex value, with no zero padding. "A"
            // gives backslash-u 41, while 0x4E2D gives 4e2d, so codes under 0x1000 get fewer than
            // four digits.
            buffer.append("\\u" + Integer.toHexString(s.charAt(i)));
        }
        return buffer.toString();
    }

    /**
     * 设置标题并显示返回按钮
     */
    public static void setToolbarTitleWithBack(View view, String title, String extra) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setTitleTextColor(Color.WHITE);
        TextView textView = (TextView) view.findViewById(R.id.tv_toolbar);
        textView.setVisibility(View.VISIBLE);
        textView.setText(title);

        // Same as setToolbarTitle, plus the img_back ImageView is made visible, so the layout must
        // contain that id as well.
        ImageView backImageView = (ImageView) view.findViewById(R.id.img_back);
        backImageView.setVisibility(View.VISIBLE);

    }


    /**
     * Enables JavaScript, DOM storage and the web database, uses default caching, and fits pages
     * to the screen width with the single-column layout. It reads Constant.Global_Context, so that
     * field must be set before the first call.
     */
    public static void initWebView(WebView wv) {
        WebSettings webSettings = wv.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存
        wv.getSettings().setDomStorageEnabled(true); // 开启本地DOM存储
        //让网页自适应屏幕宽度
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv.getSettings().setDatabaseEnabled(true);
        // The database path and the app-cache path both point at this same directory under the
        // app's private files directory.
        String cacheDirPath = Constant.Global_Context.getFilesDir().getAbsolutePath() + webCacheDir;
        Log.i("initWebView.getPath()", "cacheDirPath=" + cacheDirPath);

        wv.getSettings().setDatabasePath(cacheDirPath);
        wv.getSettings().setAppCachePath(cacheDirPath);
        wv.getSettings().setAppCacheEnabled(true);
    }

    /**
     * 遍历磁盘存储路径
     */
    public static void logStorageDirectories() {
        // The three roots are assigned only when external storage is mounted; otherwise all three
        // print lines show null.
        File sdRoot = null;
        File dataRoot = null;
        File systemRoot = null;
        if (Environment.getExternalStorageState().equals
                (Environment.MEDIA_MOUNTED)) {

            sdRoot = Environment.getExternalStorageDirectory();
            dataRoot = Environment.getDataDirectory();
            systemRoot = Environment.getRootDirectory();
        }

        System.out.println("getExternalStorageDirectory(): " +
                sdRoot);
        System.out.println("getDataDirectory(): " +
                dataRoot);
        System.out.println("getRootDirectory(): " +
                systemRoot);
    }

    /**
     * Deletes a file, or deletes a directory after first deleting its contents recursively, since
     * File.delete only removes empty directories. A missing path is only logged.
     */
    public static void deleteFile(File file) {
        Log.i("deleteFile", "delete file path=" + file.getAbsolutePath());

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // Removes the directory itself once its children are gone.
            file.delete();
        } else {
            Log.e("deleteFile", "delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * Returns the text after the last underscore: "sk_math_01" gives "01", and a string without an
     * underscore comes back whole. loadQuestions and getDbName use it to name a question database.
     */
    public static String getLastUnderscoreSegment(String abbreviate) {
        String array[] = abbreviate.split("_");
        Log.e("daonames", array[array.length - 1]);
        return array[array.length - 1];
    }

    public static String prefixWithUnderscores(String abbreviate) {
        String array[] = abbreviate.split("_");
        Log.e("daonames", array[array.length - 1]);
        String finalname = "";
        // Prefixes every underscore-separated piece with an underscore: "a_b" gives "_a_b" and "a"
        // gives "_a". Empty pieces are kept, so "a__b" gives "_a__b".
        for (int i = 0; i < array.length; i++) {
            finalname += "_" + array[i];
        }
        return finalname;
    }

    public static List<String> splitToList(String text) {
        List<String> list = new ArrayList<>();
        // Splits into one-char strings, one per UTF-16 unit, so "abc" gives a, b, c.
        String array[] = text.split("");
        for (int i = 0; i < array.length; i++) {
            // Drops the empty element that split("") can produce at the start, so only real
            // characters are kept.
            if (!array[i].equals("")) {
                list.add(array[i]);
            }
        }
        return list;
    }

    /**
     * Requires initDaos first, because the listener reads daoList, and requires an Activity
     * context. It shows a loading view and requests the root directory. Success continues in the
     * listener below, while failures go to the shared volleyErrorListener and errorCallback.
     */
    public static void syncDirectories(Context context, OperationCallback operationCallback) {
        // Kept in static fields because the shared error listeners and the later level callbacks
        // read them.
        cacheManager = CacheManager.getInstance();
        currentActivity = (Activity) context;
        loadingView = new LoadingView(context);
        loadingView.show();
        Response.Listener<DirectoryResult> listener = new Response.Listener<DirectoryResult>() {
            @Override
            public void onResponse(DirectoryResult result) {
                // Only a "200" result code with a non-null result proceeds; otherwise the loading
                // view is closed and Constant.clickable is set back to true.
                if (result.getResultcode().equals("200") && result.getResult() != null) {
                    // The whole remote tree is cached under the key "maindirectory" before any
                    // database work starts.
                    cacheManager.saveObject(currentActivity, "maindirectory", result.getResult());
                    List<Directory> firstLevelList = result.getResult().getItems();
                    List<Directory> localLevelList = daoList.get(0).listAll();
                    // If the level-0 table already has rows, the levels are diffed; if it is
                    // empty, the whole tree is inserted level by level.
                    if (localLevelList.size() > 0) {
                        syncDirectoryLevel(0, context, firstLevelList, localLevelList, operationCallback);
                    } else {
                        syncItemsLevel(0, firstLevelList, operationCallback);
                    }
                } else {
                    loadingView.dismiss();
                    Constant.clickable = true;
                }
            }
        };
        ApiManager.getInstance().getConfigStore().getDirectory("", "", "", "0", "", listener, volleyErrorListener,
                errorCallback);


    }

    /**
     * The loading view from the latest syncDirectories call; the error listeners and the level
     * callbacks dismiss it.
     */
    private static LoadingView loadingView;
    private static CacheManager cacheManager;
    /**
     * The activity from the latest syncDirectories call, used for the toasts in the error paths.
     */
    private static Activity currentActivity;
    /**
     * Holds the message of the last server-side error. While it is non-empty, it tells
     * volleyErrorListener that the failure has already been reported.
     */
    private static String lastErrorMessage = "";
    /**
     * Handles error replies from the server. For result codes 900011 and 900017 it clears
     * Constant.TOKENS and broadcasts "action_demo_delete2" through the global context. In every
     * case it records the message and posts what=1 to messageHandler, which shows it.
     */
    private static CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult errorResult) {
            Log.e("pwderror", errorResult.getResult());
            if (errorResult.getResultCode().equals("900011") || errorResult.getResultCode().equals("900017")) {
                Constant.TOKENS = "";
                Intent intent = new Intent();
                intent.setAction("action_demo_delete2");
                Constant.Global_Context.sendBroadcast(intent);
            }

            lastErrorMessage = errorResult.getResult();
            // Posting through the handler runs the dismiss and the toast on the handler's thread
            // rather than on the caller's thread.
            messageHandler.sendEmptyMessage(1);
        }
    };
    /**
     * Handles network failures. It shows the generic http_error toast only when no server error
     * message is pending, so one failure is not reported twice.
     */
    private static Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (currentActivity != null && lastErrorMessage.equals("")) {
                loadingView.dismiss();
                Toast.makeText(currentActivity, currentActivity.getString(R.string.http_error), Toast.LENGTH_LONG).show();
                Constant.clickable = true;
                Log.e("volley", error.toString());
            }
            // A server error's own reply ends here; later network errors are shown again.
            lastErrorMessage = "";
        }
    };
    /**
     * Created with no Looper argument, so it is bound to the thread that initialises this class.
     * Only what=1 is handled: it dismisses the loading view, toasts lastErrorMessage and
     * re-enables clicks.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingView.dismiss();
                    Toast.makeText(currentActivity, lastErrorMessage, Toast.LENGTH_SHORT).show();
                    Constant.clickable = true;
                    break;

            }
        }
    };


    /**
     * 同步目录方法
     *
     * @param level              当前遍历的层级
     * @param context            context
     * @param remoteDirectories  远端目录列表
     * @param localDirectories   本地目录列表
     * @param operationCallback  完成后的回调
     */
    private static void syncDirectoryLevel(int level,
                                           Context context,
                                           final List<Directory> remoteDirectories,
                                           final List<Directory> localDirectories,
                                           final OperationCallback operationCallback) {
        // Compares one level. Remote directories with a matching identifier and a newer
        // update_date go to updateList, unmatched remote ones go to insertList, and unmatched
        // local ones go to deleteList. For example, remote ids 1, 2, 3 and local ids 2, 3, 4, with
        // remote 2 newer, give insert 1, update 2 and delete 4.
        List<Directory> matchedList = new ArrayList<>();
        List<Directory> deleteList = new ArrayList<>();
        List<Directory> updateList = new ArrayList<>();
        List<Directory> insertList = new ArrayList<>();
        for (Directory remoteDir : remoteDirectories) {
            // i counts the local entries visited, so an unmatched remote entry is added to
            // insertList only at the last local entry.
            int i = 0;
            for (Directory localDir : localDirectories) {
                i++;
                if (remoteDir.getIdentifier() == localDir.getIdentifier()) {
                    matchedList.add(remoteDir);
                    // update_date must hold a number string, since Long.parseLong throws
                    // NumberFormatException otherwise. An equal or older remote date changes
                    // nothing.
                    long remoteTimestamp = Long.parseLong(remoteDir.getUpdate_date());
                    long localTimestamp = Long.parseLong(localDir.getUpdate_date());
                    if (remoteTimestamp > localTimestamp) {
                        updateList.add(remoteDir);
                    }
                    break;
                }
                if (remoteDir.getIdentifier() != localDir.getIdentifier() && i == localDirectories.size()) {
                    insertList.add(remoteDir);
                }
            }
        }

        // Deletions are computed only when at least one identifier matched; with no match,
        // deleteList stays empty.
        if (matchedList.size() > 0) {
            for (int j = 0; j < localDirectories.size(); j++) {
                for (int r = 0; r < matchedList.size(); r++) {
                    if (localDirectories.get(j).getIdentifier() == matchedList.get(r).getIdentifier()) {
                        // Removes matched entries from the passed-in local list itself. The j--
                        // keeps the index on the element that moved into this slot. What remains
                        // are the local directories absent remotely.
                        localDirectories.remove(j);
                        j--;
                        break;
                    }
                }

            }
            deleteList.addAll(localDirectories);
        }

        // sync to database
        daoList.get(level).syncDirectories(context, deleteList, updateList, insertList, new OperationCallback() {
            // After this level's table is written, the children of all remote directories at this
            // level become the remote list for the next level.
            @Override
            public void onSuccess() {
                loadingView.dismiss();
                List<Directory> newItems = new ArrayList<>();
                for (int i = 0; i < remoteDirectories.size(); i++) {
                    if (remoteDirectories.get(i).getItems() != null && remoteDirectories.get(i).getItems().size() > 0) {
                        newItems.addAll(remoteDirectories.get(i).getItems());
                    }
                }

                // Level 3 is the last of the four tables, so the sync ends here before
                // daoList.get(level + 1) is reached.
                if (level == 3) {
                    Constant.isUpdate = 0;
                    operationCallback.onSuccess();
                } else if (newItems.size() >= 0 && daoList.get(level + 1).listAll().size() > 0) {
                    // If the next table has rows, it is diffed against the collected children.
                    syncDirectoryLevel(level + 1, context, newItems, daoList.get(level + 1).listAll(), operationCallback);
                } else if (newItems.size() > 0 && daoList.get(level + 1).listAll().size() == 0) {
                    // If the next table is empty but children exist, they are inserted wholesale
                    // from this level on.
                    syncItemsLevel(level + 1, newItems, operationCallback);
                } else if (newItems.size() == 0 && daoList.get(level + 1).listAll().size() == 0) {
                    Constant.isUpdate = 0;
                    operationCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(String errMessage) {
                loadingView.dismiss();
                // Only that exact failure message finishes the sync as a success. Any other
                // failure dismisses the loading view and calls no callback.
                if (errMessage.equals("用户取消更新")) {
                    Constant.isUpdate = 0;
                    operationCallback.onSuccess();
                }
            }
        });

    }

    /**
     * Inserts every directory of a level, then recurses with all their children at level + 1. It
     * calls onSuccess once a level has no children.
     */
    private static void syncItemsLevel(final int level, final List<Directory> directories, final OperationCallback operationCallback) {
        daoList.get(level).insertDirectories(directories, new OperationCallback() {
            @Override
            public void onSuccess() {
                loadingView.dismiss();
                List<Directory> newItems = new ArrayList<>();
                for (int i = 0; i < directories.size(); i++) {
                    if (directories.get(i).getItems() != null && directories.get(i).getItems().size() > 0) {
                        newItems.addAll(directories.get(i).getItems());
                    }
                }

                if (newItems.size() > 0) {
                    syncItemsLevel(level + 1, newItems, operationCallback);
                } else {
                    Log.e(String.valueOf(level), "all_success");
                    operationCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(String errMessage) {
                loadingView.dismiss();
                Log.e(String.valueOf(level), errMessage);
                // The failure message is prefixed with the level number, so "x" at level 2 arrives
                // as "2x".
                operationCallback.onFailure("" + String.valueOf(level) + "" + errMessage);
            }
        });
    }

    /**
     * Creates four tables named firstdao to fourthdao and stores them in order, so the list index
     * equals the tree level, 0 to 3.
     */
    public static void initDaos(Context context) {
        daoList = new ArrayList<>();
        firstDao = new DirectoryDbHelper(context, "firstdao");
        secondDao = new DirectoryDbHelper(context, "seconddao");
        thirdDao = new DirectoryDbHelper(context, "thirddao");
        fourthDao = new DirectoryDbHelper(context, "fourthdao");
        daoList.add(firstDao);
        daoList.add(secondDao);
        daoList.add(thirdDao);
        daoList.add(fourthDao);
    }

    /**
     * Throws if initDaos has not run, since daoList is then null; level must be 0 to 3.
     */
    public static DirectoryDbHelper getDao(int level) {
        return daoList.get(level);
    }

    private static DirectoryDbHelper firstDao;
    private static DirectoryDbHelper secondDao;
    private static DirectoryDbHelper thirdDao;
    private static DirectoryDbHelper fourthDao;

    /**
     * Set by saveQuestionMap for the given database name and used by its insert chain.
     */
    private static QuestionDatabaseHelper2 questionDao;

    /**
     * Indexed by tree level, and public, so callers can reach the tables directly.
     */
    public static List<DirectoryDbHelper> daoList;


    /**
     * 加载目录或者题库
     */
    public static void loadQuestions(final Context context, final String abbreviate, long parentId, int level, final DirectoryLoadListener listener) {
        // Maps the current level to the next level's table name: a node at level 0 looks up its
        // children in seconddao, and so on up to level 2 and fourthdao.
        String childDaoName = "";
        switch (level) {
            case 0:
                childDaoName = "seconddao";
                break;
            case 1:
                childDaoName = "thirddao";
                break;
            case 2:
                childDaoName = "fourthdao";
                break;
            default:
                break;
        }
        // Levels 0 to 2 first look for child directories by parentId and look for questions only
        // when none exist. Level 3 and beyond have no child table, so questions are loaded
        // directly.
        if (level <= 2) {
            new DirectoryDbHelper(context, childDaoName).listChildren(parentId, new DirectoryListCallback() {
                @Override
                public void onChildren(List<Directory> children) {
                    listener.onDirectoriesLoaded(children);
                }

                @Override
                public void onEmpty() {
                    // The question database is named by the last underscore segment of abbreviate,
                    // and a map found there is passed on with mode 1.
                    new QuestionDatabaseHelper2(context, TikuUtil.getLastUnderscoreSegment(abbreviate)).queryAllGroupedQuestions(new QuestionGroupCallback() {
                        @Override
                        public void onQuestionsLoaded(Map<Integer, List<Question>> questionMap) {
                            listener.onQuestionsLoaded(1, questionMap);
                        }

                        @Override
                        public void onNoData() {
                            // With nothing stored locally, the questions are fetched from the
                            // server, using the full abbreviate as the group id.
                            fetchQuestionMap(abbreviate, listener);
                        }
                    });
                }
            });
        } else {
            new QuestionDatabaseHelper2(context, getLastUnderscoreSegment(abbreviate)).queryAllGroupedQuestions(new QuestionGroupCallback() {
                @Override
                public void onQuestionsLoaded(Map<Integer, List<Question>> questionMap) {
                    Log.e("questionMap.size", String.valueOf(questionMap.size()));
                    listener.onQuestionsLoaded(1, questionMap);
                }

                @Override
                public void onNoData() {
                    fetchQuestionMap(abbreviate, listener);
                }
            });
        }

    }

    /**
     * Requests the questions of one group. Failures go to the shared listeners, which both dismiss
     * loadingView, a field that only syncDirectories sets.
     */
    private static void fetchQuestionMap(final String groupId, final DirectoryLoadListener listener) {
        Response.Listener<QuestionResult> resultListener = new Response.Listener<QuestionResult>() {
            @Override
            public void onResponse(QuestionResult result) {
                // Only a "200" code with a non-null result and a non-null question list reaches
                // the listener; otherwise nothing is reported.
                if (result.getResultcode().equals("200") && result.getResult() != null) {
                    Map<Integer, List<Question>> questionMap = new HashMap<>();
                    List<Question> questionList = new ArrayList<>();
                    List<Question> danXuanQuestionList = new ArrayList<>();
                    List<Question> duoXuanQuestionList = new ArrayList<>();
                    List<Question> panduanQuestionList = new ArrayList<>();
                    List<Question> jieTiQuestionlist = new ArrayList<>();
                    if (result.getResult().getSubjs() != null) {
                        for (Question question : result.getResult().getSubjs()) {
                            // Sorts questions by their type string into keys 1 to 5; any other
                            // type value is dropped.
                            switch (question.getType()) {
                                case "1":
                                    danXuanQuestionList.add(question);
                                    break;
                                case "2":
                                    duoXuanQuestionList.add(question);
                                    break;
                                case "3":
                                    panduanQuestionList.add(question);
                                    break;
                                case "4":
                                    jieTiQuestionlist.add(question);
                                    break;
                                case "5":
                                    questionList.add(question);
                                    break;
                            }

                        }
                        // All five keys are always put, with empty lists for types that did not
                        // occur, and the map is passed on with mode 2.
                        questionMap.put(1, danXuanQuestionList);
                        questionMap.put(2, duoXuanQuestionList);
                        questionMap.put(3, panduanQuestionList);
                        questionMap.put(4, jieTiQuestionlist);
                        questionMap.put(5, questionList);
                        listener.onQuestionsLoaded(2, questionMap);
                    }
                }
            }
        };

        ApiManager.getInstance().getConfigStore().getQuestions("", "", groupId, "", resultListener, volleyErrorListener, errorCallback);
    }


    private static QuestionDbHelper subjectDao;

    /**
     * With mode 1 it reports success without writing, matching the 1 that loadQuestions passes for
     * maps read from the local database. Any other mode flattens the map and inserts every
     * question into the QuestionDatabaseHelper2 table. It then inserts the sub-questions of type
     * "5" questions into the QuestionDbHelper table, and only then calls back.
     */
    public static void saveQuestionMap(final int mode, final Context context, final Map<Integer, List<Question>> questionMap, final String daoName, final OperationCallback callback) {
        questionDao = new QuestionDatabaseHelper2(context, daoName);
        subjectDao = new QuestionDbHelper(context, daoName);
        // The static lists are cleared first, so they hold only this call's questions.
        nestedQuestions.clear();
        allQuestions.clear();
        if (mode == 1) {
            callback.onSuccess();
        } else {
            for (int key : questionMap.keySet()) {
                if (questionMap.get(key) != null) {
                    allQuestions.addAll(questionMap.get(key));
                    for (Question question : questionMap.get(key)) {
                        // Type "5" questions carry sub-questions in getSubjs. These are stored
                        // separately, in addition to the parent question.
                        if (question.getType().equals("5")) {
                            nestedQuestions.addAll(question.getSubjs());
                        }
                    }
                }

            }
            questionDao.insertQuestions(allQuestions, new OperationCallback() {
                @Override
                public void onSuccess() {
                    // Sub-questions are inserted only after the main insert succeeds, so
                    // callback.onSuccess here means both writes finished.
                    subjectDao.insertAll(nestedQuestions, new OperationCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure(String errMessage) {
                            callback.onFailure("" + errMessage);
                        }
                    });
                }

                @Override
                public void onFailure(String errMessage) {
                    // An empty failure message counts as success and calls back without inserting
                    // the sub-questions.
                    if (errMessage.equals("")) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("" + errMessage);
                    }
                }
            });
        }
    }

    /**
     * Sub-questions collected from type "5" questions in the latest saveQuestionMap call.
     */
    private static List<Question> nestedQuestions = new ArrayList<>();
    /**
     * Every question of every type from the latest saveQuestionMap call.
     */
    private static List<Question> allQuestions = new ArrayList<>();

    private static String getQueryString(String url) {
        // Trims and lowercases the whole url, so the keys and values parsed from it are lower
        // case. It returns the text after the first '?', up to any second '?'. A url with no '?'
        // makes arrSplit[1] throw, and parseQueryParams turns that into an empty map.
        url = (url.trim()).toLowerCase();
        String arrSplit[] = url.split("[?]");
        if (url.length() > 1)
            return arrSplit[1];
        else
            return null;

    }

    public static Map<String, String> parseQueryParams(String url) {
        try {
            Map<String, String> mapRequest = new HashMap<String, String>();

            String strUrlParam = getQueryString(url);
            if (strUrlParam != null) {
                String[] arrSplit = strUrlParam.split("[&]");
                for (int i = 0; i < arrSplit.length; i++) {
                    Log.e("arrsplit", arrSplit[i]);
                }
                for (String strSplit : arrSplit) {
                    // A pair with more than one '=' keeps only the text between the first and the
                    // second, so "a=1=2" maps a to "1".
                    String[] arrSplitEqual = strSplit.split("[=]");

                    if (arrSplitEqual.length > 1) {
                        Log.e(arrSplitEqual[0], arrSplitEqual[1]);
                        //正确解析
                        mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);

                    } else {
                        // A key without a value maps to "". Empty pieces, such as the one between
                        // "&&", are skipped.
                        if (!"".equals(arrSplitEqual[0]))
                            //只有参数没有值，值记为空串
                            mapRequest.put(arrSplitEqual[0], "");
                    }
                }
            }

            return mapRequest;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<String, String>();

        }

    }

    /**
     * Returns the MD5 digest of the message's UTF-8 bytes as 32 lower-case hex chars. Both checked
     * exceptions are wrapped in RuntimeException.
     */
    public static String digestHex(String message) {
        byte[] md5;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5 = md.digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hexValue = new StringBuilder(md5.length * 2);
        for (byte aMd5 : md5) {
            // Masking with 0xff turns a signed byte into 0 to 255, so (byte) -1 becomes 255, which
            // is written as "ff".
            int val = ((int) aMd5) & 0xff;
            // Values below 16 would give only one hex digit, so a leading zero is added: 10
            // becomes "0a".
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    /**
     * Hashes 2 * timeStamp + 23 followed by the key, so timeStamp 1000 and key "k" give
     * digestHex("2023k").
     */
    public static String buildSignature(long timeStamp, String key) {
        long part1 = 2L * timeStamp + 23;
        return digestHex(String.valueOf(part1) + key);
    }

    /**
     * File of a question set's database (QuestionDatabaseHelper2 names it "<last segment>.db").
     */
    public static String getDbName(String abbreviate) {
        // "sk_math_01" gives "01.db".
        return getLastUnderscoreSegment(abbreviate) + ".db";
    }
}
