package com.evvizo.tiku.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.adapter.CommentAdapter;
import com.evvizo.tiku.activity.EditWeiBoActivity;
import com.evvizo.tiku.activity.ImagePagerActivity;
import com.evvizo.tiku.activity.MyDataActivity;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.model.WeiBoComment;
import com.evvizo.tiku.model.WeiBoPic;
import com.evvizo.tiku.model.WeiBoStatus;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.VolleyUility;
import com.evvizo.tiku.until.DateUtil;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.CircleImageView;
import com.evvizo.tiku.widget.FontHTTextView;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.ListviewForScrollview;
import com.evvizo.tiku.widget.VerticalSwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for one status: author, text, up to nine pictures and the comment list, plus a
 * button that opens the editor to add a comment.
 */
public class WeiBoDetailFragment extends BaseFragment {

    public static final String DETAIL_KEY = "detail";
    /**
     * Result code the editor activity returns when a comment was posted; checked in
     * onActivityResult for request code 0.
     */
    public static final int RESULT_COMMENT_ADDED = 6;

    private ScrollView scrollView;
    private ImageView singlePicImage;
    private ImageView fourGridImage1;
    private ImageView fourGridImage2;
    private ImageView fourGridImage3;
    private ImageView fourGridImage4;
    private ImageView nineGridImage1;
    private ImageView nineGridImage2;
    private ImageView nineGridImage3;
    private ImageView nineGridImage4;
    private ImageView nineGridImage5;
    private ImageView nineGridImage6;
    private ImageView nineGridImage7;
    private ImageView nineGridImage8;
    private ImageView nineGridImage9;
    private FontHTTextView commentCountText;
    private FontHTTextView likeCountText;
    private ListviewForScrollview commentList;
    private CircleImageView avatarView;
    private FontHTTextView userNameText;
    private FontTextView dateText;
    private FontTextView contentText;
    private LinearLayout picRowOne;
    private LinearLayout picRowFour;
    private LinearLayout picRowNine;

