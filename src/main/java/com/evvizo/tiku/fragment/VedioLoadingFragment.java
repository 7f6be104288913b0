/*
 * Lists in-progress downloads from the shared Constant.downloads map and refreshes them about once
 * a second while RedioDownLoadService.isDownloading is true. A Timer task runs off the main thread
 * and posts message 0 to the handler, so reloadDownloads runs on the handler's thread. Polling
 * starts in onCreateView, in the adapter's onDownloadActive callback, or on an "updateProgress"
 * broadcast. It stops when the task sees isDownloading false, on "cancel_timer", or in
 * onDestroyView. All these paths share the timer and timerTask fields.
 */
package com.evvizo.tiku.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.DownloadingListAdapter;
import com.evvizo.tiku.callback.DownloadCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.service.RedioDownLoadService;
import com.evvizo.tiku.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VedioLoadingFragment extends Fragment {
    private ListView listView;
    private List<Download> downloads = new ArrayList<>();
    private DownloadingListAdapter downloadingAdapter;
    private FontTextView emptyText;
    private ProgressReceiver progressReceiver;
    private DownloadDbHelper downloadDao;


    /**
     * Created along with the fragment, so it is bound to the looper of the thread that constructs
     * the fragment. Message 0 is the only message it handles.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    downloadingAdapter.reloadDownloads();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vedioloading, container, false);
        listView = (ListView) root.findViewById(R.id.listview);
        emptyText = (FontTextView) root.findViewById(R.id.tv_nodata);

        IntentFilter filter = new IntentFilter();
        filter.addAction("updateProgress");
        filter.addAction("cancel_timer");
        progressReceiver = new ProgressReceiver();
        getActivity().registerReceiver(progressReceiver, filter);

        // The list is a field that survives view recreation, so it is cleared before refilling;
        // otherwise entries would appear twice.
        downloads.clear();
        for(String key:Constant.downloads.keySet()){
            downloads.add(Constant.downloads.get(key));
        }
        downloadingAdapter = new DownloadingListAdapter(getActivity(), downloads, new DownloadCallback() {

            @Override
            public void onDownloadActive() {
                // Starts one-second polling when a download becomes active. Each start cancels
                // the earlier timer and replaces the timer and timerTask fields.
                if(RedioDownLoadService.isDownloading){
                    if(timer!=null){
                        timer.cancel();
                    }
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(RedioDownLoadService.isDownloading){
                                handler.sendEmptyMessage(0);
                            }else{
                                // Once the service stops, the task cancels its own timer and
                                // clears the field, then posts one last refresh so the final state
                                // is shown.
                                if(timer!=null){
                                    timer.cancel();
                                    timerTask.cancel();
                                    timer.purge();
                                    timer = null;
                                }
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };

                    // The first tick comes after 1000 ms, then one every 1000 ms.
                    timer.schedule(timerTask, 1000, 1000);
                }
            }
        });


        listView.setAdapter(downloadingAdapter);
        if (downloads == null) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            if (downloads.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }

        // Starts polling at once if a download is already running when the view is created. Unlike
        // the other two start paths, it does not cancel an existing timer first.
        if (RedioDownLoadService.isDownloading) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (RedioDownLoadService.isDownloading) {
                        handler.sendEmptyMessage(0);
                    } else {
                        if (timer != null) {
                            timer.cancel();
                            timerTask.cancel();
                            timer.purge();
                            timer = null;
                        }
                        handler.sendEmptyMessage(0);
                    }
                }
            };

            timer.schedule(timerTask, 1000, 1000);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver registered in onCreateView, and stops the timer so no task
        // posts to the handler after the view is gone; onCreateView starts both again.
        getActivity().unregisterReceiver(progressReceiver);
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
            timer.purge();
            timer = null;
        }
    }


    private class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "updateProgress" starts polling again in place of any earlier timer, and
            // "cancel_timer" stops it and refreshes once.
            if (action.equals("updateProgress")) {
                if(RedioDownLoadService.isDownloading){
                    if(timer!=null){
                        timer.cancel();
                    }
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(RedioDownLoadService.isDownloading){
                                handler.sendEmptyMessage(0);
                            }else{
                                if(timer!=null){
                                    timer.cancel();
                                    timerTask.cancel();
                                    timer.purge();
                                    timer = null;
                                }
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };

                    timer.schedule(timerTask, 1000, 1000);
                }
            }else if(action.equals("cancel_timer")){
                // The one-off refresh is posted only if a timer was running.
                if(timer!=null){
                    timer.cancel();
                    timerTask.cancel();
                    timer.purge();
                    timer = null;
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Written both from main-thread code and from the timer's own thread when a task stops itself.
     */
    Timer timer;
    TimerTask timerTask;

}
