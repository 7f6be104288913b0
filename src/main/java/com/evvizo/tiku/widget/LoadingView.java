package com.evvizo.tiku.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.listener.LoadingListener;

/**
 * A spinner with a message laid over a layout; it takes the touches meant for the views below.
 * Made with a parent it shows at once; made with an activity alone it shows over the whole
 * screen on show().
 */
public class LoadingView extends RelativeLayout {
    /**
     * Read at tap time by the click listener; back handling is set separately by
     * setMyOnKeyListener.
     */
    private final boolean cancelable;
    private LoadingListener listener;
    private String stringTag;

    public LoadingView(Context context) {
        // Not cancelable, default message, and unattached until show(), which needs an Activity
        // context.
        this(null, context, context.getString(R.string.dialog_wait), false);
    }

    /**
     * @param cancelable whether a tap on the view ends the loading as back does
     */
    public LoadingView(RelativeLayout parent, Context context, String message, boolean cancelable) {
        super(context);
        this.cancelable = cancelable;
        setBackgroundColor(0x66000000);
        // Clickable, so touches on the dimmed area stop here instead of reaching views below.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoadingView.this.cancelable) {
                    cancel();
                }
            }
        });
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.addView(new ProgressBar(context));
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        box.addView(messageView);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(box, params);
        if (parent != null) {
            // Covers the whole parent at once; no show() is needed.
            parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void show() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // Attaches only once; a view already in a parent stays there. The cast requires an
                // Activity context.
                if (getParent() == null) {
                    ((Activity) getContext()).addContentView(LoadingView.this,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                showLoading();
            }
        });
    }

    public void dismiss() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // Removes the view from any parent, including one given at construction; a later
                // show() then attaches it to the activity content.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(LoadingView.this);
                }
            }
        });
    }

    /**
     * show and dismiss are also called from worker threads (TikuUtil.syncDirectories), and a window
     * may only be touched from the main thread.
     */
    private void onMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    public void showLoading() {
        setVisibility(VISIBLE);
        // bringToFront keeps it above siblings added later; requestFocus lets the back key reach
        // the key listener.
        bringToFront();
        requestFocus();
    }

    public void hideLoading() {
        // Stays attached; only dismiss() detaches it.
        setVisibility(GONE);
    }

    public void setListener(LoadingListener listener) {
        this.listener = listener;
    }

    /**
     * Requests queued under this tag are cancelled when the loading is ended by the user.
     */
    public void setStringTag(String stringTag) {
        this.stringTag = stringTag;
    }

    /**
     * With true, back while the view has focus ends the loading instead of leaving the screen.
     */
    public void setMyOnKeyListener(boolean enabled) {
        if (!enabled) {
            setOnKeyListener(null);
            return;
        }
        // Focus is required for key events to reach this view.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
                    // Both down and up are consumed so back never leaves the screen; cancelling
                    // only on up ends the loading once per press.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        cancel();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hides the view, tells the listener (which may set the tag), then cancels that tag's requests.
     */
    private void cancel() {
        hideLoading();
        if (listener != null) {
            listener.onComplete();
        }
        if (stringTag != null) {
            TiKu.getInstance().cancelAll(stringTag);
        }
    }
}
