/*
 * Shows the video list for one category, passed in as a serialized VideoResult, with
 * pull-to-refresh. On API level M and above it first checks storage read permission and asks for
 * read and write access if needed. The refresh layout and the first load are set up only once
 * permission is held or granted; older levels set up at once. loadVideos asks ApiManager's config
 * store for the list by the category's abbreviation and installs a new adapter when the result
 * code is "200". Server errors and network errors go through the handler, which shows a message
 * and stops the refresh spinner.
 */
package com.evvizo.tiku.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.VideoListAdapter;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.VideoListResult;
import com.evvizo.tiku.model.VideoResult;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.widget.VerticalSwipeRefreshLayout;

public class VideoClassifyFragment extends Fragment {

    private static final String POSITION_KEY = "position";
    private static final String VIDEO_RESULT_KEY = "videoresult";

    private VideoResult videoResult;
    private VideoListAdapter videoAdapter;
    private ListView listView;
    private PrefsHelper appPrefs;
    private VerticalSwipeRefreshLayout refreshLayout;

    private View rootView;
    /**
     * Message 1 carries a server error (toast, stop the spinner, and possibly clear the token).
     * Message 2 only stops the spinner.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the fragment is detached; then there is no activity.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    ToastUtil.showToast(getActivity(),toastMessage);
                    refreshLayout.setRefreshing(false);
                    // For these two result codes, Constant.TOKENS is emptied and an
                    // "action_demo_delete2" broadcast is sent.
                    if(resultCode.equals("900011")||resultCode.equals("900017")) {
                        Constant.TOKENS = "";
                        Intent delIntent = new Intent();
                        delIntent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(delIntent);}
                    break;
                case 2:
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };
    /**
     * Set by errorCallback before it posts message 1, and read by the handler. toastMessage also
     * decides whether errorListener shows the generic network error.
     */
    private String toastMessage = "";
    private String resultCode = "";

    /**
     * Stores the server's message and code first, then posts message 1, so the handler finds both
     * fields filled.
     */
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            toastMessage = result.getResult();
            resultCode = result.getResultCode();
            handler.sendEmptyMessage(1);
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (getActivity() != null && isAdded()) {
                // The generic network error is shown only when no server message has been
                // recorded for this request. The message is cleared here, so a later network
                // error is shown again.
                if(toastMessage.equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.http_error), Toast.LENGTH_LONG).show();
                    Log.e("volley",volleyError.toString());
                    handler.sendEmptyMessage(2);
                }
            }
            // Cleared whether or not the fragment is still attached.
            toastMessage = "";
        }
    };


    /**
     * The position goes in under POSITION_KEY next to the serialized category.
     */
    public static VideoClassifyFragment newInstance(int position,VideoResult result) {
        VideoClassifyFragment fragment = new VideoClassifyFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION_KEY, position);
        args.putSerializable(VIDEO_RESULT_KEY,result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_video, container, false);
        appPrefs = PrefsHelper.getInstance();
        listView = (ListView) rootView.findViewById(R.id.listview);
        videoResult = (VideoResult) getArguments().getSerializable(VIDEO_RESULT_KEY);
        // Runtime permissions exist only from M onward. Below that, permissions are granted at
        // install, so setup runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("sdk", "sdk");
            checkStoragePermission();
        } else {

            setupRefresh();

        }


        return rootView;

    }

    /**
     * Loads once right away, and again on each pull gesture.
     */
    private void setupRefresh() {
        refreshLayout = (VerticalSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                loadVideos();
            }
        });

        loadVideos();
    }

    private void loadVideos() {

        // handleResult acts only on result code "200". Any other code leaves the list and the
        // spinner as they are.
        Response.Listener listener = new Response.Listener<VideoListResult>() {
            @Override
            public void onResponse(VideoListResult response) {
                handleResult(response);
            }

            public void handleResult(VideoListResult result) {
                if(result.getResultcode().equals("200")){
                    // Each successful load installs a new adapter, replacing the previous list.
                    videoAdapter = new VideoListAdapter(getActivity(),result.getResult());
                    listView.setAdapter(videoAdapter);
                    handler.sendEmptyMessage(2);
                }
            }
        };

        // Passes the category abbreviation with fixed "0" and "7" arguments. listener gets the
        // parsed result, errorListener gets Volley errors, and errorCallback gets server error
        // results.
        ApiManager.getInstance().getConfigStore().getVideoList(videoResult.getAbbreviation(),"0","7",listener,errorListener,errorCallback);

    }

    /**
     * If storage read is not granted, this shows a rationale dialog when the platform asks for
     * one, or requests the permissions directly. Request code 15 must match the one checked in
     * onRequestPermissionsResult. Cancel does nothing, so nothing loads until the permission is
     * granted.
     */
    private void checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.phone_state_permission_not_write))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        15);
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();


            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
            }
        } else {
            setupRefresh();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 15:
                // Only the first result is checked, which is READ_EXTERNAL_STORAGE as it comes
                // first in both requests. A denial leaves the refresh layout unset and nothing
                // loaded.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupRefresh();
                }

        }
    }
}
