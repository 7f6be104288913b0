/*
 * Runs the phone-and-password login screen. A valid form first requests the video directory list,
 * and only a 200 reply to that request starts the login call, which carries the list along. A
 * successful login saves the user, sets the shared token, username and directory list in Constant,
 * loads this user's download records into Constant's maps, and opens the main screen. Failures
 * take one of two routes: errorCallback stores the server's message and code and posts to
 * loginHandler, and errorListener handles transport errors. errorMessage is shared by both routes
 * so that a server message suppresses the generic network toast.
 */
package com.evvizo.tiku.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.ChangePwdActivity;
import com.evvizo.tiku.activity.MainActivity;
import com.evvizo.tiku.activity.RegisterActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.listener.LoadingListener;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.LoginResult;
import com.evvizo.tiku.model.UserInfo;
import com.evvizo.tiku.model.VideoDirec;
import com.evvizo.tiku.model.VideoDirecResult;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.InputValidator;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.widget.FontButton;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.LoadingView;

import java.util.List;

/**
 * Login page.
 * Displays a login form that allows users to enter their
 * credentials.
 */
public class LoginFragment extends BaseFragment {

    /**
     * Tag copied into stringTag when a login attempt starts; the loading view receives it on
     * completion.
     */
    private final String logTag = "LoginFragment";
    private EditText phoneInput;
    private EditText passwordInput;
    private FontButton loginButton;
    private FontTextView registerView, forgetPasswordView;
    private PrefsHelper preferenceHelper;

    private RelativeLayout rootLayout;

