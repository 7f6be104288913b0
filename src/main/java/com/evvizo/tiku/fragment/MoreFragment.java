/*
 * Offers three actions: scan a QR code, enter a code by hand, or open the download list. Scanning
 * opens CaptureActivity, after a run-time camera check on API 23 and above. The scanned text is
 * parsed into query parameters, stored in Constant.safe, date and code, and confirmed in a code
 * dialog. When either code dialog returns OK, an invite-code registration request is sent. Errors
 * follow the same pattern as login: errorCallback stores the server message and posts to
 * messageHandler, and volleyErrorListener shows a generic toast only when no server message is
 * stored.
 */
package com.evvizo.tiku.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.VideoLoadActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.CodeResult;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.zxing.activity.CaptureActivity;

import java.util.Map;

public class MoreFragment extends Fragment {
    private FontTextView qrView, inputView, loadListView;
    /**
     * Per-user download database, named with the same prefix plus Constant.USERNAME as the one
     * read at login.
     */
    private DownloadDbHelper downloadStore;
    /**
     * Set by errorCallback; volleyErrorListener clears it.
     */
    private String errorMessage = "";
    private String errorCode = "";
    /**
     * Shows the server's error message on the main thread; 900011 and 900017 end the session, as on
     * the video tab.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the fragment is detached; then there is no activity.
            if (getActivity() == null) {
                return;
            }
            ToastUtil.showToast(getActivity(), errorMessage);
            if (errorCode.equals("900011") || errorCode.equals("900017")) {
                // The shared token is emptied before the broadcast goes out.
                Constant.TOKENS = "";
                getActivity().sendBroadcast(new Intent("action_demo_delete2"));
            }
        }
    };
    /**
     * Stores the server's error text and code, then hands the UI work to messageHandler.
     */
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult errorResult) {
            errorMessage = errorResult.getResult();
            errorCode = errorResult.getResultCode();
            messageHandler.sendEmptyMessage(1);
        }
    };
    /**
     * errorMessage is reset even when the fragment is detached, so a stale message cannot suppress
     * a later toast.
     */
    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (getActivity() != null && isAdded() && errorMessage.equals("")) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.http_error), Toast.LENGTH_LONG).show();
            }
            errorMessage = "";
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_window, container, false);
        initViews(view);
        downloadStore = new DownloadDbHelper(getActivity(), "downloadhszgks_" + Constant.USERNAME);
        setClickListeners();
        return view;

    }

    private void setClickListeners() {

        qrView.setOnClickListener(new ClickHandler());
        inputView.setOnClickListener(new ClickHandler());
        loadListView.setOnClickListener(new ClickHandler());
    }

    private void initViews(View view) {
        qrView = (FontTextView) view.findViewById(R.id.qr);
        inputView = (FontTextView) view.findViewById(R.id.input);
        loadListView = (FontTextView) view.findViewById(R.id.load_list);


    }


    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.qr:
                    // Below API 23 the camera permission is granted at install, so the scanner
                    // opens directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        checkCameraPermission();
                    } else {
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        startActivityForResult(intent, 0);
                    }
                    break;
                case R.id.input:
                    // Manual entry opens WCodeDialogFragment with request code 4; its answer
                    // returns through onActivityResult.
                    showCodeDialog(new WCodeDialogFragment(), 4);
                    break;

                case R.id.load_list:
                    Intent loadIntent = new Intent(getActivity(), VideoLoadActivity.class);
                    getActivity().startActivity(loadIntent);
                    break;
                default:
                    break;
            }
        }
    }

    // 同意使用摄像头

    @SuppressLint("NewApi")
    private void checkCameraPermission() {
        Log.e("Camera", "checkPermission");

        // When the permission is already granted, the scanner opens at once; otherwise it is
        // requested with code 11, after an explanation dialog if the system asks for one.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.CAMERA)) {

                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.phone_state_permission_not_camera)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the explanation, camera and external storage are requested
                        // together; onRequestPermissionsResult checks only the first result, the
                        // camera.
                        String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(
                                permissions,
                                11);
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancelling the explanation requests nothing and leaves the scanner closed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();


            } else {
                String permissions[] = {Manifest.permission.CAMERA};
                requestPermissions(
                        permissions,
                        11);
            }
        } else {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 11 is handled; the scanner opens only when the first grant result is
        // granted, and an empty array counts as cancelled.
        switch (requestCode) {
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    startActivityForResult(intent, 0);

                }
                return;
            }
        }
    }

    /**
     * Request 0 is the scanner's result, whose activation link is confirmed in the code dialog
     * (request 3); requests 3 and 4 are the code dialogs' answers, as on the video tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 0) {
            // Null data is parsed as an empty string, so it ends in the failure toast.
            Map<String, String> map = TikuUtil.parseQueryParams(data == null ? "" : data.getStringExtra("result"));
            if (map.size() != 0) {
                Constant.safe = map.get("safe");
                Constant.date = map.get("date");
                Constant.code = map.get("code");
                showCodeDialog(new CodeDialogFragment(), 3);
            } else {
                ToastUtil.showToast(getActivity(), "二维码扫描失败");
            }
        }
        // For requests 3 and 4 the dialog's answer must equal android.R.string.ok; a missing extra
        // reads as 0 and sends nothing.
        if ((requestCode == 3 || requestCode == 4) && data.getIntExtra(WCodeDialogFragment.RESULT_KEY, 0) == android.R.string.ok) {
            ApiManager.getInstance().getConfigStore().registerInviteCode(new Response.Listener<CodeResult>() {
                @Override
                public void onResponse(CodeResult res) {
                    // Here the result code is compared as the integer 200. Success shows the
                    // activation message; otherwise the server's result text is shown.
                    ToastUtil.showToast(getActivity(), res.getResultcode() == 200 ? "激活成功,请重新登录" : res.getResult());
                }
            }, volleyErrorListener, errorCallback);
        }
    }

    private void showCodeDialog(DialogFragment dialog, int requestCode) {
        // The target fragment and request code let the dialog send its answer back to
        // onActivityResult.
        dialog.setTargetFragment(this, requestCode);
        dialog.setCancelable(false);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, WCodeDialogFragment.ALERT_DIALOG_TAG);
        // Committing with state loss lets the dialog be added even after the activity has saved
        // its state.
        transaction.commitAllowingStateLoss();
    }

}
