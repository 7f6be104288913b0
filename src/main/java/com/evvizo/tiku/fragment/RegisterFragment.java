/*
 * Collects a phone number, a verification code and a password for a new account, and sends the
 * requests through ApiManager's config store. The code button checks the phone and calls
 * requestCode. On a "200" reply, a Timer ticks every second and posts message 2 to the Handler,
 * which runs the 60-second countdown on the button. The register button runs validateForm, which
 * calls submitRegister only after every check passes. Both requests share errorCallback, which
 * stores the server message and posts message 1, and errorListener, which shows a generic network
 * toast only while no message is stored.
 */
package com.evvizo.tiku.fragment;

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
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.widget.FontButton;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册：手机号、验证码、密码，页面与修改密码相同
 */
public class RegisterFragment extends BaseFragment {
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText rePasswordInput;

    private FontButton getCodeButton;
    private FontButton registerButton;
    /**
     * Non-null only while a countdown runs; it is cleared when the countdown ends and in
     * onDestroy.
     */
    private Timer timer;

    /**
     * Seconds left on the button; each tick lowers it by one, and it is reset to 60 once it
     * reaches zero.
     */
    private int countdown = 60;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The change-password layout is reused, so the register button keeps the id R.id.change
        // and only its text is replaced.
        View view = inflater.inflate(R.layout.fragment_change_pwd, container, false);
        setupToolbar(view, getString(R.string.register), R.id.toolbar);
        phoneInput = (EditText) view.findViewById(R.id.phone);
        codeInput = (EditText) view.findViewById(R.id.code);
        passwordInput = (EditText) view.findViewById(R.id.password);
        rePasswordInput = (EditText) view.findViewById(R.id.rePassword);
        getCodeButton = (FontButton) view.findViewById(R.id.getCode);
        registerButton = (FontButton) view.findViewById(R.id.change);
        registerButton.setText(R.string.register);
        // Both buttons share one listener class, which switches on the clicked view's id.
        getCodeButton.setOnClickListener(new RegisterClickListener());
        registerButton.setOnClickListener(new RegisterClickListener());
        return view;
    }

    private class RegisterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.getCode:
                    // The phone is checked before any request: an empty number and a malformed
                    // number each get their own toast, and nothing is sent.
                    if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                        ToastUtil.showToast(getActivity(), getString(R.string.input_phone));
                    } else if (!InputValidator.isPhoneNumber(phoneInput.getText().toString())) {
                        ToastUtil.showToast(getActivity(), getString(R.string.right_phone));
                    } else {
                        requestCode();
                    }
                    break;
                case R.id.change:
                    validateForm();
                    break;
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one toast appears; a
     * valid phone with an empty code, for example, shows only no_vericode. The password must pass
     * isValidPassword and match the re-entered copy exactly before submitRegister runs.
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
            submitRegister();
        }
    }

    private void submitRegister() {
        Response.Listener<Result> responseListener = new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                // The reply can arrive after the fragment is detached; getActivity is then null
                // and nothing is shown.
                if (getActivity() == null) {
                    return;
                }
                // A result code of "200" finishes the host activity; any other code shows the
                // server's result text.
                if (result.getResultcode().equals("200")) {
                    ToastUtil.showToast(getActivity(), getString(R.string.register_suc));
                    getActivity().finish();
                } else {
                    ToastUtil.showToast(getActivity(), String.valueOf(result.getResult()));
                }
            }
        };
        ApiManager.getInstance().getConfigStore().register(phoneInput.getText().toString(), passwordInput.getText().toString(),
                codeInput.getText().toString(), responseListener, errorListener, errorCallback);
    }

    /**
     * 获取验证码；成功后按钮上倒数 60 秒
     */
    private void requestCode() {
        Response.Listener<Result> responseListener = new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                if (result.getResultcode().equals("200")) {
                    ToastUtil.showToast(getActivity(), getString(R.string.code_send));
                    // A new Timer starts only when the button shows its normal label, that is,
                    // when no countdown is running. During a countdown the request is still sent,
                    // but the button keeps counting and a wait toast appears instead.
                    if (getCodeButton.getText().equals(getString(R.string.get_yanzheng))) {
                        timer = new Timer();
                        // The task runs on the Timer's own thread, so it touches no views and only
                        // posts message 2. The first tick fires at once, then one follows every
                        // 1000 ms.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(2);
                            }
                        }, 0, 1000);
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

    /**
     * Built with the no-argument constructor, so it delivers messages on the thread that created
     * the fragment; message 1 shows toastMessage, and message 2 is one countdown tick.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    ToastUtil.showToast(getActivity(), toastMessage);
                    break;
                case 2:
                    // Trace: ticks 1 to 60 show 59 down to 0, one per second. Tick 61 finds 0, so
                    // it stops and drops the timer, restores 60 and puts the original label back,
                    // about 60 s after the first tick.
                    if (countdown > 0) {
                        countdown--;
                        getCodeButton.setText(String.valueOf(countdown));
                    } else {
                        timer.cancel();
                        timer.purge();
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
        // Stops the timer thread, so no further ticks are posted once the fragment is destroyed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Set by errorCallback; once it is non-empty, errorListener no longer shows its generic toast.
     */
    private String toastMessage = "";

    private CommonUtils.ErrorCallback errorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult result) {
            // The message is stored first, then handler message 1 shows it on the handler's
            // thread.
            toastMessage = result.getResult();
            handler.sendEmptyMessage(1);
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The fragment must still be attached, and no server message may have been stored;
            // only then are the generic http_error toast shown and the Volley error logged.
            if (getActivity() != null && isAdded() && toastMessage.equals("")) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.http_error),
                        Toast.LENGTH_LONG).show();
                Log.e("volley", error.toString());
            }
        }
    };
}
