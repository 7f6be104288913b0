/*
 * Row view built in code from a title string and a drawable resource. It shows a single-line black
 * title centred vertically on the left and a 25 dp icon aligned right.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.tiku.until.DensityUtil;

public class VideoListView extends RelativeLayout {

    //默认的栏目标题id
    private final int titleId=5000001;
    protected TextView titleView;
    protected ImageView iconView;
    public VideoListView(Context context, String main, int resId) {
        super(context);
        titleView=new TextView(context);
        titleView.setText(main);
        titleView.setId(titleId);
        titleView.setTextSize(16);
        titleView.setTextColor(0xff000000);
        // These padding values are raw pixels, unlike the dp-converted icon size and minimum
        // height.
        titleView.setPadding(0, 10, 0, 0);
        titleView.setSingleLine();
        iconView=new ImageView(context);
        iconView.setImageResource(resId);
        iconView.setPadding(0,10,10,0);
        RelativeLayout.LayoutParams titleParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(titleView,titleParams);
        // The icon is a 25 dp square, centred vertically against the right edge.
        RelativeLayout.LayoutParams iconParams=new RelativeLayout.LayoutParams(DensityUtil.dp2px(context,25), DensityUtil.dp2px(context,25));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(iconView,iconParams);
        // Rows are at least 48 dp tall, whatever the title's height.
        setMinimumHeight(DensityUtil.dp2px(context, 48));
        setPadding(10,10,10,10);
    }
}
