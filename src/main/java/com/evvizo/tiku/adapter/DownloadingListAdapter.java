/*
 * Lists downloads in progress or waiting, driven by two status codes: 200 for downloading and 300
 * for waiting. The status sets the icon, the size text and what a tap on the icon does. Shared
 * state lives in the static Constant.downloads map and in RedioDownLoadService's static isRunning
 * flag and downloadTasks map, and reloadDownloads rebuilds the list from Constant.downloads.
 * Starting a waiting item launches the service with a fileid extra, or, if the service is running
 * and has fewer than two tasks, sends a "startDownLoader" broadcast. Pausing stops the task, marks
 * the item 300 and saves it; deleting removes the database record first and then stops the task,
 * drops the map entry and deletes the file.
 */
package com.evvizo.tiku.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.callback.DownloadCallback;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.service.RedioDownLoadService;
import com.evvizo.tiku.until.FileUtil;
import com.evvizo.tiku.until.ToastUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadingListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor replaces this list with its argument, and getCount has no null check, so the
     * list passed in must not be null.
     */
    private List<Download> downloads =new ArrayList<>();

	private DownloadCallback listener;
	/**
	 * Built once per adapter for the current user's database; the pause path uses it to save the
	 * waiting status.
	 */
	private DownloadDbHelper downloadDao;
	/**
	 * startSizeText, endSizeText and currentStatus are fields that each getView call overwrites,
	 * so they hold only the values of the row bound last.
	 */
	private	String startSizeText;
	private	String endSizeText;
    private int currentStatus;


    public DownloadingListAdapter(Context context,List<Download> downloads,DownloadCallback listener) {
        this.context = context;
        this.downloads = downloads;
        this.listener = listener;
        downloadDao = new DownloadDbHelper(context,"downloadhszgks_"+Constant.USERNAME);
    }
 
    @Override
    public int getCount() {
        return downloads.size();
    }
 
    @Override
    public Object getItem(int position) {
        return getDownload(position);
    }

	public Download getDownload(int position){
		return downloads.get(position);
	}
    
 
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Empties the list in place and refills it with every entry of Constant.downloads, logging
     * each item's status and start/end values before redrawing.
     */
    public void reloadDownloads(){
		downloads.clear();
		for(String key : Constant.downloads.keySet()){
			downloads.add(Constant.downloads.get(key));
			Log.e("Constant.downloads", Constant.downloads.get(key).getVediostatus()+"");
			Log.e("progress", Constant.downloads.get(key).getStart()+"---"+Constant.downloads.get(key).getEnd());
		}
		notifyDataSetChanged();
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.vedio_item, parent, false);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.down_progress);
            holder.nameText = (TextView) convertView.findViewById(R.id.textView);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_downstyle);
            holder.sizeText = (TextView) convertView.findViewById(R.id.vedio_size);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.nameText.setText(downloads.get(position).getFilename());
		currentStatus = downloads.get(position).getVediostatus();

		DecimalFormat df = new DecimalFormat("0.00");
		// Start and end bytes are both turned into megabytes; for example, 1,048,576 and 4,194,304
		// give the text "1.00MB/4.00MB".
		startSizeText = df.format(new BigDecimal((downloads.get(position).getStart() / 1024.f / 1024)));
		endSizeText = df.format(new BigDecimal((downloads.get(position).getEnd() / 1024.f / 1024)));

		// When the total is zero, the progress calculation is skipped to avoid dividing by zero.
		// Otherwise the percentage is start*100/end; for example, 1,048,576*100/4,194,304 = 25.
		if(downloads.get(position).getEnd() != 0) {
			holder.progressBar.setProgress((int) ((downloads.get(position).getStart() * 100) / downloads.get(position).getEnd()));
		}
		if(downloads.get(position).getVediostatus() == 200) {//正在下载
			holder.statusIcon.setImageResource(R.drawable.downstop);
			holder.sizeText.setText(startSizeText+"MB/"+endSizeText+"MB");
		} else if (downloads.get(position).getVediostatus() == 300) {//等待下载
			holder.sizeText.setText("等待下载");
			holder.statusIcon.setImageResource(R.drawable.downstart);
		}
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				confirmDelete(position);
				return true;
			}
		});

		// 点击图标切换下载与暂停
		holder.statusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A waiting item is started. The item is set to 200 and written back into
				// Constant.downloads under its id before the service is told about it.
				if(downloads.get(position).getVediostatus() == 300){
					if(RedioDownLoadService.isRunning) {
						// The service allows at most two tasks at once; at that limit the item
						// stays at 300 and only a toast is shown.
						if (RedioDownLoadService.downloadTasks.size() >= 2) {
							ToastUtil.showToast(context, "最多同时下载两个视频");
						} else {
							holder.statusIcon.setImageResource(R.drawable.downstop);
							Download download = downloads.get(position);
							download.setVediostatus(200);
							Constant.downloads.put(download.getId(), download);
							// A running service is told to start another task with a
							// "startDownLoader" broadcast that carries the download id as
							// "fileid".
							Intent broadIntent = new Intent();
							broadIntent.setAction("startDownLoader");
							broadIntent.putExtra("fileid", downloads.get(position).getId());
							context.sendBroadcast(broadIntent);
						}
					}else{
						// If the service is not running, it is started directly with the same
						// "fileid" extra, so the two-task check does not apply here.
						holder.statusIcon.setImageResource(R.drawable.downstop);
						Download download = downloads.get(position);
						download.setVediostatus(200);
						Constant.downloads.put(download.getId(), download);
						Intent intent = new Intent(context,RedioDownLoadService.class);
						intent.putExtra("fileid", downloads.get(position).getId());
						context.startService(intent);

					}
				}else if(downloads.get(position).getVediostatus() == 200){
					// A downloading item is paused and its icon switches back to the start image.
					holder.statusIcon.setImageResource(R.drawable.downstart);
					// An item can be 200 with no running task (e.g. after a restart); then there is
					// nothing to stop.
					if(RedioDownLoadService.downloadTasks.containsKey(downloads.get(position).getId())) {
						RedioDownLoadService.downloadTasks.get(downloads.get(position).getId()).stop();
					}
					// The status is changed on the object held in Constant.downloads, not the list
					// entry. It is then stored back and persisted through updateDownload, so the
					// waiting state is saved to the database.
					Download download = Constant.downloads.get(downloads.get(position).getId());
					download.setVediostatus(300);
					Constant.downloads.put(downloads.get(position).getId(),download);

					downloadDao.updateDownload(download);
				}
			}
		});
        return convertView;
    }
   
    /**
     * The context is cast to Activity for the dialog, so the adapter must be built with an
     * Activity.
     */
    private void confirmDelete(final int position){
		Activity activity = (Activity)context;    
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("是否删除该视频");
		builder.setPositiveButton(com.evvizo.tiku.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each confirmation opens its own helper on the same per-user database name that
				// the constructor uses.
				DownloadDbHelper dao = new DownloadDbHelper(context,"downloadhszgks_"+Constant.USERNAME);
				//当下载状态等于200， 则表示正在下载。需要停止下载进程
                dao.deleteById(downloads.get(position).getId(),new OperationCallback(){

					@Override
					public void onSuccess() {
						// A running task is stopped only after the record is gone, and only when
						// the item is at 200 and the service holds a task for this id.
						if(downloads.get(position).getVediostatus() == 200
								&& RedioDownLoadService.downloadTasks.containsKey(downloads.get(position).getId())) {
							RedioDownLoadService.downloadTasks.get(downloads.get(position).getId()).stop();
						}
						//移除静态常量中的该文件
						Constant.downloads.remove(downloads.get(position).getId());
						//删除本地文件
						FileUtil.deleteFile(downloads.get(position).getId());
						//移除列表
						downloads.remove(position);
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
     * Caches a row's progress bar, name, size text and status icon so that recycled rows skip
     * findViewById.
     */
    public final class ViewHolder {
		private ProgressBar progressBar;
        private TextView nameText;
		private TextView sizeText;
		private ImageView statusIcon;
    }
}
