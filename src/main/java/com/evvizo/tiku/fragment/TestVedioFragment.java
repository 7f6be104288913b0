/*
 * Drives the download service by hand for testing. Start either launches the service for the first
 * file id, after putting a Download entry for it into Constant.downloads, or sends a
 * "startDownLoader" broadcast if the service is already running. Pause, resume and clear act on
 * that id's downloader in the service's static map. A receiver registered in onCreateView and
 * unregistered in onDestroyView logs the "updateProgress" broadcasts.
 */
package com.evvizo.tiku.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.service.RedioDownLoadService;

import java.util.ArrayList;
import java.util.List;

public class TestVedioFragment extends Fragment{

    private Button startBtn, pauseBtn, resumeBtn, clearBtn;
    private TextView showTv;
    /**
     * Filled in onCreateView; only index 0 is ever read, so extra entries from a recreated view do
     * not change which id is used.
     */
    private List<String> fileids = new ArrayList<>();
    private DownloadProgressReceiver receiver;
    /**
     * Reset to 0 on every start click before it is used as an index.
     */
    private int selectedNum;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_readio, container, false);
        startBtn = (Button) view.findViewById(R.id.btn1);
        pauseBtn = (Button) view.findViewById(R.id.btn2);
        resumeBtn = (Button) view.findViewById(R.id.btn3);
        clearBtn = (Button) view.findViewById(R.id.btn4);
        showTv = (TextView) view.findViewById(R.id.tv);

        IntentFilter intentFilter = new IntentFilter();
        // Must match the action checked in DownloadProgressReceiver.onReceive.
        intentFilter.addAction("updateProgress");

        receiver = new DownloadProgressReceiver();
        // Registered against the activity; the matching unregister is in onDestroyView, so each
        // created view registers exactly once.
        getActivity().registerReceiver(receiver, intentFilter);

        fileids.add("D6B842152533CD379C33DC5901307461");
        fileids.add("85F10D33B939C2059C33DC5901307461");

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedNum = 0;
                // A static flag on the service decides between a fresh start and a broadcast to
                // the running instance.
                if (!RedioDownLoadService.isRunning) {
                    //服务不存在，即任务未执行
                    Download download = new Download();
                    download.setId(fileids.get(selectedNum));
                    download.setFilename("111111");
                    // The entry goes in under the same id as the "fileid" extra before the service
                    // starts.
                    Constant.downloads.put(fileids.get(selectedNum), download);
                    Intent intent = new Intent(getActivity(), RedioDownLoadService.class);
                    intent.putExtra("fileid",fileids.get(selectedNum));
                    getActivity().startService(intent);
                }else{
                    //服务已经启动，启动下载，即恢复
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("startDownLoader");
                    broadcastIntent.putExtra("fileid",fileids.get(selectedNum));
                    getActivity().sendBroadcast(broadcastIntent);
                }
            }
        });

        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does nothing until the service has created a downloader under this
                // id.
                if (RedioDownLoadService.downloaders.containsKey("D6B842152533CD379C33DC5901307461")) {
                    RedioDownLoadService.downloaders.get("D6B842152533CD379C33DC5901307461").pause();
                }
            }
        });

        resumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RedioDownLoadService.downloaders.containsKey("D6B842152533CD379C33DC5901307461")) {
                    RedioDownLoadService.downloaders.get("D6B842152533CD379C33DC5901307461").resume();
                }
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RedioDownLoadService.downloaders.containsKey("D6B842152533CD379C33DC5901307461")) {
                    RedioDownLoadService.downloaders.get("D6B842152533CD379C33DC5901307461").clear();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView.
        getActivity().unregisterReceiver(receiver);
    }

    private class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("updateProgress")){
                String id = intent.getStringExtra("fileid");
                // Missing progress reads as 0.
                long progress = intent.getLongExtra("fileprogress", 0L);
                Log.e("ID_"+id, String.valueOf(progress));
            }
        }
    }
}
