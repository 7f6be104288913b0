/*
 * Shows one user's statuses in a list, seven per request, with pull-to-refresh and a load-more
 * footer. Paging is driven by lastStatusId, which each non-empty page advances to its last
 * status's id and a refresh resets. Each request clears errorMessage; a server error fills it
 * through errorCallback and sends message 1, while the Volley error listener acts only when it is
 * still empty and sends message 2. The handler does all view work for both messages on the main
 * thread, and message 1 falls through into 2 so every outcome stops the spinners.
 */
package com.evvizo.tiku.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.WeiBoAdapter;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.WeiBoResult;
import com.evvizo.tiku.model.WeiBoStatus;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The statuses of one user, seven at a time: one's own (extra personalinfo "0") or another
 * user's ("1", titled with extra username). Extra userinfo is the user's login name.
 */
public class PersonalWeiBoActivity extends BaseActivity {

    private VerticalSwipeRefreshLayout refreshLayout;
    private WeiBoAdapter adapter;
    private List<WeiBoStatus> statuses = new ArrayList<>();
    private String userName;
    /** "0" asks for the first page, then the id of the last status shown. */
    private String lastStatusId = "0";
    /**
     * Footer views, null until the first load-more, which is why every use checks for null.
     */
    private TextView loadMoreText;
    private ProgressBar loadProgress;
    /**
     * Filled by errorCallback and read by errorListener to tell a server error from a plain
     * network error.
     */
    private String errorMessage = "";
    private String errorCode = "";

    /**
     * Built on the main thread in a field initializer, so it runs messages on the main looper.
     * Message 1 is a server error, 2 ends a request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    ToastUtil.showToast(PersonalWeiBoActivity.this, errorMessage);
                    // Either code clears the stored token, so later requests here send an empty
                    // token, and sends the action_demo_delete2 broadcast.
                    if (errorCode.equals("900011") || errorCode.equals("900017")) {
                        Constant.TOKENS = "";
                        Intent intent = new Intent();
                        intent.setAction("action_demo_delete2");
                        sendBroadcast(intent);
                    }
                    if (loadMoreText != null) {
                        loadMoreText.setText("加载更多");
                    }
                    // falls through: a server error ends the spinners too
                case 2:
                    if (loadProgress != null) {
                        loadProgress.setVisibility(View.GONE);
                    }
                    refreshLayout.setLoading(false);
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            // Stored before the message is sent so the handler reads this error's text and code.
            errorMessage = result.getResult();
            errorCode = result.getResultCode();
            handler.sendEmptyMessage(1);
        }
    };

    /** A server error is followed by a parse error here; only a plain network error is shown. */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (errorMessage.equals("")) {
                Toast.makeText(PersonalWeiBoActivity.this, getString(R.string.http_error), Toast.LENGTH_LONG).show();
                Log.e("volley", error.toString());
                if (loadMoreText != null) {
                    loadMoreText.setText("加载更多");
                }
                handler.sendEmptyMessage(2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_wei_bo);
        userName = getIntent().getStringExtra("userinfo");
        // The personalinfo extra must be present, since equals is called on it directly.
        String title = getIntent().getStringExtra("personalinfo").equals("0")
                ? getString(R.string.my_weibo) : getIntent().getStringExtra("username");
        TikuUtil.setToolbarTitleWithBack(getWindow().getDecorView(), title, null);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new WeiBoAdapter(this, statuses);
        listView.setAdapter(adapter);
        refreshLayout = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Restarting from "0" with an emptied list makes the next response the first page again
        // instead of appending after the old last id.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastStatusId = "0";
                statuses.clear();
                adapter.notifyDataSetChanged();
                loadWeiBoList();
            }
        });
        refreshLayout.setOnLoadListener(new VerticalSwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore(View view) {
                refreshLayout.setLoading(true);
                // The footer's views are looked up each time and kept in fields so the response
                // and error paths can reset them.
                loadMoreText = (TextView) view.findViewById(R.id.tv_load_more);
                loadProgress = (ProgressBar) view.findViewById(R.id.pb_load_progress);
                loadProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText("正在加载");
                loadWeiBoList();
            }
        });
        loadWeiBoList();
    }

    /**
     * Asks for seven statuses after lastStatusId for userName, showing the refresh spinner until
     * message 2 arrives. errorMessage is cleared first so this request's network errors are not
     * taken for an earlier server error.
     */
    private void loadWeiBoList() {
        refreshLayout.setRefreshing(true);
        errorMessage = "";
        Response.Listener<WeiBoResult> listener = new Response.Listener<WeiBoResult>() {
            @Override
            public void onResponse(WeiBoResult result) {
                // A result code other than "200" only shows the result; lastStatusId is unchanged,
                // so the next load repeats the same request.
                if (!result.getResultcode().equals("200")) {
                    ToastUtil.showToast(PersonalWeiBoActivity.this, String.valueOf(result.getResult()));
                } else {
                    List<WeiBoStatus> page = result.getResult().getStatuses();
                    // A full page of 7 means more may follow.
                    if (loadMoreText != null) {
                        // A page of 7 keeps the footer on "加载更多"; a page of 3 sets "暂无数据".
                        loadMoreText.setText(page.size() == 7 ? "加载更多" : "暂无数据");
                    }
                    if (page.size() > 0) {
                        // An empty page leaves the cursor and list unchanged.
                        lastStatusId = page.get(page.size() - 1).getId();
                        adapter.addStatuses(page);
                    }
                }
                // Sent on every response, success or not, so the spinners always stop.
                handler.sendEmptyMessage(2);
            }
        };
        // Sent with the current token, a page size of "7" and the user from the userinfo extra.
        ApiManager.getInstance().getConfigStore().getUserTweets(lastStatusId, Constant.TOKENS, "7", userName,
                listener, errorListener, errorCallback);
    }
}