    private View rootView;
    private ImageLoader imageLoader;
    private PrefsHelper prefs;
    private UserInfo userInfo;
    private WeiBoStatus status;
    private VerticalSwipeRefreshLayout swipeRefresh;
    private CommentAdapter commentAdapter;
    private List<LinearLayout> picRows = new ArrayList<>();
    private List<ImageView> fourGridImages = new ArrayList<>();
    private List<ImageView> nineGridImages = new ArrayList<>();
    private List<WeiBoComment> comments = new ArrayList<>();
    /**
     * Bound to the main thread's looper at construction, so posting to it is how refresh state is
     * reset on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent at the end of loadData; the spinner is stopped only after the views and
                // adapter are filled.
                case 1: // 列表项目加载完毕
                    swipeRefresh.setRefreshing(false);
                    break;
            }
        }

    };

    /**
     * The status travels as a Serializable argument, so WeiBoStatus and everything it holds must
     * be serializable or the bundle write fails.
     */
    public static WeiBoDetailFragment newInstance(WeiBoStatus status) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(DETAIL_KEY, status);
        WeiBoDetailFragment fragment = new WeiBoDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wei_bo_detail, container, false);
        setupToolbar(rootView, getString(R.string.detail), R.id.toolbar);
        bindViews(rootView);
        prefs = PrefsHelper.getInstance();
        userInfo = (UserInfo) prefs.readObject(getActivity(), "userinfos");
        swipeRefresh = (VerticalSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        //手动刷新界面
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        //加载数据
        loadData();
        setupFab();
        return rootView;
    }

    @Override
    public void setupToolbar(View rootView, String title, int toolbarId) {
        super.setupToolbar(rootView, title, toolbarId);
    }

    private void bindViews(View view) {
        scrollView = (ScrollView)view.findViewById(R.id.scroll);
        // Both calls run before layout, so the scroll offset of 20 may not apply until the view is
        // measured.
        scrollView.scrollTo(0, 20);
        scrollView.smoothScrollTo(0, 20);
        commentCountText = (FontHTTextView)view.findViewById(R.id.comment);
        likeCountText = (FontHTTextView)view.findViewById(R.id.zan);
        commentList = (ListviewForScrollview)view.findViewById(R.id.listView);
        avatarView = (CircleImageView)view.findViewById(R.id.header);
        userNameText = (FontHTTextView)view.findViewById(R.id.name);
        dateText = (FontTextView)view.findViewById(R.id.date);
        contentText = (FontTextView)view.findViewById(R.id.text);
        picRowOne = (LinearLayout)view.findViewById(R.id.ll_one);
        picRowFour = (LinearLayout)view.findViewById(R.id.ll_four);
        picRowNine = (LinearLayout)view.findViewById(R.id.ll_nine);
        picRows.add(picRowOne);
        picRows.add(picRowFour);
        picRows.add(picRowNine);
        singlePicImage = (ImageView)view.findViewById(R.id.one_one);
        // Side length is screen width / 7 * 5. Integer division happens first: a 1080 px screen
        // gives 1080 / 7 = 154, times 5 = 770 px.
        setImageSize(singlePicImage,7,5);
        fourGridImage1 = (ImageView)view.findViewById(R.id.four_one);
        // Four-grid cells are width / 7 * 3, so two cells per row fill about 6/7 of the screen
        // (1080 px gives 462 px each).
        setImageSize(fourGridImage1,7,3);
        fourGridImage2 = (ImageView)view.findViewById(R.id.four_two);
        setImageSize(fourGridImage2,7,3);
        fourGridImage3 = (ImageView)view.findViewById(R.id.four_three);
        setImageSize(fourGridImage3,7,3);
        fourGridImage4 = (ImageView)view.findViewById(R.id.four_four);
        setImageSize(fourGridImage4,7,3);
        nineGridImage1 = (ImageView)view.findViewById(R.id.nine_one);
        // Nine-grid cells are width / 7 * 2, so three per row fill about 6/7 of the screen (1080
        // px gives 308 px each).
        setImageSize(nineGridImage1,7,2);
        nineGridImage2 = (ImageView)view.findViewById(R.id.nine_two);
        setImageSize(nineGridImage2,7,2);
        nineGridImage3 = (ImageView)view.findViewById(R.id.nine_three);
        setImageSize(nineGridImage3,7,2);
        nineGridImage4 = (ImageView)view.findViewById(R.id.nine_four);
        setImageSize(nineGridImage4,7,2);
        nineGridImage5 = (ImageView)view.findViewById(R.id.nine_five);
        setImageSize(nineGridImage5,7,2);
        nineGridImage6 = (ImageView)view.findViewById(R.id.nine_six);
        setImageSize(nineGridImage6,7,2);
        nineGridImage7 = (ImageView)view.findViewById(R.id.nine_seven);
        setImageSize(nineGridImage7,7,2);
        nineGridImage8 = (ImageView)view.findViewById(R.id.nine_eight);
        setImageSize(nineGridImage8,7,2);
        nineGridImage9 = (ImageView)view.findViewById(R.id.nine_nine);
        setImageSize(nineGridImage9,7,2);
        // The list order must match the on-screen order, because loadData fills the cells by
        // picture index.
        fourGridImages.add(fourGridImage1);
        fourGridImages.add(fourGridImage2);
        fourGridImages.add(fourGridImage3);
        fourGridImages.add(fourGridImage4);
        // Index i in this list shows picture i, so the nine views must stay in reading order.
        nineGridImages.add(nineGridImage1);
        nineGridImages.add(nineGridImage2);
        nineGridImages.add(nineGridImage3);
        nineGridImages.add(nineGridImage4);
        nineGridImages.add(nineGridImage5);
        nineGridImages.add(nineGridImage6);
        nineGridImages.add(nineGridImage7);
        nineGridImages.add(nineGridImage8);
        nineGridImages.add(nineGridImage9);
    }

    private void setupFab() {
        FloatingActionButton fab1 = (FloatingActionButton)rootView.findViewById(R.id.fab_1);
        assert fab1 != null;
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any login_id other than "1" counts as logged out; the broadcast action is
                // handled elsewhere.
                if (!prefs.getString("login_id").equals("1")) {
                    ToastUtil.showToast(getActivity(), "请先登录");
                    Intent intent = new Intent();
                    intent.setAction("action_demo_delete2");
                    getActivity().sendBroadcast(intent);
                } else if (userInfo.getAge().equals("") || userInfo.getHeader_url().equals("")
                        || userInfo.getName().equals("") || userInfo.getSex().equals("")) {
                    ToastUtil.showToast(getActivity(), "请完善个人信息");
                    Intent intent = new Intent(getActivity(), MyDataActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), EditWeiBoActivity.class);
                    intent.putExtra("tag", "1");
                    intent.putExtra("id", status.getId());
                    // Started from the activity, so the activity must forward request code 0 to
                    // this fragment for onActivityResult below to run.
                    getActivity().startActivityForResult(intent,0);
                }
            }
        });
    }

    /**
     * Runs on first create and on every pull-to-refresh. It reads the same argument each time, so
     * a refresh redraws the cached status and fetches nothing new.
     */
    private void loadData() {
        imageLoader = TiKu.getInstance().getImageLoader();
        status = (WeiBoStatus) getArguments().getSerializable(DETAIL_KEY);
        userNameText.setText(status.getUser().getScreen_name());
        dateText.setText(DateUtil.formatDate(status.getCreated_at()));
        if (!status.getText().equals("")){
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(TikuUtil.decodeHexEscapes(status.getText()));
        } else {
            contentText.setVisibility(View.GONE);
        }
        if (!status.getUser().getAvatar_hd().equals("")) {
            imageLoader.get(status.getUser().getAvatar_hd(),
                    VolleyUility.getSimpleImageListener(avatarView));
        }
        commentCountText.setText(getString(R.string.comment) + "\t" + status.getComments_count());
        likeCountText.setText(getString(R.string.zan) + "\t" + status.getAttitudes_count());
        // Layout by count: 1 uses the single large view; 2 or 4 use the 2x2 grid; 3 or more than 4
        // use the 3x3 grid. With 0 pictures, or no picture list, no branch runs and all rows keep
        // their layout visibility.
        if (status.getPics() != null && status.getPics().size() == 1) {
            picRows.get(0).setVisibility(View.VISIBLE);
            picRows.get(1).setVisibility(View.GONE);
            picRows.get(2).setVisibility(View.GONE);
            Glide.with(getActivity())
                    .load(status.getPics().get(0).getBmiddle().getUrl())
                    .placeholder(R.mipmap.icon)
                    .error(R.mipmap.ic_launcher)
                    .into(singlePicImage);
            singlePicImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImagePager(0,status.getPics());
                }
            });
        }
        if (status.getPics() != null && (status.getPics().size()==2 || status.getPics().size()==4)) {
            picRows.get(1).setVisibility(View.VISIBLE);
            picRows.get(0).setVisibility(View.GONE);
            picRows.get(2).setVisibility(View.GONE);
            // i is declared outside the loop so the next loop can start hiding cells where this
            // one stopped. For example, 2 pictures hide cells 2 and 3.
            int i = 0;
            for (i=0;i<status.getPics().size();i++) {
                // The index is copied into a final local because the click listener captures it
                // and i keeps changing.
                final int position = i;
                fourGridImages.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImagePager(position,status.getPics());
                    }
                });
                fourGridImages.get(i).setVisibility(View.VISIBLE);
                Glide.with(getActivity())
                        .load(status.getPics().get(i).getBmiddle().getUrl())
                        .placeholder(R.mipmap.icon)
                        .error(R.mipmap.ic_launcher)
                        .into(fourGridImages.get(i));
            }

            for (int j=i;j<4;j++) {
                fourGridImages.get(j).setVisibility(View.GONE);
            }
        }
        if (status.getPics() != null && (status.getPics().size()==3 || status.getPics().size()>4)) {
            picRows.get(2).setVisibility(View.VISIBLE);
            picRows.get(1).setVisibility(View.GONE);
            picRows.get(0).setVisibility(View.GONE);
            int i = 0;
            // Pictures beyond nine are not shown in the grid, but the pager below still receives
            // the full list.
            for (i=0;i<(status.getPics().size()>9?9:status.getPics().size());i++) {
                final int position =i;
                nineGridImages.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImagePager(position,status.getPics());
                    }
                });
                nineGridImages.get(i).setVisibility(View.VISIBLE);
                Glide.with(getActivity())
                        .load(status.getPics().get(i).getBmiddle().getUrl())
                        .placeholder(R.mipmap.icon)
                        .error(R.mipmap.ic_launcher)
                        .into(nineGridImages.get(i));
            }
            // Cells left from a previous bind with more pictures are hidden here. Cells that stay
            // unused are otherwise left as the layout set them.
            for (int j=i;j<9;j++) {
                nineGridImages.get(j).setVisibility(View.GONE);
            }
        }
        // The adapter is rebuilt on every load, from the list built in onActivityResult once a
        // comment was added here, else from the status.
        commentAdapter = new CommentAdapter(getActivity(),comments.size() > 0 ? comments : status.getComments());
        commentList.setAdapter(commentAdapter);
        handler.sendEmptyMessage(1);
    }

    /**
     * The same computed value is used for width and height, so the images are always square. The
     * view's parent must be a LinearLayout or the cast throws.
     */
    private void setImageSize(ImageView imageView, int divisor, int multiplier){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.width = TikuUtil.getScreenWidth(getActivity())/divisor*multiplier;
        params.height = TikuUtil.getScreenWidth(getActivity())/divisor*multiplier;
        imageView.setLayoutParams(params);
    }

    private void openImagePager(int position,List<WeiBoPic> pics) {
        // Every picture URL is passed, not only the visible ones, so the position index lines up
        // with the full list.
        ArrayList<String> urls = new ArrayList<>();
        for(WeiBoPic pic:pics) {
            urls.add(pic.getBmiddle().getUrl());
        }
        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) urls);
        intent.putExtra("image_index", position);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            //编辑界面返回的结果
            case 0:
                if (resultCode == RESULT_COMMENT_ADDED) {
                    // The new comment goes first, so it appears at the top, ahead of the comments
                    // added before and the status's own, which are added once.
                    WeiBoComment newComment = (WeiBoComment) data.getSerializableExtra("weiBoComment");
                    comments.add(0, newComment);
                    if (status.getComments() != null && comments.size() == 1) {
                        for (int i = 0;i<status.getComments().size();i++) {
                            comments.add(status.getComments().get(i));
                        }
                    }
                    commentAdapter = new CommentAdapter(getActivity(),comments);
                    commentList.setAdapter(commentAdapter);
                }
                break;
            default:
                break;
        }
    }
}
