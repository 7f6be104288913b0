/*
 * Drop-down menu, hosted by a fragment, offering three actions: scan a code with the camera, type
 * a code into a dialog, or open a list screen. The constructor inflates the layout, binds the
 * three buttons, gives each a click listener, then sizes the window to a third of the screen
 * width. Before the scan action starts the capture activity with request code 2, it checks the
 * camera permission on API 23 and later. The results of that activity and of permission request 11
 * go to the fragment's activity, not to this window. toggle opens or closes the menu under an
 * anchor.
 */
package com.evvizo.tiku.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.VideoLoadActivity;
import com.evvizo.tiku.fragment.WCodeDialogFragment;
import com.evvizo.tiku.widget.zxing.activity.CaptureActivity;

public class ScanPopupWindow extends PopupWindow {

    private View contentView;
    private Context context;
    private FontTextView qrButton;
    private FontTextView inputButton;
    private FontTextView loadListButton;
    private Fragment fragment;
    /**
     * frag must already be attached to an activity, because the constructor takes the inflater and
     * the display size from it.
     */
    public ScanPopupWindow(final Fragment frag) {
        LayoutInflater inflater = (LayoutInflater) frag.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_window, null);
        this.fragment = frag;
        bindViews(contentView);
        setClickListeners();
        // 获取手机的宽和高
        int screenHeight = frag.getActivity().getWindowManager().getDefaultDisplay().getHeight();
        int screenWidth = frag.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        setContentView(contentView);
        // One third of the display width, e.g. 360 px on a 1080 px wide screen.
        setWidth(screenWidth/3);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, together with the background below, let the back key or
        // a touch outside close the menu.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0)); // 背景透明
        setAnimationStyle(R.style.AnimationPreview);
    }

    private void bindViews(View contentView) {
        qrButton = (FontTextView) contentView.findViewById(R.id.qr);
        inputButton = (FontTextView) contentView.findViewById(R.id.input);
        loadListButton = (FontTextView) contentView.findViewById(R.id.load_list);
    }

    private void setClickListeners() {
        // Each button gets its own listener instance; every instance switches on the clicked
        // view's id.
        qrButton.setOnClickListener(new ScanPopupClickListener());
        inputButton.setOnClickListener(new ScanPopupClickListener());
        loadListButton.setOnClickListener(new ScanPopupClickListener());
    }

    private class ScanPopupClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.qr:
                    Intent i;
                    // From API 23 the camera permission is granted at runtime, so the capture
                    // screen opens only after the check passes. Below that level it opens
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkCameraPermission();
                    } else {
                        i = new Intent(fragment.getActivity(), CaptureActivity.class);
                        // Started from the activity, so request code 2 is delivered to the
                        // activity's onActivityResult.
                        fragment.getActivity().startActivityForResult(i, 2);
                    }
                    break;
                case R.id.input:
                    showCodeDialog();
                    break;
                case R.id.load_list:
                    // Reuses the variable declared in the qr case, which Java scoping makes
                    // visible in later cases.
                    i = new Intent(fragment.getActivity(), VideoLoadActivity.class);
                    fragment.getActivity().startActivity(i);
                    break;
            }
        }
    }

    private void showCodeDialog() {
        WCodeDialogFragment addDlg = new WCodeDialogFragment();
        // Links the dialog to the hosting fragment with request code 4.
        addDlg.setTargetFragment(fragment, 4);
        // Not cancelable, so the back key and outside touches do not close the code dialog.
        addDlg.setCancelable(false);
        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(addDlg, "CodeDialog.ALERTDIALOG");
        // Allowing state loss avoids the exception a plain commit throws after the activity has
        // saved its state. The dialog can then be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    /**
     * 检测照相权限
     */
    @SuppressLint("NewApi")
    private void checkCameraPermission() {
        Log.e("Camera", "checkPermission");
        // 缺少权限时, 进入权限配置页面
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied before without choosing not to be asked again, so an
            // explanation dialog comes first.
            if (fragment.getActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // OK asks for both camera and storage; Cancel does nothing. On either path the
                // capture screen is not started here.
                new AlertDialog.Builder(fragment.getActivity())
                        .setMessage(fragment.getActivity().getString(R.string.phone_state_permission_not_camera))
                        .setPositiveButton(fragment.getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                //对话框中点击确定按钮后请求权限
                                // 第一个参数是需要申请的权限
                                // 第二个参数是请求码便于在onRequestPermissionsResult 方法中根据申请码进行相应的操作
                                fragment.getActivity().requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                            }
                        }).setNegativeButton(fragment.getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        //对话框中点击取消按钮后,不做操作
                    }
                }).show();
            } else {
                //不需要向用户解释,请求权限
                fragment.getActivity().requestPermissions(new String[] {Manifest.permission.CAMERA}, 11);
            }
        } else {
            // Permission is already granted, so go straight to capture with the same request code
            // 2 as the pre-API-23 path.
            Intent intent = new Intent(fragment.getActivity(), CaptureActivity.class);
            fragment.getActivity().startActivityForResult(intent, 2);
        }
    }

    /**
     * Shows the menu directly under anchor with no offset, or dismisses it if it is already
     * showing.
     */
    public void toggle(View anchor) {
        if (this != null) {
            if (!this.isShowing()) {
                this.showAsDropDown(anchor, 0, 0);
            } else {
                this.dismiss();
            }
        }
    }

}
