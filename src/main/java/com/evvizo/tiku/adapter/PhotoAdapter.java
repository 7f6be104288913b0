/*
 * Shows a grid of chosen photos by path or URL and lets the user drop one by tapping it. setPhotos
 * copies the given strings into the adapter's own list. Each tap removes the photo from that list
 * and from Constant.newUrls, then tells the listener which photo went and how many remain, so the
 * owning fragment can stay in step.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvizo.tiku.R;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.fragment.EditWeiBoFragment;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.widget.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter{

	private Context context;
	private List<String> photos=new ArrayList<>();
	private EditWeiBoFragment.PhotoListener listener;
	public PhotoAdapter(Context context,EditWeiBoFragment.PhotoListener listener){
		this.context = context;
		this.listener=listener;
	}
	@Override
	public int getCount() {
		return photos==null?0:photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos==null?null:photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return photos==null?0:position;
	}
	/**
	 * Clears the list before adding, so it ends up holding exactly the given entries; later
	 * changes to the argument list do not reach the adapter.
	 */
	public void setPhotos(List<String> urls){
		photos.clear();
		photos.addAll(urls);
		notifyDataSetChanged();
	}
	public List<String> getPhotos(){
		return photos;
	}
	public final class ViewHolder{
		public ImageView image;
		
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.photo_item, parent,false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.id_item_image);
			RelativeLayout.LayoutParams params=(android.widget.RelativeLayout.LayoutParams) holder.image.getLayoutParams();
			// Each row's height is a quarter of the screen width, for example 270 px on a screen
			// 1080 px wide.
			params.height=TikuUtil.getScreenWidth(context)/4;
			holder.image.setLayoutParams(params);
			convertView.setTag(holder);
		} 
		else {
			holder=(ViewHolder) convertView.getTag();
		}
		ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(photos.get(position), holder.image);
		// tapping a photo removes it
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is read and reported before photos.remove, because removing an entry
				// shifts every later entry down one index.
				Constant.newUrls.remove(photos.get(position));
				listener.onPhotoRemoved(photos.get(position));
				photos.remove(position);
				// Reports the size after removal; for example, 3 photos become 2.
				listener.onPhotoCountChanged(photos.size());
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

}
