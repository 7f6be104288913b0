package com.evvizo.tiku.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.EditWeiBoActivity;
import com.evvizo.tiku.activity.ImagePagerActivity;
import com.evvizo.tiku.activity.MyDataActivity;
import com.evvizo.tiku.activity.PersonalWeiBoActivity;
import com.evvizo.tiku.activity.WeiBoDetailActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.Result;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.model.WeiBoPic;
import com.evvizo.tiku.model.WeiBoStatus;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.DateUtil;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.VolleyUility;
import com.evvizo.tiku.widget.CircleImageView;
import com.evvizo.tiku.widget.FontHTTextView;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.LoadingView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeiBoAdapter extends BaseAdapter {
    private Context context;
    private List<WeiBoStatus> statuses = new ArrayList<>();
    private ImageLoader imageLoader;
    private List<LinearLayout> multiPicLayouts = new ArrayList<>();
    private List<ImageView> fourPicViews = new ArrayList<>();
    private List<ImageView> ninePicViews = new ArrayList<>();
    private PrefsHelper prefsCache;
    private int attitudesStatus;
    private LoadingView loadingView;
    private UserInfo userInfo;

    /**
     * Runs on the thread that created the adapter, so the toast and the dismiss can touch views
     * even when the error callback arrives elsewhere. Message 1 is the only one handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingView.dismiss();
                    ToastUtil.showToast(context, errorMessage);
                    // For these two result codes the saved token is cleared and the same broadcast
                    // as the not-logged-in path is sent, so the user has to sign in again.
                    if (errorCode.equals("900011")||errorCode.equals("900017")) {
                        Constant.TOKENS="";
                        Intent intent2 = new Intent();
                        intent2.setAction("action_demo_delete2");
                        context.sendBroadcast(intent2);
                    }
                    break;
            }
        }
    };
    /**
     * Holds the server error text until the failure that comes with it reaches errorListener.
     */
    private String errorMessage = "";
    private String errorCode = "";
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            Log.e("pwderror", result.getResult());
            errorMessage = result.getResult();
            errorCode = result.getResultCode();
            handler.sendEmptyMessage(1);
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shows the generic network error only while no server error text has been recorded,
            // so the user does not get two toasts for one failure.
            if (errorMessage.equals("")) {
                loadingView.dismiss();
                Toast.makeText(context, context.getString(R.string.http_error), Toast.LENGTH_LONG).show();
                Log.e("volley", error.toString());
            }
            errorMessage = "";
        }
    };

    /**
     * Loads the cached user profile that the click handlers check before liking, commenting,
     * opening a profile or deleting.
     */
    public WeiBoAdapter(Context context) {
        this.context = context;
        imageLoader = TiKu.getInstance().getImageLoader();
        prefsCache = PrefsHelper.getInstance();
        userInfo= (UserInfo) prefsCache.readObject(context,"userinfos");
    }

    public WeiBoAdapter(Context context, List<WeiBoStatus> statuses) {
        this.context = context;
        this.statuses = statuses;
        imageLoader = TiKu.getInstance().getImageLoader();
        prefsCache = PrefsHelper.getInstance();
        userInfo= (UserInfo) prefsCache.readObject(context,"userinfos");
    }

    public void addStatuses(List<WeiBoStatus> sts) {
        // Appends to the current list. The list must not be null, so this works with the default
        // list or with a list passed in.
        statuses.addAll(sts);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return statuses == null ? 0 : statuses.size();
    }

    @Override
    public Object getItem(int i) {
        return statuses == null ? null : statuses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return statuses == null ? 0 : i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Rows are recycled, so every view below that depends on the status is set again on each
        // bind, in both its shown and its hidden state.
        final WeiBoStatus status = statuses.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.shequ_item, viewGroup, false);
            holder = new ViewHolder();
            holder.mainLayout= (RelativeLayout) convertView.findViewById(R.id.rr_main);
            holder.headerImage = (CircleImageView) convertView.findViewById(R.id.header);
            holder.nameText = (FontHTTextView) convertView.findViewById(R.id.name);
            holder.dateText = (FontTextView) convertView.findViewById(R.id.date);
            holder.contentText = (FontTextView) convertView.findViewById(R.id.text);
            holder.attitudesCountText = (FontTextView) convertView.findViewById(R.id.attitutes_count);
            holder.commentCountText = (FontTextView) convertView.findViewById(R.id.comment_count);
            holder.commentIcon = (ImageView) convertView.findViewById(R.id.comment);
            holder.attitudesIcon = (ImageView) convertView.findViewById(R.id.attituts);
            holder.deleteIcon=(ImageView) convertView.findViewById(R.id.delete);
            holder.oneLayout = (LinearLayout) convertView.findViewById(R.id.ll_one);
            holder.fourLayout = (LinearLayout) convertView.findViewById(R.id.ll_four);
            holder.nineLayout = (LinearLayout) convertView.findViewById(R.id.ll_nine);

            // Image sizes are set once, when the row is inflated. Recycled rows keep them.
            holder.onePic = (ImageView) convertView.findViewById(R.id.one_one);
            setPicSize(holder.onePic, 7, 5);
            holder.fourPicOne = (ImageView) convertView.findViewById(R.id.four_one);
            setPicSize(holder.fourPicOne, 7, 3);
            holder.fourPicTwo = (ImageView) convertView.findViewById(R.id.four_two);
            setPicSize(holder.fourPicTwo, 7, 3);
            holder.fourPicThree = (ImageView) convertView.findViewById(R.id.four_three);
            setPicSize(holder.fourPicThree, 7, 3);
            holder.fourPicFour = (ImageView) convertView.findViewById(R.id.four_four);
            setPicSize(holder.fourPicFour, 7, 3);
            holder.ninePicOne = (ImageView) convertView.findViewById(R.id.nine_one);
            setPicSize(holder.ninePicOne, 7, 2);
            holder.ninePicTwo = (ImageView) convertView.findViewById(R.id.nine_two);
            setPicSize(holder.ninePicTwo, 7, 2);
            holder.ninePicThree = (ImageView) convertView.findViewById(R.id.nine_three);
            setPicSize(holder.ninePicThree, 7, 2);
            holder.ninePicFour = (ImageView) convertView.findViewById(R.id.nine_four);
            setPicSize(holder.ninePicFour, 7, 2);
            holder.ninePicFive = (ImageView) convertView.findViewById(R.id.nine_five);
            setPicSize(holder.ninePicFive, 7, 2);
            holder.ninePicSix = (ImageView) convertView.findViewById(R.id.nine_six);
            setPicSize(holder.ninePicSix, 7, 2);
            holder.ninePicSeven = (ImageView) convertView.findViewById(R.id.nine_seven);
            setPicSize(holder.ninePicSeven, 7, 2);
            holder.ninePicEight = (ImageView) convertView.findViewById(R.id.nine_eight);
            setPicSize(holder.ninePicEight, 7, 2);
            holder.ninePicNine = (ImageView) convertView.findViewById(R.id.nine_nine);
            setPicSize(holder.ninePicNine, 7, 2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // These shared lists are rebuilt for the holder being bound, so index 0, 1 and 2 always
        // refer to this row's single, four and nine layouts.
        multiPicLayouts.clear();
        fourPicViews.clear();
        ninePicViews.clear();
        multiPicLayouts.add(holder.oneLayout);
        multiPicLayouts.add(holder.fourLayout);
        multiPicLayouts.add(holder.nineLayout);
        fourPicViews.add(holder.fourPicOne);
        fourPicViews.add(holder.fourPicTwo);
        fourPicViews.add(holder.fourPicThree);
        fourPicViews.add(holder.fourPicFour);
        ninePicViews.add(holder.ninePicOne);
        ninePicViews.add(holder.ninePicTwo);
        ninePicViews.add(holder.ninePicThree);
        ninePicViews.add(holder.ninePicFour);
        ninePicViews.add(holder.ninePicFive);
        ninePicViews.add(holder.ninePicSix);
        ninePicViews.add(holder.ninePicSeven);
        ninePicViews.add(holder.ninePicEight);
        ninePicViews.add(holder.ninePicNine);

        holder.nameText.setText(statuses.get(position).getUser().getScreen_name());
        holder.dateText.setText(DateUtil.formatDate(statuses.get(position).getCreated_at()));
        // An empty text hides the text view instead of leaving a blank line. A null text is not
        // checked here.
        if (!statuses.get(position).getText().equals("")) {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(TikuUtil.decodeHexEscapes(statuses.get(position).getText()));
        } else {
            holder.contentText.setVisibility(View.GONE);
        }

        holder.attitudesCountText.setText(String.valueOf(statuses.get(position).getAttitudes_count()));
        holder.commentCountText.setText(String.valueOf(statuses.get(position).getComments_count()));
        if (statuses.get(position).getUser() != null) {
            if (statuses.get(position).getUser().getAvatar_large() != null) {
                if (!statuses.get(position).getUser().getAvatar_large().equals("")) {
                    // The URL is stored in the tag before loading, so the tag listener can tell
                    // whether the finished image still belongs to this recycled view.
                    holder.headerImage.setTag(statuses.get(position).getUser().getAvatar_large());
                    imageLoader.get(statuses.get(position).getUser().getAvatar_large(), VolleyUility.getTagImageListener(holder.headerImage));
                } else {
                    holder.headerImage.setImageResource(R.drawable.head);
                }
            } else {
                holder.headerImage.setImageResource(R.drawable.head);
            }
        } else {
            holder.headerImage.setImageResource(R.drawable.head);
        }

        attitudesStatus = statuses.get(position).getAttitudes_status();
        if (attitudesStatus == 0) {
            holder.attitudesIcon.setImageResource(R.drawable.timeline_icon_unlike);
        } else if (attitudesStatus == 1) {
            holder.attitudesIcon.setImageResource(R.drawable.timeline_icon_like);
        }

        // Shows no picture block when the status has no picture list or an empty one.
        if (status.getPics() == null || status.getPics().size() == 0) {
            multiPicLayouts.get(0).setVisibility(View.GONE);
            multiPicLayouts.get(1).setVisibility(View.GONE);
            multiPicLayouts.get(2).setVisibility(View.GONE);
        }

        if (status.getPics() != null && status.getPics().size() == 1) {
            multiPicLayouts.get(0).setVisibility(View.VISIBLE);
            multiPicLayouts.get(1).setVisibility(View.GONE);
            multiPicLayouts.get(2).setVisibility(View.GONE);
            holder.onePic.setTag(status.getPics().get(0).getBmiddle().getUrl());
            imageLoader.get(status.getPics().get(0).getBmiddle().getUrl(), VolleyUility.getTagImageListener(holder.onePic));
            holder.onePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImagePager(0, status.getPics());
                }
            });
        }

        // Two or four pictures use the 2x2 grid. With two pictures, the last two cells are hidden
        // by the loop after this one.
        if (status.getPics() != null && (status.getPics().size() == 2 || status.getPics().size() == 4)) {
            multiPicLayouts.get(1).setVisibility(View.VISIBLE);
            multiPicLayouts.get(0).setVisibility(View.GONE);
            multiPicLayouts.get(2).setVisibility(View.GONE);
            int i=0, picSize = 0;
            while (i < status.getPics().size()) {
                final int picIndex = i;
                fourPicViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openImagePager(picIndex, status.getPics());
                    }
                });
                fourPicViews.get(i).setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide.with(context).load(status.getPics().get(i).getBmiddle().getUrl()).placeholder(R.drawable.loading).error(R.drawable.error).into(fourPicViews.get(i));
                i++;
                picSize++;
            }
            // Hides the unused cells, which may still be visible from an earlier row.
            for (int j = picSize; j < 4; j++) {
                fourPicViews.get(j).setVisibility(View.GONE);
            }
        }

        // Three pictures, or five or more, use the 3x3 grid. Only the first nine are shown, but
        // the pager still gets the full list.
        if (status.getPics() != null && (status.getPics().size() == 3 || status.getPics().size() > 4)) {
            multiPicLayouts.get(2).setVisibility(View.VISIBLE);
            multiPicLayouts.get(1).setVisibility(View.GONE);
            multiPicLayouts.get(0).setVisibility(View.GONE);
            int i=0, picSize = 0;
            // Caps the loop at nine cells. For example, 12 pictures fill cells 0 to 8, and
            // clicking cell 8 opens the pager at index 8 of all 12.
            while (i < (status.getPics().size() > 9 ? 9 : status.getPics().size())) {
                final int picIndex = i;
                ninePicViews.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openImagePager(picIndex, status.getPics());
                    }
                });
                ninePicViews.get(i).setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide.with(context).load(status.getPics().get(i).getBmiddle().getUrl()).placeholder(R.drawable.loading).error(R.drawable.error).into(ninePicViews.get(i));
                i++;
                picSize++;
            }
            for (int j = picSize; j < 9; j++) {
                ninePicViews.get(j).setVisibility(View.GONE);
            }
        }

        final ViewHolder finalHolder = holder;
        holder.attitudesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actions other than opening the detail view need login_id equal to "1". Otherwise
                // the broadcast asks for sign-in.
                if(!prefsCache.getString("login_id").equals("1")){
                    ToastUtil.showToast(context,"请先登录");
                    Intent intent2 = new Intent();
                    intent2.setAction("action_demo_delete2");
                    context.sendBroadcast(intent2);
                }else {
                    // The profile must have age, avatar, name and sex filled in. Otherwise the
                    // user is sent to MyDataActivity instead of doing the action.
                    if(userInfo.getAge().equals("")||userInfo.getHeader_url().equals("")||userInfo.getName().equals("")||userInfo.getSex().equals("")){
                        ToastUtil.showToast(context,"请完善个人信息");
                        Intent intent=new Intent(context, MyDataActivity.class);
                        context.startActivity(intent);
                    }else {
                        loadingView=new LoadingView(finalHolder.mainLayout,context,"请稍等", Boolean.valueOf(false));
                        attitudesStatus = statuses.get(position).getAttitudes_status();
                        // The flag tells the server the current state. An empty string means not
                        // yet liked, and "1" means already liked.
                        if (attitudesStatus == 0) {
                            toggleLike(position, finalHolder.attitudesIcon, "", finalHolder.attitudesCountText);
                        } else if (attitudesStatus == 1) {
                            toggleLike(position, finalHolder.attitudesIcon, "1", finalHolder.attitudesCountText);
                        }
                    }
                }
            }
        });
        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!prefsCache.getString("login_id").equals("1")){
                    ToastUtil.showToast(context,"请先登录");
                    Intent intent2 = new Intent();
                    intent2.setAction("action_demo_delete2");
                    context.sendBroadcast(intent2);
                }else {
                    if(userInfo.getAge().equals("")||userInfo.getHeader_url().equals("")||userInfo.getName().equals("")||userInfo.getSex().equals("")){
                        ToastUtil.showToast(context,"请完善个人信息");
                        Intent intent=new Intent(context, MyDataActivity.class);
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, EditWeiBoActivity.class);
                        // Tag "1" together with the status id opens the editor for a comment on
                        // this status.
                        intent.putExtra("tag", "1");
                        intent.putExtra("id", statuses.get(position).getId());
                        context.startActivity(intent);
                    }

                }
            }
        });
        holder.headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!prefsCache.getString("login_id").equals("1")){
                    ToastUtil.showToast(context,"请先登录");
                    Intent intent2 = new Intent();
                    intent2.setAction("action_demo_delete2");
                    context.sendBroadcast(intent2);
                }else {
                    if(userInfo.getAge().equals("")||userInfo.getHeader_url().equals("")||userInfo.getName().equals("")||userInfo.getSex().equals("")){
                        ToastUtil.showToast(context,"请完善个人信息");
                        Intent intent=new Intent(context, MyDataActivity.class);
                        context.startActivity(intent);
                    }else {
                        Intent intent=new Intent(context, PersonalWeiBoActivity.class);
                        intent.putExtra("personalinfo","1");
                        intent.putExtra("username",statuses.get(position).getUser().getScreen_name());
                        intent.putExtra("userinfo",statuses.get(position).getAuthor());
                        context.startActivity(intent);
                    }
                }
            }
        });
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!prefsCache.getString("login_id").equals("1")){
                    ToastUtil.showToast(context,"请先登录");
                    Intent intent2 = new Intent();
                    intent2.setAction("action_demo_delete2");
                    context.sendBroadcast(intent2);
                }else {
                    if(userInfo.getAge().equals("")||userInfo.getHeader_url().equals("")||userInfo.getName().equals("")||userInfo.getSex().equals("")){
                        ToastUtil.showToast(context,"请完善个人信息");
                        Intent intent=new Intent(context, MyDataActivity.class);
                        context.startActivity(intent);
                    }else {
                        // only the author may delete a status
                        if(statuses.get(position).getUser().getId().equals(userInfo.getId())){
                            showDeleteDialog(position,finalHolder.mainLayout);
                        }
                    }

                }
            }
        });
        // Opening the detail view needs no login. The whole status object is passed, so
        // WeiBoStatus must be Serializable.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WeiBoDetailActivity.class);
                intent.putExtra("detail", (Serializable) statuses.get(position));
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    public final  class ViewHolder {
        private RelativeLayout mainLayout;
        public CircleImageView headerImage;
        public FontHTTextView nameText;
        public FontTextView dateText;
        public FontTextView contentText;
        public FontTextView attitudesCountText;
        public FontTextView commentCountText;
        public ImageView commentIcon;
        public ImageView attitudesIcon,deleteIcon;
        public LinearLayout oneLayout;
        public LinearLayout fourLayout;
        public LinearLayout nineLayout;
        public ImageView onePic;
        public ImageView fourPicOne, fourPicTwo, fourPicThree, fourPicFour;
        public ImageView ninePicOne, ninePicTwo, ninePicThree, ninePicFour, ninePicFive,
                ninePicSix, ninePicSeven, ninePicEight, ninePicNine;
    }


    /**
     * Sizes the view as a square of multip sevenths of the screen width. Division happens first,
     * so on a 1080 px screen 1080/7 = 154, and 154*3 = 462 px.
     */
    private void setPicSize(ImageView imageView, int divide, int multip) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.width = TikuUtil.getScreenWidth(context) / divide * multip;
        params.height = TikuUtil.getScreenWidth(context) / divide * multip;
        imageView.setLayoutParams(params);
    }
    private void showDeleteDialog(final int position,final RelativeLayout mainLayout){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("是否删除");
        // The positive button is labelled cancel and does nothing. The negative button is labelled
        // ok and deletes.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteStatus(position,mainLayout);
            }
        });
        builder.create().show();
    }
    private void deleteStatus(final int position,final RelativeLayout mainLayout){
        // Keeps the new loading view in the field, so the shared error paths dismiss this one.
        loadingView=new LoadingView(mainLayout,context,"正在删除", Boolean.valueOf(false));
        Response.Listener listener=new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleDeleteResult((Result)response);
            }

            public void handleDeleteResult(Result result){
                // Only code "200" removes the row; any other code shows the server's message. The
                // captured position must still match the list when the response arrives.
                if(result.getResultcode().equals("200")){
                    loadingView.dismiss();
                    ToastUtil.showToast(context,"删除成功");
                    statuses.remove(position);
                    notifyDataSetChanged();
                } else {
                    loadingView.dismiss();
                    ToastUtil.showToast(context, String.valueOf(result.getResult()));
                }
            }
        };

        ApiManager.getInstance().getConfigStore().removeTweet(statuses.get(position).getId(), Constant.TOKENS,
                listener, errorListener,errorCallback);
    }
    private void toggleLike(final int position, final ImageView attitudesIcon, String flag,
                            final FontTextView attitudesCountText) {
        // On success, flips the row's like state and changes the visible count by one. The
        // count is parsed from the text view, so that text must hold an integer.
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleLikeResult((Result) response);
            }

            public void handleLikeResult(Result result) {
                if (result.getResultcode().equals("200")) {
                    loadingView.dismiss();
                    attitudesStatus = statuses.get(position).getAttitudes_status();
                    int count = Integer.parseInt(attitudesCountText.getText().toString());
                    if (attitudesStatus == 0) {
                        attitudesStatus = 1;
                        count++;
                        attitudesIcon.setImageResource(R.drawable.timeline_icon_like);
                    } else if (attitudesStatus == 1) {
                        attitudesStatus = 0;
                        count--;
                        attitudesIcon.setImageResource(R.drawable.timeline_icon_unlike);
                    }
                    attitudesCountText.setText(String.valueOf(count));
                    statuses.get(position).setAttitudes_status(attitudesStatus);
                    statuses.get(position).setAttitudes_count(count);
                } else {
                    loadingView.dismiss();
                    ToastUtil.showToast(context, String.valueOf(result.getResult()));
                }
            }
        };
        ApiManager.getInstance().getConfigStore().attitudeTweet(statuses.get(position).getId(), Constant.TOKENS, flag,
                listener, errorListener, errorCallback);
    }

    /**
     * Thumbnails use the bmiddle URLs. The pager gets the original URLs, in the same order, so the
     * index lines up with the clicked cell.
     */
    private void openImagePager(final int position, List<WeiBoPic> pics) {
        List<String> picUrls = new ArrayList<>();
        for (WeiBoPic pic : pics) {
            picUrls.add(pic.getOriginal().getUrl());
        }
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) picUrls);
        intent.putExtra("image_index", position);
        context.startActivity(intent);
    }

}
