/*
 * Shows a feed of statuses that the server sends in pages of 7, each page asked for with the id of
 * the last status already shown ("0" for the first page). A full reload comes from a swipe, the
 * refresh button or two of the broadcasts. It resets that id and installs a fresh adapter before
 * calling loadWeiBoList, while load-more keeps both so the new page is appended. Server-level
 * errors travel loadCallback → handler message 1, network failures go through errorListener, and
 * every outcome ends by stopping the indicators. A receiver is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package com.evvizo.tiku.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.evvizo.tiku.R;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.activity.EditWeiBoActivity;
import com.evvizo.tiku.activity.MyDataActivity;
import com.evvizo.tiku.activity.PersonalWeiBoActivity;
import com.evvizo.tiku.adapter.WeiBoAdapter;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.model.WeiBoResult;
import com.evvizo.tiku.model.WeiBoStatus;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class CommunityFragment extends BaseFragment {

    /**
     * Broadcast action that only makes the receiver reread the stored user info, so later button
     * checks see an edited profile; actionUpdata and actionUpdataComment both trigger a full
     * reload of the feed.
     */
    public static final String actionImproveInfo = "action_improve_info";

    public static final String actionUpdata = "action_updata";

    public static final String actionUpdataComment = "action_updata_comment";

    private View rootView;

    private ImageView refreshButton;

    private ImageView personalButton;

    private ListView listView;

    private VerticalSwipeRefreshLayout refreshLayout;

    private WeiBoAdapter adapter;

    private int pageCount = 0;

    private UserInfo userInfo;

    private PrefsHelper dataStore;

    private TextView loadMoreText;

    private ProgressBar loadProgress;

    private ActionReceiver actionReceiver;

    /**
     * Cursor for getTweets: "0" requests the first page, otherwise it holds the id of the last
     * status in the previous page, so each load-more continues where the list ends.
     */
    private String lastStatusId = "0";

    private List<WeiBoStatus> statuses = new ArrayList<>();

    /**
     * Created with no Looper argument, so it posts to the thread that builds the fragment; the
     * network callbacks route UI work through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the fragment has left its activity.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            // Message 1 is a server error posted by loadCallback and shows its text; message 2
            // only stops the refresh and load-more indicators.
            switch (msg.what) {
                case 1:
                    ToastUtil.showToast(getActivity(), errorMessage);

                    if (loadMoreText != null) {
                        loadMoreText.setText("加载更多");
                    }

                    refreshLayout.setLoading(false);
                    refreshLayout.setRefreshing(false);

                    // For these two codes the stored token is emptied and action_demo_delete2 is
                    // broadcast, the same broadcast the buttons send when the user is not logged
                    // in.
                    if (errorCode.equals("900011") || errorCode.equals("900017"))
                    {
                        Constant.TOKENS ="";

                        Intent deleteIntent = new Intent();
                        deleteIntent.setAction("action_demo_delete2");

                        getActivity().sendBroadcast(deleteIntent);
                    }
                    break;
                case 2:
                    refreshLayout.setLoading(false);
                    refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Set by loadCallback before message 1 is sent, and cleared by errorListener once the failure
     * that comes with that server error has reached it.
     */
    private String errorMessage = "";

    /**
     * Result code of the last server error, read by handler message 1 to decide whether to clear
     * the token.
     */
    private String errorCode = "";

    /**
     * 网络请求失败
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            if (errorMessage.equals("")) {
                Toast.makeText(getActivity(), getActivity()
                        .getString(R.string.http_error), Toast.LENGTH_LONG)
                        .show();

                Log.e("volley", error.toString());

                if (loadMoreText != null) {
                    loadMoreText.setText("加载更多");
                }
                // Message 2 stops both indicators on the handler, after the footer text has been
                // put back to its idle label.
                handler.sendEmptyMessage(2);
            }
            errorMessage = "";
        }
    };

    /**
     * Records the server's message and code before posting message 1, so the handler and the
     * following errorListener call both see them.
     */
    private CommonUtils.ErrorCallback loadCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            Log.e("pwderror", result.getResult());
            errorMessage = result.getResult();
            errorCode = result.getResultCode();
            handler.sendEmptyMessage(1);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shequ, container, false);

        initViews(rootView);

        dataStore = PrefsHelper.getInstance();
        // Profile checked by both buttons; it is read from preferences under "userinfos" here and
        // again whenever actionImproveInfo arrives.
        userInfo = (UserInfo) dataStore.readObject(getActivity(), "userinfos");

        //注册广播
        registerActionReceiver();

        initFloatingButton();

        // Must be assigned before the first loadWeiBoList call below, since that call starts the
        // refresh spinner on this layout.
        refreshLayout = (VerticalSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Full reload: the cursor goes back to the first page and a new empty adapter
                // replaces the old one, so the reply fills the list from the top instead of
                // appending.
                lastStatusId = "0";
                adapter = new WeiBoAdapter(getActivity());
                listView.setAdapter(adapter);

                loadWeiBoList();
            }
        });

        refreshLayout.setOnLoadListener(new VerticalSwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore(View view) {
                // Load-more keeps lastStatusId and the adapter, so the next page continues after
                // the last shown status and is added below it.
                refreshLayout.setLoading(true);
                // The footer views are captured only here, so loadMoreText and loadProgress stay
                // null until the first load-more; the other code checks loadMoreText before
                // touching them.
                loadMoreText = (TextView) view.findViewById(R.id.tv_load_more);

                loadProgress = (ProgressBar) view.findViewById(R.id.pb_load_progress);
                loadProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText("正在加载");

                loadWeiBoList();
            }
        });

        // First page on creation: lastStatusId is still "0" and the adapter is the one made in
        // initViews.
        loadWeiBoList();

        return rootView;
    }

    /**
     * Listens for the three actions declared at the top of the class; the receiver is registered
     * on the activity, so it outlives nothing past onDestroyView.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionImproveInfo);
        intentFilter.addAction(actionUpdata);
        intentFilter.addAction(actionUpdataComment);

        actionReceiver = new ActionReceiver();
        getActivity().registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Posting is allowed only when login_id is "1" and age, avatar URL, name and sex are all
     * non-empty; otherwise the user is sent to log in or to MyDataActivity.
     */
    private void initFloatingButton() {
        FloatingActionButton sendButton = (FloatingActionButton) rootView.findViewById(R.id.fab_1);
        assert sendButton != null;
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not logged in, the toast is followed by the same action_demo_delete2
                // broadcast that handler message 1 sends.
                if (!dataStore.getString("login_id").equals("1")) {
                    ToastUtil.showToast(getActivity(), "请先登录");
                    Intent deleteIntent = new Intent();
                    deleteIntent.setAction("action_demo_delete2");
                    getActivity().sendBroadcast(deleteIntent);
                } else {
                    // Any one empty field blocks posting, e.g. a profile with a name but an empty
                    // sex still opens MyDataActivity.
                    if (userInfo.getAge().equals("") || userInfo.getHeader_url().equals("") || userInfo.getName().equals("") || userInfo.getSex().equals("")) {
                        ToastUtil.showToast(getActivity(), "请完善个人信息");
                        Intent myDataIntent = new Intent(getActivity(), MyDataActivity.class);
                        getActivity().startActivity(myDataIntent);
                    } else {
                        Intent editWeiBoIntent = new Intent(getActivity(), EditWeiBoActivity.class);
                        // Tag "0" is passed to EditWeiBoActivity when it is opened from this
                        // button.
                        editWeiBoIntent.putExtra("tag", "0");
                        getActivity().startActivity(editWeiBoIntent);
                    }
                }
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initViews(View v) {
        refreshButton = (ImageView) v.findViewById(R.id.refresh);
        personalButton = (ImageView) v.findViewById(R.id.personal);
        listView = (ListView) v.findViewById(R.id.listview);

        // Initial adapter; every full reload swaps in a new one, while load-more adds to whichever
        // is current.
        adapter = new WeiBoAdapter(getActivity());
        listView.setAdapter(adapter);


        personalButton.setOnClickListener(new ButtonClickListener());
        refreshButton.setOnClickListener(new ButtonClickListener());
    }

    /**
     * Shared by the personal and refresh buttons and dispatches on the clicked view's id; the
     * personal branch applies the same login and profile checks as the floating button.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.personal:
                    if (!dataStore.getString("login_id").equals("1")) {
                        ToastUtil.showToast(getActivity(), "请先登录");
                        Intent deleteIntent = new Intent();
                        deleteIntent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(deleteIntent);
                    } else {
                        if (userInfo.getAge().equals("") || userInfo.getHeader_url().equals("")
                                || userInfo.getName().equals("") || userInfo.getSex().equals("")) {
                            ToastUtil.showToast(getActivity(), "请完善个人信息");
                            Intent myDataIntent = new Intent(getActivity(), MyDataActivity.class);
                            getActivity().startActivity(myDataIntent);
                        } else {
                            Intent personalIntent = new Intent(getActivity(), PersonalWeiBoActivity.class);
                            personalIntent.putExtra("userinfo", userInfo.getId());
                            personalIntent.putExtra("userinfo", userInfo.getPhone());
                            personalIntent.putExtra("personalinfo", "0");
                            getActivity().startActivity(personalIntent);
                        }
                    }
                    break;
                case R.id.refresh:
                    // Same full reload as a swipe: reset cursor, new adapter, then fetch the first
                    // page.
                    lastStatusId = "0";
                    adapter = new WeiBoAdapter(getActivity());
                    listView.setAdapter(adapter);

                    loadWeiBoList();

                    break;
            }
        }
    }

    /**
     * 加载全部微生活列表数据
     */
    private void loadWeiBoList() {
        // The spinner is turned off again by handler message 2 on success or message 1 on a server
        // error.
        refreshLayout.setRefreshing(true);

        Response.Listener<WeiBoResult> loadListener = new Response.Listener<WeiBoResult>() {
            @Override
            public void onResponse(WeiBoResult response) {
                handleResult(response);
            }

            // Only a result code of "200" adds statuses; any other code just toasts the result,
            // and in both cases message 2 stops the indicators afterwards.
            public void handleResult(WeiBoResult result) {
                if (!result.getResultcode().equals("200")) {
                    ToastUtil.showToast(getActivity(), String.valueOf(result.getResult()));
                } else {
                    Log.e("---1111----", "" + result.getResult().getStatuses().size());
                    pageCount++;

                    if (loadMoreText != null)
                        loadMoreText.setText("加载更多");

                    // An empty page sets the footer to "暂无数据" and leaves lastStatusId unchanged,
                    // so another load-more asks for the same position again.
                    if (result.getResult().getStatuses().size() > 0) {
                        lastStatusId = result.getResult().getStatuses().get(result.getResult().getStatuses().size() - 1).getId();

                        // A full page of 7, the size requested in getTweets, means more may
                        // follow, so the footer keeps "加载更多"; a short page such as 3 statuses
                        // marks the end with "暂无数据".
                        if (result.getResult().getStatuses().size() == 7) {
                            if (loadMoreText != null) {

                                loadMoreText.setText("加载更多");
                                loadProgress.setVisibility(View.GONE);
                            }
                        } else {
                            if (loadMoreText != null) {
                                loadMoreText.setText("暂无数据");
                                loadProgress.setVisibility(View.GONE);
                            }
                        }

                        // Appends to the current adapter, which after a full reload is the new
                        // empty one, and advances the cursor to the last status, e.g. ids [...,
                        // "51"] make the next request start after "51".
                        adapter.addStatuses(result.getResult().getStatuses());
                        lastStatusId = result.getResult().getStatuses().get(result.getResult().getStatuses().size() - 1).getId();
                    } else {
                        if (loadMoreText != null) {
                            loadMoreText.setText("暂无数据");
                            loadProgress.setVisibility(View.GONE);
                        }
                    }
                }

                handler.sendEmptyMessage(2);
            }
        };

        // Passes the cursor and page size "7"; errorListener handles network failures and
        // loadCallback handles server-level errors.
        ApiManager.getInstance().getConfigStore().getTweets(lastStatusId, "7", loadListener, errorListener, loadCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerActionReceiver in onCreateView, so a view made again registers the
        // receiver again without leaking the earlier one.
        getActivity().unregisterReceiver(actionReceiver);
    }

    /**
     * Each action is tested separately, so one broadcast triggers only its own branch; both update
     * actions rerun the same full reload as the refresh button.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(actionImproveInfo)) {
                userInfo = (UserInfo) dataStore.readObject(getActivity(), "userinfos");
            }
            if (action.equals(actionUpdata)) {
                lastStatusId = "0";
                adapter = new WeiBoAdapter(getActivity());
                listView.setAdapter(adapter);

                loadWeiBoList();
            }

            if (action.equals(actionUpdataComment)) {
                lastStatusId = "0";
                adapter = new WeiBoAdapter(getActivity());
                listView.setAdapter(adapter);

                loadWeiBoList();
            }
        }
    }
}
