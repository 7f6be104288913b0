/*
 * Lists news under a banner header, fetched seven items per page through a swipe layout that
 * offers both pull-to-refresh and load-more. A request answers in one of three ways: the success
 * listener in loadNews, errorCallback for errors the server reports, or errorListener for failed
 * requests. messageHandler then stops the spinners and resets the footer. page counts the pages
 * loaded so far and is sent as the next page index, so a refresh zeroes it and swaps in an empty
 * adapter. When Constant.isFromHtml is set, a code dialog may appear, and its OK result starts an
 * activation request.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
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
import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.ZiXunInforActivity;
import com.evvizo.tiku.adapter.NewsAdapter;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.BannerModel;
import com.evvizo.tiku.model.CodeResult;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.NewsResult;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.VolleyUility;
import com.evvizo.tiku.widget.VerticalSwipeRefreshLayout;
import com.evvizo.tiku.widget.banners.Banner;
import com.evvizo.tiku.widget.banners.BannerAdapter;

import java.util.ArrayList;
import java.util.List;

public class InformationFragment extends BaseFragment {

    /**
     * Request code the code dialog reports back with through its target fragment; onActivityResult
     * acts only on this code.
     */
    private static final int REQUEST_CODE_LOGIN = 0x02;

    private PrefsHelper prefs;

    private ListView listView;
    private VerticalSwipeRefreshLayout swipeRefresh;

    private ImageLoader imageLoader;
    private List<BannerModel> banners = new ArrayList<>();
    private NewsAdapter newsAdapter;
    /**
     * Next page index to request. It advances only on a response with result code "200", so a page
     * that failed is requested again.
     */
    private int page = 0;
    private Banner banner;
    /**
     * Banner aspect ratio of 20:9, applied in initViews.
     */
    private int widthR = 20;
    private int heightR = 9;
    private TextView loadMoreText;
    private ProgressBar loadProgress;

    //banner 头布局
    private View headView;
    private View footerView;


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there. Message 1 follows a server-reported error and also shows it;
     * message 2 only ends the loading state.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the fragment has left its activity.
            if (getActivity() == null || !isAdded()){
                return;
            }
            switch (msg.what){
                case 1:
                    ToastUtil.showToast(getActivity(), errorMessage);
                    if(loadMoreText != null) {
                        loadMoreText.setText("加载更多");
                    }
                    if(loadProgress != null){
                        loadProgress.setVisibility(View.GONE);
                    }
                    swipeRefresh.setLoading(false);
                    swipeRefresh.setRefreshing(false);

                    // These two server codes also clear the stored token and send the same
                    // broadcast that onCreateView sends when login_id is not "1".
                    if(errorCode.equals("900011") || errorCode.equals("900017")){
                        Constant.TOKENS = "";
                        Intent inten = new Intent();
                        inten.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(inten);
                    }

                    break;
                case 2:
                    if(loadProgress != null){
                        loadProgress.setVisibility(View.GONE);
                    }
                    swipeRefresh.setLoading(false);
                    swipeRefresh.setRefreshing(false);

                    break;

            }

        }
    };

    //错误信息
    private String errorMessage="";
    /**
     * errorMessage stays non-empty from a server error until the failure that comes with it
     * reaches errorListener, which then shows no second toast.
     */
    private String errorCode = "";

    /**
     * Runs when the server returns an error result. It stores the message and code in fields
     * before posting message 1, because the handler reads these fields and not the message itself.
     */
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult errorResult) {
            Log.e("pwderror", errorResult.getResult());
            errorMessage=errorResult.getResult();
            errorCode = errorResult.getResultCode();
            messageHandler.sendEmptyMessage(1);
        }
    };
    //网络请求错误回调
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (getActivity() == null || !isAdded()){
                return;
            }
            // When errorCallback has already reported this failure, errorMessage is non-empty and
            // this branch is skipped. The field is then cleared so the next failure is reported
            // again. Only this generic branch posts message 2, since message 1 has already ended
            // loading.
            if(errorMessage.equals("")){
                Toast.makeText(getActivity(), getActivity().getString(R.string.http_error), Toast.LENGTH_LONG).show();
                Log.e("volley", error.toString());
                if(loadMoreText != null) {
                    loadMoreText.setText("加载更多");
                }

                messageHandler.sendEmptyMessage(2);
            }
            errorMessage = "";
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information,container,false);
        prefs = PrefsHelper.getInstance();
        initViews(inflater,view);
        // A banner tap passes the chosen item's content to ZiXunInforActivity through the static
        // Constant.contens field, not the intent. position indexes the same banners list the
        // adapter shows.
        banner.setOnBannerItemClickListener(new Banner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(),ZiXunInforActivity.class);
                Constant.contens = banners.get(position).getContent();
                startActivity(intent);
            }
        });

        swipeRefresh = (VerticalSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starting again from page 0 with a new, empty adapter makes the reload replace
                // the list instead of appending to the old items.
                page = 0;
                newsAdapter = new NewsAdapter(getActivity());
                listView.setAdapter(newsAdapter);
                loadNews();
            }
        });
        swipeRefresh.setOnLoadListener(new VerticalSwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore(View footView) {
                // loadMoreText and loadProgress are first set here from the footer view, so before
                // any load-more they are null and the null checks elsewhere skip them. They are
                // always set together, which is why code that checks only loadMoreText can then
                // use loadProgress.
                swipeRefresh.setLoading(true);
                loadMoreText = (TextView)footView.findViewById(R.id.tv_load_more);
                loadProgress = (ProgressBar)footView.findViewById(R.id.pb_load_progress);
                loadProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText("正在加载");
                loadNews();
            }
        });

        // A login_id of "1" shows the code dialog; any other value sends the same broadcast that
        // is used when the token is cleared.
        if(Constant.isFromHtml){

            if(prefs.getString("login_id").equals("1")){

                showCodeDialog();

            }else {
                Intent intentd = new Intent();
                intentd.setAction("action_demo_delete2");
                getActivity().sendBroadcast(intentd);
            }

        }
        // The first page loads as soon as the view is built; loadNews itself turns the refresh
        // spinner on.
        loadNews();

        return view;
    }

    private void initViews(LayoutInflater inflater,View view){
        listView = (ListView) view.findViewById(R.id.listview);
        headView = inflater.inflate(R.layout.headview,null,false);

        imageLoader = TiKu.getInstance().getImageLoader();
        banner = (Banner) headView.findViewById(R.id.id_banner);

        ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
        // Integer division happens before the multiply: a 1080-pixel-wide screen gives 1080/20*9 =
        // 54*9 = 486, while 1079 gives 53*9 = 477.
        layoutParams.height = TikuUtil.getScreenWidth(getActivity())/widthR*heightR;
        banner.setLayoutParams(layoutParams);
        listView.addHeaderView(headView);

        newsAdapter = new NewsAdapter(getActivity());
        listView.setAdapter(newsAdapter);

    }

    private void setupBanner(){

        // The adapter is built over the banners field itself, so later responses refill that same
        // list and call banner.refresh() instead of making a new adapter.
        BannerAdapter<BannerModel> bannerAdapter= new BannerAdapter<BannerModel>(banners){

            @Override
            protected void bindTitle(TextView textView, BannerModel model) {
                textView.setText(model.getTitle());
            }

            @Override
            public void bindImage(ImageView imageView, BannerModel model) {
                // Only the first picture is used; a banner without pictures shows none.
                if (model.getPic() != null && !model.getPic().isEmpty()){
                    imageLoader.get(model.getPic().get(0),VolleyUility.getSimpleImageListener(imageView));
                }
            }
        };
        banner.setBannerAdapter(bannerAdapter);
    }

    private void loadNews(){
        swipeRefresh.setRefreshing(true);
        Response.Listener<NewsResult> listener=new Response.Listener<NewsResult>() {
            @Override
            public void onResponse(NewsResult response) {
                handleNews(response);
            }
            public void handleNews(NewsResult newsResult) {
                // Any result code other than "200" leaves page and the list unchanged; only the
                // message 2 posted at the end runs, which ends the spinners.
                if(newsResult.getResultcode().equals("200")){
                    page++;
                    if(loadMoreText != null) {
                        loadMoreText.setText("加载更多");
                    }
                    if (newsResult.getResult().getBanners() != null){
                        // The adapter is attached only while the list is still empty. After that,
                        // clear and addAll refill the same list in place.
                        if (banners.size() == 0){
                            setupBanner();
                        }

                        banners.clear();
                        banners.addAll(newsResult.getResult().getBanners());
                        // 更新广告数据
                        banner.refresh();
                    }

                    if(newsResult.getResult().getNews().size()>0){
                        // A full page of 7, the page size requested below, means more may follow,
                        // so the footer offers to load more; a shorter page shows the no-data
                        // label instead. Example: 5 items are appended and the footer marks the
                        // end.
                        if(newsResult.getResult().getNews().size() == 7){

                            if(loadMoreText != null) {
                                loadMoreText.setText("加载更多");
                                loadProgress.setVisibility(View.GONE);
                            }

                        }else{
                            if(loadMoreText != null) {
                                loadMoreText.setText("暂无数据");
                                loadProgress.setVisibility(View.GONE);
                            }

                        }

                        newsAdapter.addNews(newsResult.getResult().getNews());
                    }else {
                        if(loadMoreText != null) {
                            loadMoreText.setText("暂无数据");
                            loadProgress.setVisibility(View.GONE);
                        }

                    }
                }
                // Posted after every parsed response, including non-200 ones, so that the refresh
                // and load-more spinners stop.
                messageHandler.sendEmptyMessage(2);
            }
        };
        ApiManager.getInstance().getConfigStore().getNews(String.valueOf(page)
                ,"7",listener, errorListener,errorCallback);

    }


    private void showCodeDialog() {

        CodeDialogFragment fragment = new CodeDialogFragment();
        // Setting this fragment as the target with REQUEST_CODE_LOGIN routes the dialog's result
        // to onActivityResult below. Making it non-cancelable keeps the back key and outside taps
        // from dismissing it.
        fragment.setTargetFragment(this, REQUEST_CODE_LOGIN);
        fragment.setCancelable(false);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, "CodeDialog.ALERTDIALOG");
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 对话框回调回来的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying REQUEST_CODE_LOGIN leads to the activation request.
        if (resultCode ==  Activity.RESULT_OK && requestCode == REQUEST_CODE_LOGIN)
        {
            // 请求激活

            if (resultCode == Activity.RESULT_OK){
                requestActivation();
            }

        }
    }

    private void requestActivation() {


        Response.Listener<CodeResult> listener=new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                handleActivation(response);
            }

            public void handleActivation(CodeResult codeResult) {
                // Here the result code is an int compared with 200, unlike the string "200" in
                // news responses. Only success is acknowledged here; failures reach the
                // errorCallback and errorListener that loadNews also uses.
                if (codeResult.getResultcode() == 200){

                    ToastUtil.showToast(getActivity(),"激活成功,请重新登录");
                }
            }
        };

        ApiManager.getInstance().getConfigStore().registerInviteCode(listener, errorListener,errorCallback);

    }




}
