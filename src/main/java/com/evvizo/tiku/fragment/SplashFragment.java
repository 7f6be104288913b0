/*
 * Shows the splash image, obtains the phone-state permission where the platform requires it,
 * builds a device identifier into Constant.Udid and then asks the server whether an update exists.
 * The update reply leads to an optional or mandatory update dialog, or straight on to routing.
 * Dialog answers come back through onActivityResult. Routing goes to the guide screen on first
 * run, to an auto-login chain (video directories, then login, then loading cached downloads) when
 * login_id is "1", and otherwise to the main screen. Server-reported errors set errorMessage and
 * post to handler, which silences the generic network-error path in errorListener.
 */
package com.evvizo.tiku.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.GuideActivity;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.activity.MainActivity;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.CheckUpdate;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.LoginResult;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.model.VideoDirec;
import com.evvizo.tiku.model.VideoDirecResult;
import com.evvizo.tiku.service.DownLoadService;
import com.evvizo.tiku.until.BitmapLoader;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.ToastUtil;

import java.util.List;

public class SplashFragment extends Fragment {

    /**
     * Request code given to both version dialogs as their target request code; onActivityResult
     * ignores results that carry any other code.
     */
    private static final int REQUEST_VERSION_CHECK = 2;
    private ImageView splashImage;
    private PrefsHelper prefs;
    private BitmapLoader bitmapCache;
    /**
     * Latest update reply, kept so that onActivityResult can store its version code when the user
     * ticks the ignore box.
     */
    private CheckUpdate checkUpdate;
    /**
     * Installed version code, filled in by requestUpdateCheck. It stays 0 if the package lookup
     * fails, and then any positive server code counts as newer.
     */
    private int versionCode;
    private String apkUrl;
    /**
     * Cached profile read in onCreateView; auto-login sends its phone and password and copies them
     * onto the fresh profile.
     */
    private UserInfo userInfo;
    /**
     * Bound to the looper of the thread that builds the fragment. Message 1 shows the server
     * error, sets login_id to "0" so the next launch does not auto-login, and falls back to the
     * main screen. It stops early if the fragment is already detached.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (SplashFragment.this.getActivity() == null) {
                return;
            }
            switch (msg.what){
                case 1:
                    ToastUtil.showToast(SplashFragment.this.getActivity(), errorMessage);
                    prefs.putString("login_id", "0");
                    Intent intent = new Intent(SplashFragment.this.getActivity(), MainActivity.class);
                    SplashFragment.this.getActivity().startActivity(intent);
                    SplashFragment.this.getActivity().finish();
                    break;
            }
        }
    };
    /**
     * Empty until pwdErrorCallback stores a server message. Once it is set, errorListener does
     * nothing, so navigation after that error is left to handler alone.
     */
    private String errorMessage = "";
    /**
     * Passed to every request made here; it hands its work to handler rather than touching views
     * from the callback.
     */
    private CommonUtils.ErrorCallback pwdErrorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            Log.e("pwderror", result.getResult());
            errorMessage=result.getResult();
            handler.sendEmptyMessage(1);
        }
    };
    /**
     * Network-failure path. When no server message is pending, it gives the same fallback as
     * handler message 1 (reset login_id, open main, finish) but shows the generic http_error text.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (SplashFragment.this.getActivity()!=null&&SplashFragment.this.isAdded()){
                if (errorMessage.equals("")){
                    Toast.makeText(getActivity(), getActivity().getString(R.string.http_error),Toast.LENGTH_LONG).show();
                    Log.e("volley", error.toString());
                    prefs.putString("login_id", "0");
                    Intent intent = new Intent(SplashFragment.this.getActivity(), MainActivity.class);
                    SplashFragment.this.getActivity().startActivity(intent);
                    SplashFragment.this.getActivity().finish();
                }

            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        splashImage = (ImageView) rootView.findViewById(R.id.iv_splash);
        bitmapCache = BitmapLoader.getInstance();
        Bitmap bitmap = bitmapCache.loadBitmap(R.drawable.splash, getActivity());
        splashImage.setImageBitmap(bitmap);
        // FIT_XY stretches the bitmap to the view's bounds and ignores its aspect ratio.
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

        prefs = PrefsHelper.getInstance();
        // Same "userinfos" key under which loginAndLoadUser saves the merged profile after a
        // successful login.
        userInfo = (UserInfo) prefs.readObject(getActivity(), "userinfos");
        // Below API 23 the permission is granted at install time, so the identifier can be built
        // at once.
        if (Build.VERSION.SDK_INT >= 23) { //如果 API level 是大于等于 23(Android 6.0) 时
            Log.e("sdk", "sdk");
            checkPermission();
        }else {
            generateUdid();
        }
        return rootView;
    }

    /**
     * Has three outcomes: already granted builds the identifier; a rationale case shows a dialog
     * whose cancel button goes to login; otherwise it asks directly.
     */
    private void checkPermission() {
        Log.d("RegisterNextFragment", "checkPermission");
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // 判斷是否須要向用戶解釋為什麼需要申請該權限
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.phone_state_permission_not_granted))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 再一次向用戶申請權限
                                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 用戶不同意，进入登录页面
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        })
                        .show();
            } else {
                // 還沒詢問過用戶或是用戶選擇不要詢問仍縣，直接向用戶申請該權限
                Log.d("RegisterNextFragment", "requestPermissions");
                // Uses the fragment's own requestPermissions, so the answer arrives in this
                // fragment's onRequestPermissionsResult with code 10.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},10);
            }
        }else {
            generateUdid();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("SplashFragment", "onRequestPermissioinResult");
        switch (requestCode) {
            // An empty grantResults array, which comes from an interrupted request, is treated the
            // same as a denial and goes to login.
            case 10:
                //requestCode即爲先前給予的值
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用戶同意，執行想要的功能
                    generateUdid();
                } else {
                    // 用戶不同意，进入登录页面
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Joins device id, ANDROID_ID, Wi-Fi MAC, Bluetooth MAC and a digit string into Constant.Udid.
     * Each part starts as "", so a missing service just leaves its part out. A getter that returns
     * null adds the text "null" through string concatenation.
     */
    private void generateUdid() {
        String deviceId = "";
        String androidId = "";
        String wifiMacAddress = "";
        String btMacAddress = "";
        String buildString = "";

        // Uses the global context for the telephony service, while the other lookups go through
        // the activity.
        TelephonyManager telephonyManager = (TelephonyManager) Constant.Global_Context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            deviceId = telephonyManager.getDeviceId();
        }

        if (Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
            androidId = Settings.Secure.getString(
                    getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wifiMacAddress = wm.getConnectionInfo().getMacAddress();
        }

        BluetoothAdapter m_BluetoothAdapter;
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BluetoothAdapter != null) {
            btMacAddress = m_BluetoothAdapter.getAddress();
        }
        // Because the expression starts with the string "35", each int is appended as text and not
        // summed. That gives "35" plus 13 digits, each being one Build field's length mod 10, so
        // 15 characters in all. For example, a 6-character field adds "6" and a 12-character field
        // adds "2".
        buildString += "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;

        Constant.Udid = deviceId
                + androidId + wifiMacAddress + btMacAddress
                + buildString;
        Log.e("--did--", Constant.Udid);

        // The update check starts only after Constant.Udid has been assigned.
        requestUpdateCheck(true);
    }

    private void routeToNextScreen() {
        //判断是否第一次进入APP(是否引导页)
        if (!prefs.getString("COME").equals("1")){
            //去引导页
            Intent sheetGuideIntent = new Intent(getActivity(), GuideActivity.class);
            startActivity(sheetGuideIntent);
            getActivity().finish();
        }else {
            if (prefs.getString("login_id").equals("1")){
                //自动登录
                fetchVideoDirecs();
            }else {
                //直接进入主页面
                openMainActivity();

            }
        }
    }

    /**
     * Reads the installed version code first, because the response handler compares server codes
     * against it.
     */
    private void requestUpdateCheck(boolean silent) {
        //获取apk版本
        PackageManager pm = this.getActivity().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getActivity().getPackageName(), 0);
            versionCode=pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleCheckUpdate((CheckUpdate) response);
            }

            public void handleCheckUpdate(CheckUpdate update) {
                // Drops the reply if the fragment has been detached since the request.
                if(getActivity() != null) {
                    checkUpdate = update;
                    int resultcode = checkUpdate.getResultcode();
                    // Only result code 200 carries update data; any other code routes on as though
                    // no update existed.
                    if (resultcode == 200) {//成功
                        Log.e("SplashFragment", "new version");
                        apkUrl = checkUpdate.getUrl();
                        int ignoreCode = prefs.getInt("apkCodeIgnore");
                        // The ignore check runs before the mandatory check. With ignored 12,
                        // server versioncode 12, mincode 15 and installed 10, no dialog is shown
                        // at all.
                        if (checkUpdate.getVersioncode() == ignoreCode) {
                            //此版本已被忽略
                            routeToNextScreen();
                        }  else if (Integer.valueOf(checkUpdate.getMincode()) > versionCode) {
                            showMustUpdateDialog(checkUpdate);
                        }  else if (Integer.valueOf(checkUpdate.getVersioncode()) > versionCode) {
                            //提示更新，选择此版本以下一律不提示
                            showVersionDialog(checkUpdate);
                        } else {
                            routeToNextScreen();
                        }
                    } else {//失败
                        routeToNextScreen();
                    }
                }

            }
        };



        ApiManager.getInstance().getConfigStore().checkUpdate(versionCode, responseListener, this.errorListener, pwdErrorCallback);
    }

    private void showVersionDialog(CheckUpdate update) {
        VersionDialogFragment versionDialog = VersionDialogFragment.newInstance(
                String.format(getString(R.string.title_newversion), update.getVersionname()),
                update.getRemark(), true);
        // The dialog's answer returns to this fragment's onActivityResult under
        // REQUEST_VERSION_CHECK.
        versionDialog.setTargetFragment(this, REQUEST_VERSION_CHECK);
        versionDialog.setCancelable(false);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(versionDialog, "VersionDialog.ALERTDIALOG");
        // Allowing state loss stops an IllegalStateException when the network reply arrives after
        // the activity has saved its state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Mandatory variant; it uses the same tag and request code, so its answers go through the same
     * onActivityResult branches.
     */
    private void showMustUpdateDialog(CheckUpdate update) {
        VersionDialogMustFragment versionDialog = VersionDialogMustFragment.newInstance(
                String.format(getString(R.string.title_newversion), update.getVersionname()),
                update.getRemark(), true);
        versionDialog.setTargetFragment(this, REQUEST_VERSION_CHECK);
        versionDialog.setCancelable(false);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(versionDialog, "VersionDialog.ALERTDIALOG");
        ft.commitAllowingStateLoss();
    }

    /**
     * Hands the URL from the last update reply to the download service under the "apkUrl" extra.
     * It is skipped when the fragment is detached.
     */
    private void startDownloadService() {
        if (getActivity() != null && isAdded()) {
            Intent intent = new Intent(getActivity(), DownLoadService.class);
            intent.putExtra("apkUrl", apkUrl);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_VERSION_CHECK) {
            // A missing result extra defaults to android.R.string.cancel, so it is handled like a
            // refusal.
            int result = data.getIntExtra("VersionDialog.RESULT", android.R.string.cancel);
            boolean checkboxChecked = data.getBooleanExtra("VersionDialog.IGNORE", false);
            // Result 1001 starts the download and closes the activity without routing. OK
            // downloads and routes on. Any other result routes on, and stores the version as
            // ignored only if the checkbox was ticked.
            if (result == 1001) {
                Log.e("---download--","11111");
                startDownloadService();
                getActivity().finish();
            }else {
                if (result == android.R.string.ok) {
                    startDownloadService();
                } else if (checkboxChecked && checkUpdate != null) {
                    prefs.putInt("apkCodeIgnore", checkUpdate.getVersioncode());
                }
                routeToNextScreen();
            }
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Second step of auto-login, called only with the directory list from fetchVideoDirecs. Every
     * branch of its reply handler ends on the main screen.
     */
    private void loginAndLoadUser(final List<VideoDirec> videoDirecs) {

            Response.Listener responseListener = new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleLoginResult((LoginResult) response);
                }

                public void handleLoginResult(LoginResult result) {
                        if (SplashFragment.this.getActivity() == null) {
                            return;
                        }

                        if(result.getResultcode().equals("200")) {
                            UserInfo userInfo = result.getResult();
                            // The cached phone and password are copied onto the server's profile
                            // before it is saved, so the next launch can log in again.
                            if(SplashFragment.this.userInfo != null) {
                                userInfo.setPhone(SplashFragment.this.userInfo.getPhone());
                                userInfo.setPwd(SplashFragment.this.userInfo.getPwd());
                            }

                            // The non-short-circuit | evaluates both sides; the block runs only
                            // while the fragment has an activity and is added.
                            if(!(SplashFragment.this.getActivity() == null | !SplashFragment.this.isAdded())) {
                                prefs.saveObject(SplashFragment.this.getActivity(),"userinfos", userInfo);
                                Constant.TOKENS = result.getResult().getToken();
                                if(SplashFragment.this.userInfo != null) {
                                    Constant.USERNAME = SplashFragment.this.userInfo.getPhone();
                                }

                                // Appends to the shared list without clearing it first.
                                Constant.videoDirecs.addAll(videoDirecs);

                                // The download database is per user, named from Constant.USERNAME.
                                // If no profile was cached, USERNAME keeps whatever value it
                                // already had.
                                DownloadDbHelper helper = new DownloadDbHelper(SplashFragment.this.getActivity(), "downloadhszgks_" + Constant.USERNAME);
                                List unfinished = helper.listUnfinished();
                                for (Object download : unfinished) {

                                    // Keyed by download id, so a later row with the same id
                                    // replaces the earlier one.
                                    Constant.downloads.put(((Download) download).getId(), (Download) download);
                                }
                                List finished = helper.listFinished();
                                for (Object download : finished) {
                                    Constant.downloaded.put(((Download) download).getId(), (Download) download);

                                }

                            }

                        }else {
                            //token error
                            ToastUtil.showToast(SplashFragment.this.getActivity(),getString(R.string.user_error));
                        }

                    // Reached after both success and a token error; only the toast tells the two
                    // apart.
                    openMainActivity();


                }
            };

            ApiManager.getInstance().getConfigStore().login(userInfo.getPhone(), userInfo.getPwd(), responseListener, errorListener, pwdErrorCallback);

    }


    /**
     * First step of auto-login. A result code of 200 passes the directories on to
     * loginAndLoadUser; any other code skips login and opens the main screen.
     */
    private void fetchVideoDirecs() {
        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                handleVideoDirecResult((VideoDirecResult) response);
            }

            public void handleVideoDirecResult(VideoDirecResult result) {
                if (getActivity() == null) {
                    return;
                }

                if (result.getResultcode().equals("200")) {
                    loginAndLoadUser(result.getResult());

                } else {
                    openMainActivity();
                }

            }
        };

        ApiManager.getInstance().getConfigStore().getVideoDirectories(responseListener, errorListener, pwdErrorCallback);

    }
}
