/*
 * Shows one list of questions chosen by the selectType argument. "1" and "2" read local question
 * stores named "collect" and "errorsubj", while "3" and "4" fetch ranked lists from the server
 * with getTopCollect and getTopWrong. loadByType also sets the toolbar title, so it must run
 * before setupToolbar. Remote loads show a LoadingView until the reply arrives, and failures or
 * empty results hide the list and show noDataText. Server-level errors pass through
 * responseCallback to handler message 1, and network failures go through errorListener.
 */
package com.evvizo.tiku.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.WrongQuestionAdapter;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.database.QuestionDatabaseHelper;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.callback.QuestionListCallback;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.model.TopCollectResult;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

public class CuoTiFragment extends BaseFragment {

    private LoadingView loadingView;

    private ListView listView;

    private WrongQuestionAdapter adapter;

    private RelativeLayout emptyContainer;

    private FontTextView noDataText;

    public static final String selectFragmentKey = "select_fragment";

    /**
     * One of "1" to "4" as passed to newInstance; it picks both the data source and the title in
     * loadByType.
     */
    private String selectType;

    private List<Question> questions = new ArrayList<>();

    /**
     * Filled by responseCallback; errorListener shows its own HTTP error only while this is still
     * empty.
     */
    private String errorMessage = "";

    private String errorCode = "";

    private String title;

    private QuestionDatabaseHelper dataSource;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is handled: a server error posted by responseCallback.
            switch (msg.what) {
                case 1:
                    // Guards against a reply arriving after the fragment is detached, as
                    // errorListener does.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // loadingView is set only by the two remote loads, which are also the only
                    // callers passing responseCallback, so it exists whenever message 1 arrives.
                    loadingView.dismiss();
                    listView.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                    ToastUtil.showToast(getActivity(), errorMessage);

                    // For these two codes the stored token is emptied and action_demo_delete2 is
                    // broadcast.
                    if (errorCode.equals("900011") || errorCode.equals("900017"))
                    {
                        Constant.TOKENS ="";
                        Intent deleteIntent = new Intent();
                        deleteIntent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(deleteIntent);
                    }

                    break;
            }
        }
    };

    private PrefsHelper dataStore;

    /**
     * 网络请求失败
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            loadingView.dismiss();
            if (errorMessage.equals("")) {
                Toast.makeText(getActivity(), getActivity()
                        .getString(R.string.http_error), Toast.LENGTH_LONG)
                        .show();

                Log.e("volley", error.toString());

                listView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Stores the server's message and code, then moves the UI work to the handler through message
     * 1.
     */
    private CommonUtils.ErrorCallback responseCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            Log.e("pwderror", result.getResult());
            errorMessage = result.getResult();
            errorCode = result.getResultCode();
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * The type travels in the arguments under selectFragmentKey, so onCreateView can read it back.
     */
    public static CuoTiFragment newInstance(String selectType) {
        Bundle bundle = new Bundle();

        bundle.putString(selectFragmentKey, selectType);

        CuoTiFragment fragment = new CuoTiFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cuo_ti, container, false);

        dataStore = PrefsHelper.getInstance();

        // Requires creation through newInstance; without the argument selectType is null and the
        // switch in loadByType throws NullPointerException, and a value outside "1" to "4" loads
        // nothing and leaves title null.
        selectType = getArguments().getString(selectFragmentKey);

        emptyContainer = (RelativeLayout) rootView.findViewById(R.id.rr_main);
        listView = (ListView) rootView.findViewById(R.id.item);
        noDataText = (FontTextView) rootView.findViewById(R.id.tv_nodata);

        // Runs before setupToolbar because it is what sets title.
        loadByType();

        setupToolbar(rootView, title, R.id.toolbar);

        return rootView;
    }

    /**
     * Local sources answer through QuestionListCallback with either a list or onEmpty; remote
     * sources are left to loadTopCollects and loadTopErrors.
     */
    private void loadByType() {
        switch (selectType) {
            case "1":
                title = getString(R.string.collect);
                dataSource = new QuestionDatabaseHelper(getActivity(), "collect");
                dataSource.getAllQuestions(new QuestionListCallback() {
                    @Override
                    public void onLoaded(List<Question> list) {
                        // The adapter's last argument marks the source: 1 here, 2 for the
                        // "errorsubj" store, 3 for getTopWrong results and 4 for getTopCollect
                        // results.
                        adapter = new WrongQuestionAdapter(getActivity(), list, 1);
                        listView.setAdapter(adapter);
                    }

                    @Override
                    public void onEmpty() {
                        listView.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "2":
                title = getString(R.string.record);
                dataSource = new QuestionDatabaseHelper(getActivity(), "errorsubj");
                dataSource.getAllQuestions(new QuestionListCallback() {
                    @Override
                    public void onLoaded(List<Question> list) {
                        adapter = new WrongQuestionAdapter(getActivity(), list, 2);
                        listView.setAdapter(adapter);
                    }

                    @Override
                    public void onEmpty() {
                        listView.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "3":
                title = getString(R.string.high_shoucang);
                // Type "3" fetches the server's most-collected list, whose adapter uses mode 4.
                loadTopCollects();
                break;
            case "4":
                title = getString(R.string.high_error);
                loadTopErrors();
                break;
        }
    }

    /**
     * The loading view is attached to emptyContainer before the request, so both the listener and
     * errorListener can dismiss it.
     */
    private void loadTopErrors() {
        loadingView = new LoadingView(emptyContainer, getActivity(), getString(R.string.dialog_wait), false);

        Response.Listener<TopCollectResult> resultListener = new Response.Listener<TopCollectResult>() {
            @Override
            public void onResponse(TopCollectResult response) {
                handleResult(response);
            }

            public void handleResult(TopCollectResult result) {
                // On failure or a null list the loading view gives way to the empty text.
                if (!result.getResultcode().equals("200") || result.getResult() == null) {
                    loadingView.dismiss();
                    listView.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    loadingView.dismiss();
                    // The server list is kept in questions and shown with adapter mode 3.
                    questions = result.getResult();
                    adapter = new WrongQuestionAdapter(getActivity(), questions, 3);
                    listView.setAdapter(adapter);
                }
            }
        };

        // errorListener covers network failures and responseCallback covers server-level errors.
        ApiManager.getInstance().getConfigStore().getTopWrong(resultListener, errorListener, responseCallback);
    }

    private void loadTopCollects() {
        loadingView = new LoadingView(emptyContainer, getActivity(), getString(R.string.dialog_wait), false);

        Response.Listener<TopCollectResult> resultListener = new Response.Listener<TopCollectResult>() {
            @Override
            public void onResponse(TopCollectResult response) {
                handleResult(response);
            }

            public void handleResult(TopCollectResult result) {
                if (!result.getResultcode().equals("200") || result.getResult() == null) {
                    loadingView.dismiss();
                    listView.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    loadingView.dismiss();
                    questions = result.getResult();
                    // Most-collected results use adapter mode 4, the mode paired with selectType
                    // "3".
                    adapter = new WrongQuestionAdapter(getActivity(), questions, 4);
                    listView.setAdapter(adapter);
                }
            }
        };

        ApiManager.getInstance().getConfigStore().getTopCollect(resultListener, errorListener, responseCallback);
    }

    /**
     * Only passes the call to BaseFragment; onCreateView calls it once title is set.
     */
    @Override
    public void setupToolbar(View rootView, String title, int resId) {
        super.setupToolbar(rootView, title, resId);
    }
}
