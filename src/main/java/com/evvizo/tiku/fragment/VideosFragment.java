/*
 * Shows the video directories in Constant.videoDirecs: a drop-down lists the directory names, and
 * choosing one swaps the ViewPager to that directory's pages, each a VideoClassifyFragment. If the
 * stored login_id is not "1", the fragment starts LoginActivity and finishes the host instead. A
 * scan popup and QR result, or the code dialog, fill Constant.safe, date and code, and a confirmed
 * dialog calls registerInviteCode. Server errors reach errorCallback, which stores the message and
 * code and hands them to messageHandler for a toast; volleyErrorListener shows a generic toast
 * only when no message was stored.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.DropDownAdapter;
import com.evvizo.tiku.adapter.VideoPagerAdapter;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.CodeResult;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.VideoDirec;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.DropDownMenu;
import com.evvizo.tiku.widget.ScanPopupWindow;
import com.evvizo.tiku.widget.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VideosFragment extends Fragment {
    private ImageView moreButton;
    private ViewPager viewPager;
    private PrefsHelper prefs;
    private DropDownAdapter directoryAdapter, secondAdapter;
    private PagerTabStrip tabStrip;
    private DropDownMenu dropDownMenu;
    /**
     * Panels for the drop-down menu; only one list is ever added, so the menu has a single tab.
     */
    private List<View> dropViews = new ArrayList<>();
    private List<String> directoryNames;
    private VideoPagerAdapter pagerAdapter;
    /**
     * One fragment list per directory, in the same order as Constant.videoDirecs, so a drop-down
     * position selects its group directly.
     */
    private List<List<Fragment>> fragmentGroups = new ArrayList<>();
    /**
     * Shared by errorCallback, messageHandler and volleyErrorListener; the empty string means no
     * server error is pending.
     */
    private String errorMessage = "";
    private String errorCode = "";
    /**
     * The no-argument Handler runs messages on the looper of the thread that builds the fragment,
     * so the toast and broadcast queued by errorCallback happen there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the fragment is detached; then there is no activity.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    ToastUtil.showToast(getActivity(), errorMessage);
                    // Only these two codes also clear the global token and send the broadcast
                    // action; any other code just shows the message.
                    if (errorCode.equals("900011")  || errorCode.equals("900017")) {
                        Constant.TOKENS = "";
                        Intent intent = new Intent();
                        intent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(intent);
                    }
                    break;
            }
        }
    };
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult errorResult) {
            Log.e("pwderror", errorResult.getResult());
            errorMessage = errorResult.getResult();
            errorCode = errorResult.getResultCode();
            // What 1 is the only case the handler acts on.
            messageHandler.sendEmptyMessage(1);
        }
    };

    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The generic network toast is shown only while errorMessage is still empty, that is,
            // when errorCallback has not set it for this request; it is cleared here for the next.
            if (getActivity() != null && isAdded() && errorMessage.equals("")) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.http_error), Toast.LENGTH_LONG).show();
                Log.e("volley", volleyError.toString());
            }
            errorMessage = "";
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_videos, container, false);
        prefs = PrefsHelper.getInstance();
        // initViews must run before loadDirectories, which uses the dropDownMenu and viewPager
        // fields that initViews assigns; in the else branch neither runs and those fields stay
        // null.
        if (prefs.getString("login_id").equals("1")) {
            initViews(contentView);
            loadDirectories();
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
        return contentView;
    }

    private void loadDirectories() {
        directoryNames = new ArrayList<>();
        // Names are added in list order, so a drop-down position equals an index into
        // Constant.videoDirecs. With no directories nothing is built and the pager gets no
        // adapter.
        for (VideoDirec direc : Constant.videoDirecs) {
            directoryNames.add(direc.getName());
        }
        if (directoryNames.size() > 0) {
            final ListView directoryListView = new ListView(getActivity());
            directoryListView.setDividerHeight(0);
            directoryAdapter = new DropDownAdapter(getActivity(), directoryNames);
            directoryListView.setAdapter(directoryAdapter);
            dropViews.add(directoryListView);
            // The menu's single tab starts with the first directory's name; setTabText replaces it
            // on each selection.
            List<String> menuTitles = Arrays.asList(directoryNames.get(0));
            dropDownMenu.setDropDownMenu(menuTitles, dropViews);
            directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    directoryAdapter.setSelectedPosition(position);
                    // Both branches give directoryNames.get(position).
                    dropDownMenu.setTabText(position == 0 ? directoryNames.get(0) : directoryNames.get(position));
                    dropDownMenu.closeMenu();
                    Log.e("position", String.valueOf(position));
                    List<String> curDirectoryPages = new ArrayList<>();
                    for (int j = 0; j < Constant.videoDirecs.get(position).getItems().size(); j++) {
                        curDirectoryPages.add(Constant.videoDirecs.get(position).getItems().get(j).getName());
                    }
                    // Each selection makes a new adapter over the group built earlier for that
                    // position, using the activity's fragment manager rather than a child manager.
                    pagerAdapter = new VideoPagerAdapter(getActivity().getSupportFragmentManager(),
                            fragmentGroups.get(position), Constant.videoDirecs.get(position));
                    viewPager.setAdapter(pagerAdapter);
                }
            });
            // Runs synchronously here, so fragmentGroups is complete before any drop-down click
            // can index it.
            buildPages();
        }
    }

    private void buildPages() {
        // Example: two directories with 3 and 0 items give groups of size 3 and 0, and the pager
        // below shows directory 0's three pages. Each fragment gets its index j within its own
        // directory.
        for (int i = 0; i < Constant.videoDirecs.size(); i++) {
            List<Fragment> fragments = new ArrayList<>();
            for (int j = 0; j < Constant.videoDirecs.get(i).getItems().size(); j++) {
                fragments.add(VideoClassifyFragment.newInstance(j, Constant.videoDirecs.get(i).getItems().get(j)));
            }
            fragmentGroups.add(fragments);
        }
        // Together these checks give the pager an adapter only when directory 0 exists and has at
        // least one item.
        if (fragmentGroups.size() > 0) {
            if (Constant.videoDirecs.size() > 0) {
                if (fragmentGroups.get(0).size() > 0) {
                    pagerAdapter = new VideoPagerAdapter(getActivity().getSupportFragmentManager(), fragmentGroups.get(0), Constant.videoDirecs.get(0));
                    viewPager.setAdapter(pagerAdapter);
                }
            }
        }
    }

    private void initViews(View contentView) {
        moreButton = (ImageView) contentView.findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanPopupWindow scanPopupWindow = new ScanPopupWindow(VideosFragment.this);
                scanPopupWindow.toggle(view);
            }
        });
        dropDownMenu = (DropDownMenu) contentView.findViewById(R.id.dropDownMenu);
        tabStrip = (PagerTabStrip) contentView.findViewById(R.id.PagerTab);
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.title));
        tabStrip.setBackgroundColor(getResources().getColor(R.color.lightgray));
        tabStrip.setTextSpacing(50);
        // Marking the strip as decor makes ViewPager lay it out as a fixed header rather than as a
        // page. The cast requires the strip to be a direct child of the ViewPager.
        ViewPager.LayoutParams params = (ViewPager.LayoutParams) tabStrip.getLayoutParams();
        params.isDecor = true;
        viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request 11 opens the scanner with request code 2, whose reply is handled in
            // onActivityResult.
            case 11:
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, 2);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("requestCode", String.valueOf(requestCode));
        Log.e("resultCode", String.valueOf(resultCode));
        // A request-11 result with RESULT_OK starts the same scanner launch as the permission
        // callback.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivityForResult(intent, 2);
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                ToastUtil.showToast(getActivity(), "二维码扫描失败");
                return;
            }
            if (data.getStringExtra("result").equals("")) {
                ToastUtil.showToast(getActivity(), "二维码扫描失败");
                return;
            }
            // The scanned text is parsed as query parameters, and any non-empty map is accepted,
            // even one without all three keys.
            Map<String, String> map = TikuUtil.parseQueryParams(data.getStringExtra("result"));
            if (map.size() != 0) {
                Constant.safe = map.get("safe");
                Constant.date = map.get("date");
                Constant.code = map.get("code");
                // The dialog's answer comes back under request code 3 below.
                showCodeDialog();
            } else {
                ToastUtil.showToast(getActivity(), "二维码扫描失败");
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            // The extra key is the one WCodeDialogFragment writes its choice to; its cancel value
            // 2 does not equal the OK string id, so only a confirmed dialog calls verifyCode.
            // Codes 3 and 4 are handled alike.
            if (requestCode == 3 && data.getIntExtra("CodeDialog.RESULT", 0) == android.R.string.ok) {
                verifyCode();
            }
            if (requestCode == 4 && data.getIntExtra("CodeDialog.RESULT", 0) == android.R.string.ok) {
                verifyCode();
            }
        }
    }

    private void showCodeDialog() {
        CodeDialogFragment alert = new CodeDialogFragment();
        int requestCode = 3;
        // Registers this fragment as target with request code 3, the code that onActivityResult
        // checks.
        alert.setTargetFragment(this, requestCode);
        alert.setCancelable(false);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(alert, "CodeDialog.ALERTDIALOG");
        // commitAllowingStateLoss lets the add go through even after state was saved, as can
        // happen on return from the scanner, at the cost of the dialog not being restored.
        transaction.commitAllowingStateLoss();
    }

    private void verifyCode() {
        Response.Listener<CodeResult> listener = new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult res) {
                handleResult(res);
            }

            public void handleResult(CodeResult res) {
                // Only resultcode 200 gives the success toast, which asks the user to log in
                // again; any other code shows the server's result text.
                if (res.getResultcode() == 200) {
                    ToastUtil.showToast(getActivity(), "激活成功,请重新登录");
                } else {
                    ToastUtil.showToast(getActivity(), res.getResult());
                }
            }
        };
        // Failures go to the shared listeners above, so a failed activation is shown through
        // messageHandler or the generic network toast.
        ApiManager.getInstance().getConfigStore().registerInviteCode(listener, volleyErrorListener, errorCallback);
    }

}
