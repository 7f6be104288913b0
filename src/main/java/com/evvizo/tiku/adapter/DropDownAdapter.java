/*
 * Backs a drop-down list of strings in which one position is drawn highlighted.
 * setSelectedPosition stores the index and triggers a redraw, and bindItem picks the selected or
 * unselected text color for each row by comparing its position against that index.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvizo.tiku.R;

import java.util.List;

public class DropDownAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;
    /**
     * Starts at 0, so the first item is highlighted before any selection is made; -1 turns off the
     * color step.
     */
    private int selectedPosition = 0;

    public DropDownAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Any int is accepted; a value outside the item range other than -1 leaves every row in the
     * unselected color.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        DropDownViewHolder holder;
        if (view != null) {
            holder = (DropDownViewHolder) view.getTag();
        } else {
            View item = LayoutInflater.from(context).inflate(R.layout.item_default_drop_down, viewGroup, false);
            holder = new DropDownViewHolder();
            holder.label = (TextView) item.findViewById(R.id.text);
            item.setTag(holder);
            view = item;
        }
        bindItem(position, holder);
        return view;
    }

    /**
     * Both branches set a white background, so only the text color tells the selected row apart.
     */
    private void bindItem(int position, DropDownViewHolder holder) {
        holder.label.setText(items.get(position));
        // Set different color when selectedPosition equals current position
        if (selectedPosition != -1) {
            if (selectedPosition == position) {
                holder.label.setTextColor(context.getResources().getColor(R.color.drop_down_selected));
                holder.label.setBackgroundResource(R.color.white);
            } else {
                holder.label.setTextColor(context.getResources().getColor(R.color.drop_down_unselected));
                holder.label.setBackgroundResource(R.color
                        .white);
            }
        }
    }

    static class DropDownViewHolder {
        private TextView label;
    }
}
