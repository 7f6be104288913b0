/*
 * Runs the password-reset form, which takes a phone number, a verification code and a new password
 * entered twice. The get-code tap checks the phone and calls requestVerifyCode; on result code 200
 * a Timer posts message 2 each second, and the handler counts the button label down from 60 and
 * then restores it. The change tap runs validateForm and, only when every check passes, calls
 * resetPassword. Both requests share errorCallback and errorListener, which pass the message and
 * code through the toastMessage and resultCode fields to the handler's message 1.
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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.Result;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.until.InputValidator;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.widget.FontButton;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改密码
 */
public class ChangePwdFragment extends BaseFragment {
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText rePasswordInput;

    private FontButton getCodeButton;
    private FontButton changeButton;
    private Timer timer;
    private TimerTask timerTask;
    private PrefsHelper prefs;

    /**
     * Seconds left on the code button; it is set back to 60 when the countdown ends.
     */
    private int countdown = 60;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pwd, container, false);
        setupToolbar(view, getString(R.string.change_password), R.id.toolbar);
        prefs = PrefsHelper.getInstance();
        bindViews(view);
        bindListeners();

        return view;
    }

    private void bindListeners() {
        getCodeButton.setOnClickListener(new ChangePwdClickListener());
        changeButton.setOnClickListener(new ChangePwdClickListener());

    }

    private void bindViews(View view) {
        phoneInput = (EditText) view.findViewById(R.id.phone);
        codeInput = (EditText) view.findViewById(R.id.code);
        passwordInput = (EditText) view.findViewById(R.id.password);
        rePasswordInput = (EditText) view.findViewById(R.id.rePassword);
        getCodeButton = (FontButton) view.findViewById(R.id.getCode);
        changeButton = (FontButton) view.findViewById(R.id.change);
    }

    /**
     * 设置标题栏、ActionBar文字
     */
    @Override
    public void setupToolbar(View view, String title, int toolbarId) {
        super.setupToolbar(view, title, toolbarId);
    }

    private void submitChange() {


        Response.Listener<Result> responseListener = new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                // A response can arrive after the fragment is detached, when getActivity returns
                // null and the toasts below could not be shown.
                if (getActivity() == null) {
                    return;
                }

                // Code 200 clears the stored login id and broadcasts "action_demo_delete2". Codes
                // 909 and 910 show the overdue_login text, and any other code shows the server's
                // result text.
                if (result.getResultcode().equals("200")) {
                    ToastUtil.showToast(getActivity(), getString(R.string.change_suc));
                    prefs.putString("login_id", "0");
                    Intent intent = new Intent();
                    intent.setAction("action_demo_delete2");
                    getActivity().sendBroadcast(intent);
                } else if (result.getResultcode().equals("909")
                        || result.getResultcode().equals("910")) {

                    ToastUtil.showToast(getActivity(), getString(R.string.overdue_login));
                } else {
                    ToastUtil.showToast(getActivity(),
                            String.valueOf(result.getResult()));
                }
            }
        };
        // Sends the phone, the new password and the code, in that order, using the shared error
        // handlers.
        ApiManager.getInstance().getConfigStore().resetPassword(phoneInput.getText().toString(), passwordInput.getText().toString(),
                codeInput.getText().toString(), responseListener, errorListener, errorCallback);
    }

    private class ChangePwdClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.getCode:
                    // The empty check comes before the format check so that each failure shows its
                    // own message.
                    if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
                        if (InputValidator.isPhoneNumber(phoneInput.getText().toString())) {
                            requestCode();
                        } else {
                            ToastUtil.showToast(getActivity(), getString(R.string.right_phone));
                        }
                    } else {
                        ToastUtil.showToast(getActivity(), getString(R.string.input_phone));
                    }
                    break;

                //提交修改
                case R.id.change:

                    validateForm();

                    break;
            }
        }
    }

    /**
     * Shows the toast of the first failing check and stops there. The order is: phone empty, phone
     * format, code empty, password empty, password rule, repeat empty, then mismatch. With a valid
     * phone and an empty code, only no_vericode is shown.
     */
    private void validateForm() {
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.no_phone));
        } else if (!InputValidator.isPhoneNumber(phoneInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.right_phone));
        } else if (TextUtils.isEmpty(codeInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.no_vericode));
        } else if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.no_password));
        } else if (!InputValidator.isValidPassword(passwordInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.wrong_pwd));
        } else if (TextUtils.isEmpty(rePasswordInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.reInput_password));
        } else if (!passwordInput.getText().toString().equals(rePasswordInput.getText().toString())) {
            ToastUtil.showToast(getActivity(), getString(R.string.diff_password));
        } else {
            submitChange();
        }
    }

    /**
     * 获取验证码
     */
    private void requestCode() {
        Response.Listener<Result> responseListener = new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                if (getActivity() == null) {
                    return;
                }

                if (result.getResultcode().equals("200")) {

                    ToastUtil.showToast(getActivity(), getString(R.string.code_send));
                    // The timer starts only while none runs and the button shows its idle label,
                    // so a second success, even one that comes before the first tick has relabeled
                    // the button, does not start a second timer.
                    if (timer == null && getCodeButton.getText().equals(getString(R.string.get_yanzheng))) {
                        timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask.run executes on the Timer's background thread, so the
                                // label change goes through handler to the thread the handler was
                                // created on.
                                Message msg = new Message();
                                msg.what = 2;
                                handler.sendMessage(msg);
                            }
                        };
                        // With no delay the first tick comes at once. Sixty ticks show 59 down to
                        // 0, and the sixty-first cancels the timer and restores the label.
                        timer.schedule(timerTask, 0, 1000);
                    } else {
                        ToastUtil.showToast(getActivity(), getString(R.string.code_send_wait));

                    }
                } else {
                    ToastUtil.showToast(getActivity(), String.valueOf(result.getResult()));
                }
            }
        };

        ApiManager.getInstance().getConfigStore().requestVerifyCode(phoneInput.getText().toString(),
                responseListener, errorListener, errorCallback);
    }

    private Handler handler = new Handler() {


        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Posted by errorCallback; result codes 900011 and 900017 also broadcast
                // "action_demo_delete2".
                case 1:
                    ToastUtil.showToast(getActivity(), toastMessage);
                    if (resultCode.equals("900011")
                            || resultCode.equals("900017")) {
                        Intent intent = new Intent();
                        intent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(intent);
                    }
                    break;
                case 2:
                    if (countdown > 0) {
                        countdown--;
                        Log.e("times", String.valueOf(countdown));
                        getCodeButton.setText(String.valueOf(countdown));
                    } else {

                        timer.cancel();
                        timer.purge();
                        // Nulling the timer and restoring the label below satisfy both conditions
                        // checked in requestCode, so the next successful request can start a new
                        // countdown.
                        timer = null;
                        countdown = 60;
                        getCodeButton.setText(R.string.get_yanzheng);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running countdown so no more ticks are posted after the fragment is destroyed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Set by errorCallback and read by the handler and errorListener; errorListener clears it
     * after each HTTP error.
     */
    private String toastMessage = "";
    private String resultCode = "";

    /**
     * Logs the error, stores its text and code, then posts message 1 so the handler shows the
     * toast.
     */
    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {

        @Override
        public void onError(ErrorResult result) {
            Log.e("pwderror", result.getResult());
            toastMessage = result.getResult();
            resultCode = result.getResultCode();
            handler.sendEmptyMessage(1);
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Skipped when the fragment is detached, because getActivity would be null. The
            // generic HTTP error is shown only while toastMessage is still empty, that is, when
            // errorCallback has not set it for this request; it is cleared here for the next one.
            if (getActivity() != null && isAdded()) {
                if (toastMessage.equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.http_error),
                            Toast.LENGTH_LONG).show();
                    Log.e("volley", error.toString());
                }
                toastMessage = "";
            }
        }
    };
}
