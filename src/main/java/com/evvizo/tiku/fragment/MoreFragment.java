package com.evvizo.tiku.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.VideoLoadActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.zxing.activity.CaptureActivity;

public class MoreFragment extends Fragment {
    private FontTextView qrView, inputView, loadListView;
    private DownloadDbHelper downloadStore;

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
                    if (Build.VERSION.SDK_INT >= 23) {
                        checkCameraPermission();
                    } else {
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        startActivityForResult(intent, 0);
                    }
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

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.CAMERA)) {

                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.phone_state_permission_not_camera)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(
                                permissions,
                                11);
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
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

}
