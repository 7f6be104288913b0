/*
 * Shows the question-bank home screen: a directory list from local storage, done and total
 * question counts with a circular percentage, and four shortcut tiles that open CuoTiActivity. On
 * creation, and only when "login_id" is "1", it shows cached directories from "firstdao", starts a
 * sync in loadThread and sums progress from "fourthdao" on another thread. Otherwise it opens
 * LoginActivity and finishes the host activity. Worker threads hand their counts to the main
 * thread through the handler as message 2. Pull-to-refresh reruns the sync and sends message 3 to
 * stop the spinner.
 */
package com.evvizo.tiku.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.DirectoryAdapter;
import com.evvizo.tiku.activity.CuoTiActivity;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.database.DirectoryDbHelper;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.callback.ProgressCallback;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.BitmapLoader;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.CircleProgressView;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.ListviewForScrollview;
import com.evvizo.tiku.widget.VerticalSwipeRefreshLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class XiTiFragment extends Fragment {
    /**
     * This field is replaced with a fresh listAll result on each reload rather than changed in
     * place.
     */
    private List<Directory> directories = new ArrayList<Directory>();

    private List<DirectoryDbHelper> daoList = new ArrayList<DirectoryDbHelper>();

    private VerticalSwipeRefreshLayout swipeRefresh;
    private RelativeLayout backgroundLayout;
    private RelativeLayout textLayout;
    private ListviewForScrollview listView;
    private DirectoryAdapter directoryAdapter;
    private FontTextView totalCountText;
    private FontTextView doneCountText;
    /**
     * Set from progress callbacks running off the main thread, and read by the handler when
     * message 2 arrives.
     */
    private long totalCount;
    private long doneCount;
    private CircleProgressView progressView;
    private LinearLayout collectLayout;
    private LinearLayout errorListLayout;
    private LinearLayout highCollectLayout;
    private LinearLayout highErrorLayout;
    private ScrollView scrollView;
    private ImageView decorImage;

    private int columnWidth;
    private int pageSize;
    private DirectoryDbHelper firstDao;
    private DirectoryDbHelper statsDao;
    private DirectoryDbHelper recentDao;
    private DirectoryDbHelper collectDao;
    private PrefsHelper prefs;
    private String loginId;

    private BitmapLoader bitmapLoader;
    /**
     * Only the first sync thread is kept here so onStop can interrupt it. The progress threads and
     * syncs started by refresh are not tracked.
     */
    private Thread loadThread;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    doneCountText.setText(String.valueOf(doneCount));
                    totalCountText.setText(String.valueOf(totalCount));
                    DecimalFormat df = new DecimalFormat("######0.00");
                    // The percentage keeps two decimals and at least one integer digit. For
                    // example, 45 done of 120 gives 4500/120 = 37.5, shown as "37.50".
                    progressView.setProgress(df.format(doneCount * 100.0 / totalCount));
                    break;
                case 3:
                    swipeRefresh.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.fragment_xi_ti, parent, false);
        TikuUtil.setToolbarTitle(view, getString(R.string.tiku));
        prefs = PrefsHelper.getInstance();
        bitmapLoader = BitmapLoader.getInstance();
        loginId = prefs.getString("login_id");

        bindViews(view);
        setClickListeners();
        //加载记录
        if (loginId.equals("1")) {
            firstDao = new DirectoryDbHelper(getActivity(), "firstdao");
            directories = firstDao.listAll();
            // With an empty cache no adapter is set here and directoryAdapter stays null.
            // loadDirectories then creates it on a successful sync.
            if (directories.size() > 0) {
                directoryAdapter = new DirectoryAdapter(getActivity(), directories);
                listView.setAdapter(directoryAdapter);
            }
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadDirectories();
                }
            });
            loadThread.start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The counts are passed to the handler as message 2 so the text and progress
                    // views are updated from the handler's thread, not from this worker.
                    DirectoryDbHelper dao = new DirectoryDbHelper(getActivity(),"fourthdao");
                    dao.sumProgress(new ProgressCallback() {
                        @Override
                        public void onProgress(long finished, long total) {
                            doneCount = finished;
                            totalCount = total;
                            handler.sendEmptyMessage(2);
                        }
                    });
                }
            }).start();
        } else {
            // The code after this branch still runs, so the refresh view is set up even when the
            // host activity is finishing.
            Intent intent = new Intent(getActivity(),LoginActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }

        swipeRefresh = (VerticalSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDirectories();
                // Message 3 is sent as soon as loadDirectories returns, not from the sync's
                // success or failure callback.
                handler.sendEmptyMessage(3);
            }
        });
        return view;
    }

    /**
     * On success, progress is recomputed in the background and the list is reloaded from
     * "firstdao". firstDao is set only in the logged-in branch, so this assumes that branch
     * ran.
     */
    private void loadDirectories() {
        TikuUtil.syncDirectories(getActivity(),new OperationCallback() {
            @Override
            public void onSuccess() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DirectoryDbHelper dao = new DirectoryDbHelper(getActivity(),"fourthdao");
                        dao.sumProgress(new ProgressCallback() {
                            @Override
                            public void onProgress(long finished, long total) {
                                doneCount = finished;
                                totalCount = total;
                                handler.sendEmptyMessage(2);
                            }
                        });
                    }
                }).start();
                // Progress is summed on its own thread while this list reload continues here.
                directories = firstDao.listAll();
                // The adapter is null when the cache was empty at creation. It is created the
                // first time, and later reloads only pass it the new list.
                if(directoryAdapter == null) {
                    directoryAdapter = new DirectoryAdapter(getActivity(),directories);
                    listView.setAdapter(directoryAdapter);
                } else {
                    directoryAdapter.setDirectories(directories);
                }
            }

            @Override
            public void onFailure(String message) {
                // On failure the message is shown as a toast, and the list and counts are left as
                // they were.
                ToastUtil.showToast(getActivity(),message);
                Log.e("----error--","error1233333");
            }
        });
    }

    private void setClickListeners() {
        // One listener class serves all four tiles and tells them apart by view id.
        collectLayout.setOnClickListener(new CollectClickListener());
        errorListLayout.setOnClickListener(new CollectClickListener());
        highCollectLayout.setOnClickListener(new CollectClickListener());
        highErrorLayout.setOnClickListener(new CollectClickListener());
    }

    private void bindViews(View view) {
        backgroundLayout = (RelativeLayout)view.findViewById(R.id.backgroud);
        textLayout = (RelativeLayout)view.findViewById(R.id.rl_text);
        decorImage = (ImageView)view.findViewById(R.id.iv1);
        listView = (ListviewForScrollview)view.findViewById(R.id.list);
        scrollView = (ScrollView)view.findViewById(R.id.scroll);
        doneCountText = (FontTextView)view.findViewById(R.id.ised);
        totalCountText = (FontTextView)view.findViewById(R.id.num);
        collectLayout = (LinearLayout)view.findViewById(R.id.collect);
        errorListLayout = (LinearLayout)view.findViewById(R.id.error_list);
        highCollectLayout = (LinearLayout)view.findViewById(R.id.high_collect);
        highErrorLayout = (LinearLayout)view.findViewById(R.id.high_error);
        // Each tile gets a quarter of the screen width, for example 270 px on a 1080 px screen.
        setColumnWidth(collectLayout);
        setColumnWidth(errorListLayout);
        setColumnWidth(highCollectLayout);
        setColumnWidth(highErrorLayout);
        progressView = (CircleProgressView)view.findViewById(R.id.progress1);
        TikuUtil.adjustProgressLayout(getActivity(),backgroundLayout,progressView,textLayout);
        backgroundLayout.setBackgroundResource(R.drawable.subback);
        // The list is made non-focusable so it does not take focus inside the ScrollView.
        listView.setFocusable(false);
        scrollView.scrollTo(0, 20);
        scrollView.smoothScrollTo(0, 20);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 0:
                if (resultCode == 1) {
                    Constant.indexs--;
                    // A result of 1 for request 0 reloads the list from "firstdao" and recomputes
                    // progress on a new thread, the same way a successful sync does.
                    directories = firstDao.listAll();
                    directoryAdapter.setDirectories(directories);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DirectoryDbHelper dao = new DirectoryDbHelper(getActivity(),"fourthdao");
                            dao.sumProgress(new ProgressCallback() {
                                @Override
                                public void onProgress(long finished, long total) {
                                    doneCount = finished;
                                    totalCount = total;
                                    handler.sendEmptyMessage(2);
                                }
                            });
                        }
                    }).start();
                }
                break;
            default:
                break;
        }
    }

    private void setColumnWidth(View view) {
        // Integer division truncates, so four columns can total a few pixels less than the screen
        // width.
        columnWidth = TikuUtil.getScreenWidth(getActivity())/4;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = columnWidth;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a thread that is still running is interrupted.
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }
    }

    private class CollectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(),CuoTiActivity.class);
            // Each tile sends its own "select_fragment" value from "1" to "4". Any other id leaves
            // the extra unset.
            switch(v.getId()) {
                case R.id.collect:
                    intent.putExtra("select_fragment","1");
                    break;
                case R.id.error_list:
                    intent.putExtra("select_fragment","2");
                    break;
                case R.id.high_collect:
                    intent.putExtra("select_fragment","3");
                    break;
                case R.id.high_error:
                    intent.putExtra("select_fragment","4");
                    break;
            }
            getActivity().startActivity(intent);
        }
    }
}
