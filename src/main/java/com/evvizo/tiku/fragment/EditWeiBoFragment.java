/*
 * Editor with two modes chosen by the tag argument: "0" writes a new status with up to nine
 * pictures kept in the shared Constant.newUrls, any other tag writes a comment on the status whose
 * id was given. Pictures come from an ACTION_GET_CONTENT pick; onActivityResult resolves a file
 * path or copies the content to the cache, appends it to newUrls and refreshes the grid and add
 * button. send checks for content, shows a LoadingView and calls the status or comment request. On
 * success a broadcast is sent and the screen closes, a comment also returning a locally built
 * comment as the activity result. Server errors reach the handler through errorCallback; the
 * Volley error listener reports only when no server error was recorded.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.PhotoAdapter;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.Result;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.model.WeiBoComment;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.widget.LoadingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor for a new status with pictures (tag "0") or for a comment on status id (tag "1").
 */
public class EditWeiBoFragment extends BaseFragment {

    /**
     * Handed to PhotoAdapter; the fragment itself also calls onPhotoCountChanged after each added
     * picture.
     */
    public interface PhotoListener {
        void onPhotoRemoved(String path);

        void onPhotoCountChanged(int count);
    }

    /**
     * Matched in onActivityResult to pick out the picture-pick result.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    /** The grid shows at most nine pictures. */
    private static final int MAX_PHOTOS = 9;

    /**
     * Read from the arguments; id is used only in comment mode.
     */
    private String tag;
    private String id;
    private EditText editText;
    private ImageView addPhotoButton;
    private PhotoAdapter photoAdapter;
    private RelativeLayout mainLayout;
    private LoadingView loadingView;
    /**
     * Read from preferences under "userinfos"; supplies the phone for a status and the name and
     * avatar for the locally built comment.
     */
    private UserInfo userInfo;
    /**
     * Reset by each send, then filled by errorCallback before errorListener checks it.
     */
    private String errorMessage = "";
    private String errorCode = "";

