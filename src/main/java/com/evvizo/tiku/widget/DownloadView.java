/*
 * Builds a vertical row in code: title, status line, horizontal progress bar and progress text.
 * Only the bar and the progress text change after construction, and the title is kept so callers
 * can tell rows apart.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One download row built in code: title, status, a progress bar out of 100 and the progress text.
 */
public class DownloadView extends LinearLayout {
    private String title;
    private ProgressBar progressBar;
    private TextView progressView;

    public DownloadView(Context context, String title, String statusInfo, String progressText, int progress) {
        super(context);
        this.title = title;
        setOrientation(VERTICAL);
        setPadding(20, 20, 20, 20);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(16);
        addView(titleView);
        TextView statusView = new TextView(context);
        statusView.setText(statusInfo);
        addView(statusView);
        // The horizontal style attribute gives a bar rather than a spinner. A max of 100 makes
        // progress a percentage, so 45 fills 45% of the bar.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(progress);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressView = new TextView(context);
        progressView.setText(progressText);
        addView(progressView);
    }

    public String getTitle() {
        return title;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressText(String progressText) {
        progressView.setText(progressText);
    }
}
