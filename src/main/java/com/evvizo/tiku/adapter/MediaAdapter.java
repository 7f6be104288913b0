/*
 * Lists media entries, each with a thumbnail loaded through the app's shared Volley ImageLoader
 * and a button that opens MediaPlayActivity for that entry's video. The list is null until
 * setMediaList is called, and the count, item and id methods report an empty list while it is
 * null.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.MediaPlayActivity;
import com.evvizo.tiku.model.Medio;
import com.evvizo.tiku.until.VolleyUility;

import java.util.List;

public class MediaAdapter extends BaseAdapter {
    private Context context;
    private List<Medio> mediaList;
    private ImageLoader imageLoader;
    private int mode;

    public MediaAdapter(Context context,int mode) {
        this.context = context;
        this.mode = mode;
        imageLoader = TiKu.getInstance().getImageLoader();
    }

    /**
     * Moves entry n to the end: it appends a second reference to the entry, then removes the
     * original slot, so later entries shift up by one. For A, B, C and n of 0, the list becomes B,
     * C, A. An n outside the list does nothing.
     */
    public void removeItem(int n) {
        if(-1<n&&n<mediaList.size()) {
            mediaList.add(mediaList.get(n));
            mediaList.remove(n);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mediaList == null ?0 : mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList == null ? null : mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mediaList == null ? 0 : position;
    }

    /**
     * Takes the caller's list reference as the backing list and redraws.
     */
    public void setMediaList(List<Medio> mediaList) {
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        MediaViewHolder holder;
        // Read into a final local so the click listener below can capture it.
        final Medio medio = mediaList.get(position);

        if (view != null) {
            holder = (MediaViewHolder) view.getTag();
        } else {
            View item = LayoutInflater.from(context).inflate(R.layout.yuyue_item, viewGroup,
                    false);
            holder = new MediaViewHolder();
            holder.portrait = (ImageView) item.findViewById(R.id.portrait);
            holder.favoriteButton = (Button)item.findViewById(R.id.favorite);
            item.setTag(holder);
            view = item;
        }

        // An empty picture string skips the request. Otherwise the URL is stored as the view's tag
        // before loading, paired with the tag-based listener from VolleyUility.
        if(!medio.getPic().equals("")){
            Log.e("222","222");
            holder.portrait.setTag(medio.getPic());
            imageLoader.get(medio.getPic(),
                    VolleyUility.getTagImageListener(holder.portrait));
        }

        // A new listener is attached on every bind, so a recycled button opens the video of its
        // current row rather than the one it was first built for.
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MediaPlayActivity.class);
                intent.putExtra("videoId",medio.getVideoid());
                intent.putExtra("videoText",medio.getTitle());
                context.startActivity(intent);
            }
        });

        return view;
    }

    private static class MediaViewHolder {
        ImageView portrait;
        Button favoriteButton;
    }
}