    /**
     * Handles only message 1: it dismisses the loading view, shows the server's message and, for
     * either code, clears the token and broadcasts action_demo_delete2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingView.dismiss();
                    ToastUtil.showToast(getActivity(), errorMessage);
                    if (errorCode.equals("900011") || errorCode.equals("900017")) {
                        Constant.TOKENS = "";
                        Intent intent = new Intent();
                        intent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(intent);
                    }
                    break;
            }
        }
    };

    /** Runs on the request thread, so the views are touched through the handler. */
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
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
                loadingView.dismiss();
                Toast.makeText(getActivity(), getString(R.string.http_error), Toast.LENGTH_LONG).show();
                Log.e("volley", error.toString());
            }
        }
    };

    private PhotoListener photoListener = new PhotoListener() {
        @Override
        public void onPhotoRemoved(String path) {
            // Nothing to do: the adapter has already dropped the path from Constant.newUrls, the
            // list that is sent.
        }

        @Override
        public void onPhotoCountChanged(int count) {
            // Eight pictures keep the add button visible; the ninth hides it.
            addPhotoButton.setVisibility(count < MAX_PHOTOS ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Tag "0" opens the status editor; any other tag opens a comment editor for status id.
     */
    public static EditWeiBoFragment newInstance(String tag, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        bundle.putString("id", id);
        EditWeiBoFragment fragment = new EditWeiBoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_wei_bo, container, false);
        tag = getArguments().getString("tag");
        id = getArguments().getString("id");
        userInfo = (UserInfo) PrefsHelper.getInstance().readObject(getActivity(), "userinfos");
        // send() is bound to the toolbar's menu text, so there is no separate send button.
        setupToolbar(view, getString(tag.equals("0") ? R.string.send_weibo : R.string.comment), R.id.toolbar);
        getMenuText().setText(R.string.send);
        menuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        mainLayout = (RelativeLayout) view.findViewById(R.id.rr_main);
        editText = (EditText) view.findViewById(R.id.edit);
        addPhotoButton = (ImageView) view.findViewById(R.id.add_photo);
        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        if (tag.equals("0")) {
            // newUrls is static and outlives this fragment, so it is emptied for each new status
            // editor; otherwise an unsent draft's pictures would carry over.
            Constant.newUrls.clear();
            photoAdapter = new PhotoAdapter(getActivity(), photoListener);
            gridView.setAdapter(photoAdapter);
            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // The activity forwards every result to this fragment unchanged.
                    getActivity().startActivityForResult(intent, REQUEST_PICK_PHOTO);
                }
            });
        } else {
            editText.setHint(R.string.comment_hint);
            gridView.setVisibility(View.GONE);
            addPhotoButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored; nothing is added.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK) {
            return;
        }
        // The first row's DATA column gives the file path when the provider has one.
        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(data.getData(), columns, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        cursor.close();
        if (path == null) {
            // A document provider gives no file path; the picture is sent from a copy.
            File copy = new File(getActivity().getCacheDir(), "pick" + System.currentTimeMillis());
            try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read stops returning bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Log.e("EditWeiBoFragment", e.toString());
                // On a failed copy nothing is added and the grid stays unchanged.
                return;
            }
            path = copy.getPath();
        }
        // Appended to the shared list, then the grid is refreshed from it and the add button
        // updated from its size.
        Constant.newUrls.add(path);
        photoAdapter.setPhotos(Constant.newUrls);
        photoListener.onPhotoCountChanged(Constant.newUrls.size());
    }

    private void send() {
        String text = editText.getText().toString();
        // Rejects only when there is neither text nor a picture; either alone is enough.
        if (text.equals("") && Constant.newUrls.size() == 0) {
            ToastUtil.showToast(getActivity(), "请输入内容");
            return;
        }
        errorMessage = "";
        // Shown over mainLayout and dismissed by the response listener, errorListener or handler
        // message 1.
        loadingView = new LoadingView(mainLayout, getActivity(), "正在发送", false);
        if (tag.equals("0")) {
            sendTweet(text);
        } else {
            sendComment(text);
        }
    }

    /**
     * The text goes out hex-encoded with the user's phone, the joined picture names and the
     * picture paths themselves.
     */
    private void sendTweet(String text) {
        Response.Listener<Result> listener = new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                loadingView.dismiss();
                if (result.getResultcode().equals("200")) {
                    // Cleared on success so the sent pictures are not reused by a later editor.
                    Constant.newUrls.clear();
                    getActivity().sendBroadcast(new Intent(CommunityFragment.actionUpdata));
                    getActivity().finish();
                } else {
                    ToastUtil.showToast(getActivity(), String.valueOf(result.getResult()));
                }
            }
        };
        // The pictures are sent as parts named by their file names; pic_ids gives their order.
        List<String> picIds = new ArrayList<>();
        for (String path : Constant.newUrls) {
            // Two pictures ending in a.jpg and b.png give a pic_ids of "a.jpg,b.png", in the order
            // they were added.
            picIds.add(TikuUtil.getLastPathSegment(path));
        }
        ApiManager.getInstance().getConfigStore().sendTweet(TikuUtil.toHexCodes(text), userInfo.getPhone(),
                TextUtils.join(",", picIds), Constant.newUrls, listener, errorListener, errorCallback);
    }

    private void sendComment(final String text) {
        Response.Listener<Result> listener = new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                loadingView.dismiss();
                if (result.getResultcode().equals("200")) {
                    // The reply carries no comment, so the detail screen gets one built here.
                    WeiBoComment comment = new WeiBoComment();
                    comment.setText(text);
                    // Stored as seconds, the milliseconds clock divided by 1000, turned into a
                    // string.
                    comment.setCreated_at(String.valueOf(System.currentTimeMillis() / 1000));
                    comment.setScreen_name(userInfo.getName());
                    comment.setAvatar_large(userInfo.getHeader_url());
                    getActivity().sendBroadcast(new Intent(CommunityFragment.actionUpdataComment));
                    Intent intent = new Intent();
                    intent.putExtra("weiBoComment", comment);
                    // Set before finish so the calling screen receives the comment together with
                    // RESULT_COMMENT_ADDED.
                    getActivity().setResult(WeiBoDetailFragment.RESULT_COMMENT_ADDED, intent);
                    getActivity().finish();
                } else {
                    ToastUtil.showToast(getActivity(), String.valueOf(result.getResult()));
                }
            }
        };
        // Unlike a status, the comment text is sent as typed, with the current token and the
        // status id.
        ApiManager.getInstance().getConfigStore().commentTweet(id, Constant.TOKENS, text, listener,
                errorListener, errorCallback);
    }
}
