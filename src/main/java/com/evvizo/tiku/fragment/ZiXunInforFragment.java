/*
 * Renders the HTML held in the static Constant.contens in a WebView prepared by TikuUtil, below a
 * news-detail toolbar.
 */
package com.evvizo.tiku.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.until.TikuUtil;

/**
 * Shows the HTML content of the news item or banner last opened (Constant.contens).
 */
public class ZiXunInforFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zi_xun_infor, container, false);
        setupToolbar(view, getString(R.string.news_detail), R.id.toolbar);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        TikuUtil.initWebView(webView);
        // The string is read once, when the view is created; with a null base URL, relative links
        // in the HTML have nothing to resolve against.
        webView.loadDataWithBaseURL(null, Constant.contens, "text/html", "utf-8", null);
        return view;
    }
}
