/*
 * Collects name, age, sex and a picture, then sends them to the server as a profile update.
 * Tapping the image opens a content picker, and onActivityResult shows the picked bitmap and
 * resolves a file path, writing a JPEG copy into the cache when the provider gives no path. The
 * upload button sends selectedPath and the form values. A 200 reply writes the same values into
 * the cached "userinfos" profile and broadcasts CommunityFragment.actionImproveInfo. Server errors
 * are toasted through handler.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.Result;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.until.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestUpProFragment extends Fragment {
    private RadioButton maleButton, femaleButton;
    private RadioGroup radioGroup;
    private ImageView imageView;
    private final String mimeType = "image/*";
    /**
     * Request code matched in onActivityResult to tell the image pick apart from other results.
     */
    private final int imageRequestCode = 0;
    /**
     * Stays "" until a radio button is chosen, and is sent as is.
     */
    private String selectedSex = "";
    private EditText nameEdit, ageEdit;
    private Button uploadFileBtn;
    private String errorMessage = "";
    /**
     * Toasts through the global context, so it does not depend on this fragment still being
     * attached.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    Toast.makeText(Constant.Global_Context,errorMessage,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Network failures are only logged; the user gets no message.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("error", String.valueOf(error));
        }
    };
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            Log.e("pwderror", result.getResult());
            // Either of these two result codes also opens the login screen. The error toast is
            // shown in every case.
            if (result.getResultCode().equals("900011")||result.getResultCode().equals("900017")) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(intent);
            }
            errorMessage =result.getResult();
            handler.sendEmptyMessage(1);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.textlayout, container, false);

        nameEdit = (EditText) view.findViewById(R.id.text1);
        ageEdit = (EditText) view.findViewById(R.id.text2);
        maleButton = (RadioButton) view.findViewById(R.id.rb1);
        femaleButton = (RadioButton) view.findViewById(R.id.rb2);
        uploadFileBtn = (Button) view.findViewById(R.id.btn1);
        radioGroup = (RadioGroup) view.findViewById(R.id.rg_btn);
        imageView = (ImageView) view.findViewById(R.id.iv1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb1:
                        // Stores the button's visible label, not its id, so the label text is what
                        // gets sent and cached.
                        selectedSex = maleButton.getText().toString();
                        break;
                    case R.id.rb2:
                        selectedSex = femaleButton.getText().toString();
                        break;
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked image comes back to onActivityResult under imageRequestCode.
                Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                imageIntent.setType(mimeType);
                startActivityForResult(imageIntent,imageRequestCode);
            }
        });

        uploadFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadFile();
            }
        });

        return view;
    }

    private void uploadFile() {
        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResult((Result) response);
            }

            public void handleResult(Result result) {
                Log.e("results",result.getResultcode());
                // The cache is changed only on result code 200 and while the fragment is attached.
                if (result.getResultcode().equals("200") && getActivity() != null) {
                    // The screens that need a complete profile read the cached one; the reply
                    // gives the avatar's address.
                    UserInfo user = (UserInfo) PrefsHelper.getInstance().readObject(getActivity(), "userinfos");
                    user.setName(nameEdit.getText().toString());
                    user.setAge(ageEdit.getText().toString());
                    user.setSex(selectedSex);
                    user.setHeader_url(String.valueOf(result.getResult()));
                    PrefsHelper.getInstance().saveObject(getActivity(), "userinfos", user);
                    getActivity().sendBroadcast(new Intent(CommunityFragment.actionImproveInfo));
                }
            }
        };
        // Sends the path from the latest pick. Before any pick it is "", and getFileName("")
        // returns "".
        ApiManager.getInstance().getConfigStore().updateUserInfo(selectedPath,
                getFileName(selectedPath),
                nameEdit.getText().toString(),
                ageEdit.getText().toString(),
                selectedSex,
                responseListener, errorListener, errorCallback);
    }

    /**
     * Returns the text after the last "/": "/sdcard/DCIM/a.jpg" gives "a.jpg", and a path with no
     * slash is returned whole. Because split drops trailing empty strings, "a/b/" gives "b".
     */
    private String getFileName(String filePath){
        String[] strings = filePath.split("/");
        return strings[strings.length-1];
    }

    /**
     * Set by onActivityResult and read by uploadFile, so an upload sends whatever was picked last.
     */
    Bitmap selectedBitmap=null;
    String selectedPath = "";
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns here and keeps the earlier selection.
        if (resultCode != Activity.RESULT_OK) {
            Log.e("ShiPinFragment", "ActivityResult resultCode error");
            return;
        }

        ContentResolver resolver = getActivity().getContentResolver();

        if (requestCode == imageRequestCode) {
            try {
                Uri selectedUri = data.getData();
                selectedBitmap = MediaStore.Images.Media.getBitmap(resolver, selectedUri);
                imageView.setImageBitmap(selectedBitmap);

                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Asks the picked URI for its DATA column to get a file path the upload can read.
                Cursor cursor = getActivity().managedQuery(selectedUri, filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                selectedPath = cursor.getString(columnIndex);
                if (selectedPath == null) {
                    // A document provider gives no file path; the picture shown is sent from a copy.
                    File copy = new File(getActivity().getCacheDir(), "header.jpg");
                    FileOutputStream out = new FileOutputStream(copy);
                    // Written at JPEG quality 100, from the decoded bitmap rather than the source
                    // bytes.
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    selectedPath = copy.getPath();
                }
            } catch (IOException e) {
                Log.e("ShiPinFragment", e.toString());
            }
        }
    }
}
