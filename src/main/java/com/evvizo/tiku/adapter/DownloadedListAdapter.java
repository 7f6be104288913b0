/*
 * Lists finished downloads: each row shows the file name and the size in megabytes. The open icon
 * starts MediaPlayActivity in local-play mode, and a long press asks before deleting. A delete
 * first removes the record through a DownloadDbHelper for the current user's database. Only after
 * that succeeds does it drop the id from Constant.downloaded, delete the local file through
 * FileUtil, remove the row and refresh. The list may be null; it then counts as empty until
 * addDownload creates it.
 */
package com.evvizo.tiku.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.MediaPlayActivity;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.until.FileUtil;
import com.evvizo.tiku.until.ToastUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadedListAdapter extends BaseAdapter {
    private Context context;
    private List<Download> downloads;
	/**
	 * A field that is overwritten on every getView call, so it only ever holds the size text of
	 * the row bound last.
	 */
	private String sizeText;

    public DownloadedListAdapter(Context context,List<Download> downloads) {
        this.context = context;
        this.downloads = downloads;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        if(downloads == null) {
            return 0;
        }
        return downloads.size();
    }
 
    @Override
    public Object getItem(int position) {
        if(downloads == null) return null;
        return downloads.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        if(downloads == null) return 0;
        return position;
    }

    /**
     * The list is created on the first add when the adapter was built with null, and the notify
     * makes the ListView redraw with the new row.
     */
    public void addDownload(Download download) {
        if(downloads == null) {
            downloads = new ArrayList<>();
        }
        downloads.add(download);
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ViewHolder holder;
        // Each recycled row is inflated and searched once; its views are then cached in the tag
        // and reused on later binds.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.vedioed_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.tv_size);
            holder.openButton=(ImageView)convertView.findViewById(R.id.open);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }


        holder.nameView.setText(downloads.get(position).getFilename());
        DecimalFormat df = new DecimalFormat("0.00");
        // The end value is read as bytes and divided by 1024 twice to get megabytes; for example,
        // 5,242,880 gives 5.0, shown as "5.00MB".
        sizeText = df.format(new BigDecimal(downloads.get(position).getEnd()/1024.f/1024));
        holder.sizeView.setText(sizeText + "MB");
        
		// Listeners are set again on every bind because a recycled row may now show another
		// position; the new listener replaces the old one.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				confirmDelete(position);
				return true;
			}
		});

		holder.openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MediaPlayActivity.class);
				// The download id goes to the player as videoId; the same id is the key in
				// Constant.downloaded and the argument to FileUtil.deleteFile.
				intent.putExtra("videoId", downloads.get(position).getId());
				// The isLocalPlay flag tells the player to use the downloaded file.
				intent.putExtra("videoText", downloads.get(position).getFilename());
				intent.putExtra("isLocalPlay", true);
				context.startActivity(intent);
			}
		});

        return convertView;
    }

	/**
	 * The context is cast to Activity here, so the adapter must be built with an Activity for the
	 * dialog to open.
	 */
	private void confirmDelete(final int position){
		Activity activity = (Activity)context;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("是否删除该视频");
		builder.setPositiveButton(com.evvizo.tiku.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The database name joins a fixed prefix with Constant.USERNAME, so download
				// records are kept apart by user name.
				DownloadDbHelper dao = new DownloadDbHelper(context,"downloadhszgks_"+Constant.USERNAME);
				// The record is deleted first; the map, the file and the row are cleaned up only
				// in onSuccess, so a failed delete changes nothing and shows the error.
				dao.deleteById(downloads.get(position).getId(),new OperationCallback(){

					@Override
					public void onSuccess() {
						//移除静态常量中的该文件
						Constant.downloaded.remove(downloads.get(position).getId());
						//删除本地文件
						FileUtil.deleteFile(downloads.get(position).getId());
						//移除列表
						downloads.remove(position);
						// Called after the removal so that getCount and the rows shown match the
						// shortened list.
						notifyDataSetChanged();

						ToastUtil.showToast(context,"删除成功");
					}

					@Override
					public void onFailure(String error) {
						ToastUtil.showToast(context, error);
					}

				});

			}
		});
		builder.setNegativeButton(com.evvizo.tiku.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.create().show();

	}
 
    /**
     * Caches a row's open icon, name view and size view so that getView skips findViewById on
     * reuse.
     */
    public final class ViewHolder {
		private ImageView openButton;
        private TextView nameView;
		private TextView sizeView;
    }
}
