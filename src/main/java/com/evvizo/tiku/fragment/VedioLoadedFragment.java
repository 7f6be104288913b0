/*
 * Lists finished downloads from the shared Constant.downloaded map and appends new ones as they
 * are broadcast. onCreateView fills the adapter's list from the map's values and shows the
 * empty-data text when the map has no entries. A receiver for "update_load_list" looks up the
 * broadcast videoId in the same map, adds that entry to the adapter and hides the empty text.
 */
package com.evvizo.tiku.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.DownloadedListAdapter;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class VedioLoadedFragment extends Fragment {
    private DownloadedListAdapter downloadedAdapter;
    private ListView listView;
    private FontTextView emptyText;
    private DownloadUpdateReceiver downloadReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vedioloaded, container, false);
        listView = (ListView) root.findViewById(R.id.lv);
        emptyText = (FontTextView) root.findViewById(R.id.tv_nodata);
        // A new list filled from the map's values. Later entries reach the adapter through
        // addDownload and are not re-read from the map.
        List<Download> downloadeds = new ArrayList<>();
        downloadeds.addAll(Constant.downloaded.values());
        downloadedAdapter = new DownloadedListAdapter(getActivity(), downloadeds);
        listView.setAdapter(downloadedAdapter);
        // The empty text is only made visible here. Only the receiver hides it again.
        if (Constant.downloaded == null) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            if (Constant.downloaded.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        registerDownloadReceiver();

        return root;
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_load_list");
        downloadReceiver = new DownloadUpdateReceiver();
        // Registered on the activity here and unregistered in onDestroyView. Both must stay paired,
        // or the receiver outlives the view.
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    private class DownloadUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("update_load_list")) {
                String videoId = intent.getStringExtra("videoId");
                // videoId must already be a key of Constant.downloaded when the broadcast arrives;
                // otherwise get returns null and that null is passed to addDownload.
                downloadedAdapter.addDownload(Constant.downloaded.get(videoId));
                emptyText.setVisibility(View.GONE);
            }
        }
    }
}
