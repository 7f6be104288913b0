/*
 * Pull-to-refresh layout that also triggers load-more when an upward drag brings its ListView
 * child to the end. On first layout it takes the first child, if that child is a ListView, adds
 * the footer view and registers itself as the scroll listener. onInterceptTouchEvent records the
 * down Y and the latest move Y. When the scroll state changes, the load-more listener fires if the
 * last row is visible, loading is false and the finger has moved up by at least the touch slop.
 * Callers set loading to stop repeat triggers while a load runs.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvizo.tiku.R;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private int touchSlop;
    /**
     * Raw screen coordinates, so they are unaffected by the list's own scrolling.
     */
    private int downY, moveY;//按下的Y坐标和偏移的Y坐标
    private float initialY;
    private ListView listView;
    private View footerView;
    private TextView footerText;
    private ProgressBar footerProgress;
    private boolean loading;
    private OnLoadMoreListener loadListener;


    public interface OnLoadMoreListener {

        void onLoadMore(View footer);

    }

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated without a parent; it is attached to the list in onLayout.
        footerView = LayoutInflater.from(context).inflate(R.layout.footer_more, null, false);
        footerText = (TextView) footerView.findViewById(R.id.tv_load_more);
        // This label doubles as a gate: onScrollStateChanged triggers only while the label reads
        // exactly this string.
        footerText.setText("加载更多");
        footerProgress = (ProgressBar) footerView.findViewById(R.id.pb_load_progress);
        footerProgress.setVisibility(View.GONE);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The null check means the footer and scroll listener are attached once; later layouts
        // skip this block.
        if (listView == null) {
            if (getChildCount() > 0) {
                View childView = getChildAt(0);
                if (childView instanceof ListView) {
                    listView = (ListView) childView;
                    //设置ListView滑动到底部监听
                    listView.addFooterView(footerView);

                    listView.setOnScrollListener(this);
                }

            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveY = (int) ev.getRawY();
                break;
        }
        // Coordinates are only recorded here; the base class still decides whether to intercept.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 判断是否可以加载更多,条件是到了最底部,上拉加载更多
     * 是否到底和是否上拉通用
     */
    private boolean canLoadMore() {
        return isListAtBottom() && !loading && isPullUpEnough();
    }

    private boolean isListAtBottom() {
        // A list with a footer reports an adapter count that includes the footer, so the footer
        // row itself must be visible.
        return listView != null && listView.getAdapter() != null && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
    }

    /**
     * 判断是否上拉加载更多
     */
    private boolean isPullUpEnough() {
        // E.g. down 900, move 850, slop 24: 900 − 850 = 50 ≥ 24, so the pull counts.
        return downY - moveY >= touchSlop;
    }

    private void notifyLoadMore() {
        if (loadListener != null) {
            loadListener.onLoadMore(footerView);
        }
    }

    public void setOnLoadListener(OnLoadMoreListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs on every scroll state change; calling setLoading(true) in the listener keeps later
        // changes from firing it again.
        if (footerText.getText().toString().equals("加载更多")) {
            if (canLoadMore()) {
                notifyLoadMore();
            }
        }
    }

}
