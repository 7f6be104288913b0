/*
 * Shows a list of directories handed in through newInstance, with a toolbar title. The list
 * travels as a Serializable argument and is bound to a DirectoryAdapter once the view is built.
 * Each resume sets the host activity's result to 1. When a request with code 0 returns, the list
 * is redrawn; result 1 also lowers the shared counter Constant.indexs.
 */
package com.evvizo.tiku.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.DirectoryAdapter;
import com.evvizo.tiku.database.DirectoryDbHelper;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.widget.ListviewForScrollview;

import java.io.Serializable;
import java.util.List;

public class DirectorySeFragment extends BaseFragment {

    public static final String directoryDataKey = "directory_data";

    public static final String directoryTitleKey = "directory_title";

    private List<Directory> directories;

    private String title;

    private ListviewForScrollview listView;

    private DirectoryAdapter adapter;

    private RelativeLayout container;

    private DirectoryDbHelper directoryLoader;

    public static DirectorySeFragment newInstance(List<Directory> topDirectories, String title) {
        Bundle bundle = new Bundle();

        // The cast requires a list type that implements Serializable, such as ArrayList; any other
        // list makes it throw ClassCastException.
        bundle.putSerializable(directoryDataKey, (Serializable) topDirectories);
        bundle.putString(directoryTitleKey, title);

        DirectorySeFragment fragment = new DirectorySeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sedirectory, container, false);
        // Unchecked cast back to the list passed to newInstance; the adapter is built from this
        // same list.
        directories = (List<Directory>) getArguments().getSerializable(directoryDataKey);
        title = getArguments().getString(directoryTitleKey);

        setupToolbar(rootView, title, R.id.toolbar);

        initListView(rootView);

        setupAdapter();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("constant.index", String.valueOf(Constant.indexs));

        // Set on every resume, so whenever the host activity finishes its caller receives result
        // code 1 with no data.
        getActivity().setResult(1, null);
    }

    private void setupAdapter() {
        adapter = new DirectoryAdapter(getActivity(), directories);
        listView.setAdapter(adapter);
    }

    private void initListView(View rootView) {
        listView = (ListviewForScrollview) rootView.findViewById(R.id.second_directory);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled; result codes other than 1 and 2 are ignored.
        switch (requestCode) {
            case 0:
                if (resultCode == 1) {
                    Log.e("1111", "1111");
                    // Result 1 decrements the shared counter before redrawing, e.g. indexs 3
                    // becomes 2.
                    Constant.indexs--;

                    adapter.notifyDataSetChanged();
                }

                if (resultCode == 2) {
                    Log.e("2222", "2222");

                    // Result 2 redraws the same directories without changing the counter.
                    adapter.notifyDataSetChanged();
                }

                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.e("indexs", String.valueOf(Constant.indexs));
        super.onDestroy();
    }
}