    private LoadingView loadingView;
    /**
     * Empty until the first valid submit; handed to the loading view each time loading completes.
     */
    private String stringTag;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        setupToolbar(view, getString(R.string.login), R.id.toolbar);
        preferenceHelper = PrefsHelper.getInstance();
        initViews(view);
        // Must run after initViews, because the listeners attach to views that initViews looks up.
        setClickListeners();
        return view;

    }

    private void setClickListeners() {

        loginButton.setOnClickListener(new ClickHandler());
        registerView.setOnClickListener(new ClickHandler());
        forgetPasswordView.setOnClickListener(new ClickHandler());

    }

    private void initViews(View view) {
        rootLayout = (RelativeLayout) view.findViewById(R.id.rr_main);
        // Created hidden; onComplete unlocks the form so the user can retry.
        loadingView = new LoadingView(rootLayout, getActivity(), getString(R.string.dialog_wait), false);
        loadingView.hideLoading();
        loadingView.setMyOnKeyListener(true);
        loadingView.setListener(new LoadingListener() {
            @Override
            public void onComplete() {
                loadingView.setStringTag(stringTag);
                enableInputs();
            }
        });
        loginButton = (FontButton) view.findViewById(R.id.login);
        registerView = (FontTextView) view.findViewById(R.id.register);
        forgetPasswordView = (FontTextView) view.findViewById(R.id.forget_password);
        phoneInput = (EditText) view.findViewById(R.id.phone);
        passwordInput = (EditText) view.findViewById(R.id.password);
    }

    @Override
    public void setupToolbar(View activityView, String title, int toolbar) {
        super.setupToolbar(activityView, title, toolbar);
    }

    /**
     * Locks the form while requests are in flight, so a second tap cannot start another login, and
     * gives the loading view focus; enableInputs reverses this on the non-200 replies and in
     * errorListener.
     */
    private void disableInputs() {
        phoneInput.setFocusable(false);
        phoneInput.setFocusableInTouchMode(false);
        passwordInput.setFocusable(false);
        passwordInput.setFocusableInTouchMode(false);
        loginButton.setClickable(false);
        loadingView.setFocusable(true);
        loadingView.setFocusableInTouchMode(true);
    }

    /**
     * Leaves the loading view's focus settings as disableInputs set them.
     */
    private void enableInputs() {
        phoneInput.setFocusable(true);
        phoneInput.setFocusableInTouchMode(true);
        passwordInput.setFocusable(true);
        passwordInput.setFocusableInTouchMode(true);
        loginButton.setClickable(true);
    }

    /**
     * One listener type for all three clickable views; it branches on the view id.
     */
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login:
                    attemptLogin();
                    break;
                case R.id.register:
                    Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
                    getActivity().startActivity(registerIntent);
                    break;

                case R.id.forget_password:
                    Intent forget = new Intent(getActivity(), ChangePwdActivity.class);
                    getActivity().startActivity(forget);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks run in order: empty phone, phone format, empty password, password format. The first
     * failure shows its toast and stops, so nothing is sent. Only a fully valid form locks the
     * inputs and starts the directory request, which in turn starts login.
     */
    private void attemptLogin() {
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.no_phone));
            return;
        } else if (!InputValidator.isPhoneNumber(phoneInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.right_phone));
            return;
        } else if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.no_password));
            return;
        } else if (!InputValidator.isValidPassword(passwordInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.wrong_pwd));

            return;
        } else {
            loadingView.showLoading();
            disableInputs();
            stringTag = logTag;
            loadVideoDirecs();
        }
    }


    /**
     * result is the directory list from loadVideoDirecs; it is appended to Constant.videoDirecs
     * only after the login reply is 200.
     */
    private void login(final List<VideoDirec> result) {
        Response.Listener listener =
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        LoginResult loginResult = (LoginResult) response;
                        handleLoginResult(loginResult);

                    }

                    public void handleLoginResult(LoginResult loginResult) {

                        // The result code is compared as the string "200"; any other value counts
                        // as failure.
                        if (loginResult.getResultcode().equals("200")) {

                            UserInfo user = loginResult.getResult();
                            // The typed phone and password are stored into the returned user
                            // before it is persisted.
                            user.setPhone(phoneInput.getText().toString());
                            user.setPwd(passwordInput.getText().toString());

                            // Persisting and navigating need the activity as a context, so they
                            // are skipped when the fragment is no longer attached.
                            if (getActivity() != null && isAdded()) {
                                preferenceHelper.putString("login_id", "1");
                                preferenceHelper.saveObject(getActivity(), "userinfos", user);
                                Constant.TOKENS = loginResult.getResult().getToken();

                                Constant.USERNAME = phoneInput.getText().toString();

                                Constant.videoDirecs.addAll(result);

                                // The database name is per user: the prefix followed by the typed
                                // phone number, which MoreFragment also uses to open its store.
                                DownloadDbHelper downloadDbHelper = new DownloadDbHelper(getActivity(), "downloadhszgks_" + Constant.USERNAME);
                                // Unfinished records go into Constant.downloads and finished ones
                                // into Constant.downloaded, each keyed by download id, so a
                                // repeated id keeps the last record read.
                                for (Download download : downloadDbHelper.listUnfinished()) {

                                    Constant.downloads.put(download.getId(), download);
                                }
                                for (Download download : downloadDbHelper.listFinished()) {

                                    Constant.downloaded.put(download.getId(), download);
                                }

                                navigateToMain();

                            }


                        } else {
                            // A non-200 login reply unlocks the form and shows a generic user
                            // error instead of the server's text.
                            loadingView.hideLoading();
                            enableInputs();
                            ToastUtil.showToast(getActivity(), getString(R.string.user_error));
                        }
                    }

                };
        // Sends the typed credentials with the same error handlers as the directory request.
        ApiManager.getInstance().getConfigStore().login(phoneInput.getText().toString(), passwordInput.getText().toString(), listener, errorListener, errorCallback);
    }

    /**
     * Filled by errorCallback and read and cleared by errorListener; an empty string means no
     * server message is pending.
     */
    private String errorMessage = "";
    private String errorCode = "";
    /**
     * Receives server-side error results, stores them, and posts message 1 so the toast and
     * broadcast run in loginHandler.
     */
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult errorResult) {
            Log.e("pwderror", errorResult.getResult());
            errorMessage = errorResult.getResult();
            errorCode = errorResult.getResultCode();
            loginHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Message 1 hides the loading view and shows the stored server message. For codes 900011 and
     * 900017 it also sends the "action_demo_delete2" broadcast.
     */
    Handler loginHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingView.hideLoading();
                    ToastUtil.showToast(getActivity(), errorMessage);
                    if (errorCode.equals("900011") || errorCode.equals("900017")) {
                        Intent intent = new Intent();
                        intent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(intent);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Acts only while the fragment is attached. It always unlocks the form, but shows the generic
     * HTTP error only when no server message is stored, and then clears errorMessage so the next
     * failure starts empty.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (getActivity() != null && isAdded()) {

                loadingView.hideLoading();
                enableInputs();
                if (errorMessage.equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.http_error),
                            Toast.LENGTH_LONG).show();
                    Log.e("volley", error.toString());
                }
                errorMessage = "";
            }
        }
    };

    /**
     * First step of a login attempt: a 200 reply passes its directory list to login; any other
     * code unlocks the form without a message.
     */
    private void loadVideoDirecs() {

        Response.Listener listener =
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {

                        VideoDirecResult videoDirecResult = (VideoDirecResult) response;
                        handleVideoDirecResult(videoDirecResult);
                    }

                    public void handleVideoDirecResult(VideoDirecResult loginResult) {

                        if (loginResult.getResultcode().equals("200")) {

                            login(loginResult.getResult());

                        } else {
                            loadingView.hideLoading();
                            enableInputs();
                        }
                    }

                };
        // Uses the same error handlers as login, so either request's failure follows the same
        // paths.
        ApiManager.getInstance().getConfigStore().getVideoDirectories(listener, errorListener, errorCallback);
    }

    /**
     * Navigates to the main screen.
     */
    private void navigateToMain() {

        ToastUtil.showToast(getActivity(), getString(R.string.login_suc));
        Intent mainIntent = new Intent(getActivity(), MainActivity.class);
        // Clearing the task, together with finish, removes the login screen from the back stack so
        // Back does not return to it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        getActivity().finish();
    }


}
