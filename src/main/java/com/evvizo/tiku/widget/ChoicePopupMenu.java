/*
 * Shows a list of text choices in a popup anchored below a view and reports which one was tapped.
 * The constructor builds a background container holding a ListView and wraps it in a PopupWindow.
 * The ListView is fed by an inner adapter that reads the shared items list, so items are added
 * after construction and then show opens the popup. A tap calls the listener, stores the tapped
 * position as the selected index that the adapter highlights, and closes the popup.
 */
package com.evvizo.tiku.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.until.DensityUtil;

import java.util.ArrayList;

public class ChoicePopupMenu implements AdapterView.OnItemClickListener {

    //保存菜单项文字的数组
    private ArrayList<String> items;
    private Context context;
    private PopupWindow popupWindow;
    private ListView listView;
    /**
     * Row the adapter highlights. It starts at the constructor's defaultIndex; if that lies
     * outside the list, no row is highlighted.
     */
    private int selectedIndex;
    private OnItemSelectedListener itemSelectedListener;
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    public ChoicePopupMenu(Context context, int bgRes, int defaultIndex) {
        this.context = context;
        selectedIndex = defaultIndex;
        items = new ArrayList<>();
        RelativeLayout menuContainer = new RelativeLayout(context);
        menuContainer.setBackgroundResource(bgRes);
        listView = new ListView(context);
        // 3 dp of vertical padding keeps the first and last rows off the edges of the background.
        listView.setPadding(0, DensityUtil.dp2px(context, 3), 0, DensityUtil.dp2px(context, 3));
        // -2 is WRAP_CONTENT for both width and height.
        menuContainer.addView(listView, new RelativeLayout.LayoutParams(-2, -2));
        MenuAdapter adapter = new MenuAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Width comes from the popmenu_width dimension resource, while height wraps the list.
        popupWindow = new PopupWindow(menuContainer, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent drawable lets the container's own background show while still giving the
        // PopupWindow a background. Older platform versions need one for outside touches to
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is stored and redrawn only when a listener is set; without one, a tap just
        // closes the menu.
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(position);
            selectedIndex = position;
            listView.invalidate();
        }
        dismiss();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Appends in array order and keeps duplicates.
     */
    public void addItems(String[] strings) {
        for (String s : strings) {
            items.add(s);
        }
    }

    public void addItem(String s) {
        items.add(s);
    }

    public void show(View anchor) {
        // The vertical offset comes from the popmenu_yoff dimension; there is no horizontal
        // offset.
        popupWindow.showAsDropDown(anchor, 0, context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
        // Focus and outside-touch are set after showing, so update() is needed to apply them to
        // the window that is already open.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    private final class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call instead of reusing convertView, so each row's
            // highlight reflects the current selectedIndex.
            RelativeLayout ITEM = new RelativeLayout(context);
            TextView textView = new TextView(context);
            textView.setTextSize(16);
            textView.setText(items.get(position));
            // -1 as an ARGB int is opaque white.
            textView.setTextColor(-1);
            textView.setTag(position);
            if (selectedIndex == position) {
                // The highlight colour has alpha 0x80, so it is half transparent over the menu
                // background.
                ITEM.setBackgroundColor(0x8033b5e5);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ITEM.addView(textView, params);
            // Rows are at least 26 dp tall, however small the text.
            ITEM.setMinimumHeight(DensityUtil.dp2px(context, 26));
            return ITEM;
        }
    }
}
