/*
 * Binds a list of comments to comment_item rows, reusing row views through a ViewHolder kept in
 * each view's tag. Avatars come from the application's shared Volley ImageLoader; a row without an
 * avatar url shows the default head picture. A null list is treated as empty by the count, item
 * and id methods.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.model.WeiBoComment;
import com.evvizo.tiku.until.DateUtil;
import com.evvizo.tiku.until.VolleyUility;
import com.evvizo.tiku.widget.CircleImageView;
import com.evvizo.tiku.widget.FontHTTextView;
import com.evvizo.tiku.widget.FontTextView;

import java.util.List;

/**
 * The comments under a status: avatar, name, time and text.
 */
public class CommentAdapter extends BaseAdapter {
    private Context context;
    private List<WeiBoComment> comments;
    private ImageLoader imageLoader;

    public CommentAdapter(Context context, List<WeiBoComment> comments) {
        this.context = context;
        this.comments = comments;
        imageLoader = TiKu.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        // A null list shows no rows, so getView is never asked for a position in it.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments == null ? null : comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself; no comment field is used.
        return comments == null ? 0 : i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; otherwise its holder is
        // taken from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, viewGroup, false);
            holder = new ViewHolder();
            holder.headerImage = (CircleImageView) convertView.findViewById(R.id.header);
            holder.nameText = (FontHTTextView) convertView.findViewById(R.id.name);
            holder.dateText = (FontTextView) convertView.findViewById(R.id.date);
            holder.contentText = (FontTextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WeiBoComment comment = comments.get(position);
        holder.nameText.setText(comment.getScreen_name());
        holder.dateText.setText(DateUtil.formatDate(comment.getCreated_at()));
        holder.contentText.setText(comment.getText());
        // Null and "" both count as no avatar.
        if (comment.getAvatar_large() != null && !comment.getAvatar_large().equals("")) {
            // The tag lets the listener drop an image that arrives after the row was recycled.
            holder.headerImage.setTag(comment.getAvatar_large());
            imageLoader.get(comment.getAvatar_large(), VolleyUility.getTagImageListener(holder.headerImage));
        } else {
            // Clearing the tag means a load started for this view's earlier row no longer matches
            // it, so the default picture stays.
            holder.headerImage.setTag(null);
            holder.headerImage.setImageResource(R.drawable.head);
        }
        return convertView;
    }

    public final class ViewHolder {
        public CircleImageView headerImage;
        public FontHTTextView nameText;
        public FontTextView dateText;
        public FontTextView contentText;
    }
}
