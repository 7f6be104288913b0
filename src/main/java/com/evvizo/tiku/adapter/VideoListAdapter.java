/*
 * Shows the online video catalogue: each row has the teacher, the date, the title, an avatar
 * loaded through Volley's ImageLoader and a cover loaded through Glide. A tap on the cover or a
 * confirmed download first asks the server through checkAndDownload. A "200" result then either
 * plays the video or calls startDownload, while "900011" or "900017" clears Constant.TOKENS and
 * broadcasts "action_demo_delete2". startDownload writes a database record, then starts the
 * download, hands it to the running service, or queues it at status 300 when two tasks are already
 * running. Server errors reach errorCallback, which stores the message and code and posts to a
 * Handler that shows a toast. Volley transport errors show a generic message only while no server
 * error text has been stored.
 */
package com.evvizo.tiku.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.MediaPlayActivity;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.CodeResult;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.Result;
import com.evvizo.tiku.model.VideoList;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.service.RedioDownLoadService;
import com.evvizo.tiku.until.DateUtil;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.VolleyUility;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

	private Context context;
	private List<VideoList> videos;
	/**
	 * The app-wide Volley ImageLoader from the TiKu singleton, used for teacher avatars.
	 */
	private ImageLoader imageLoader;
	private PrefsHelper settingsManager;
	private DownloadDbHelper downloadDao;
	/**
	 * Computed when a row is first inflated and applied to the cover view, giving every cover the
	 * same fixed size.
	 */
	private int imageWidth, imageHeight;

	public VideoListAdapter(Context context, List<VideoList> list) {
		this.context = context;
		videos = list;
		settingsManager = PrefsHelper.getInstance();
		downloadDao = new DownloadDbHelper(context,"downloadhszgks_"+Constant.USERNAME);
		imageLoader = TiKu.getInstance().getImageLoader();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		if (videos == null) {
			return 0;
		}

		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		if (videos == null) {
			return null;
		} else {
			return videos.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		if (videos == null) {
			return 0;
		} else {
			return position;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.vedioitem, parent, false);
			holder.teacherName = (TextView) convertView.findViewById(R.id.text1);
			holder.dateText = (TextView) convertView.findViewById(R.id.date);
			holder.titleText = (TextView) convertView.findViewById(R.id.vidoName);
			holder.teacherImage = (ImageView) convertView.findViewById(R.id.teacher_image);
			holder.coverImage = (ImageView) convertView.findViewById(R.id.image);
			holder.loadButton = (TextView) convertView.findViewById(R.id.load);

			// 设置视频封面大小
			imageWidth = TikuUtil.getScreenWidth(context) - 20;
			imageHeight = (imageWidth * 40) / 73;// 高宽比为40:73
			setViewSize(holder.coverImage, imageWidth, imageHeight);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.teacherName.setText(videos.get(position).getTeacher());// 设置教师名称
		holder.dateText.setText(DateUtil.formatDate(videos.get(position).getCreated_at()));//设置创建时间
		holder.titleText.setText(videos.get(position).getVideoname());// 设置视频名称

		//设置头像
		holder.teacherImage.setTag(videos.get(position).getTeacher_image());
		imageLoader.get(videos.get(position).getTeacher_image(),VolleyUility.getTagImageListener(holder.teacherImage));


		// Glide shows the loading drawable while the cover is fetched and the error drawable if
		// the fetch fails.
		com.bumptech.glide.Glide.with(context).load(videos.get(position).getLarge_image()).placeholder(R.drawable.loading)
				.error(R.drawable.error).into(holder.coverImage);

		// Mode 0 asks checkAndDownload to play the video once the server allows it.
		holder.coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndDownload(position,0);
			}
		});
		// 下载监听事件
		holder.loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDownload(position);
			}
		});

		return convertView;
	}

	/**
	 * The dialog stands before any server call; only the OK button goes on to checkAndDownload in
	 * mode 1.
	 */
	private void confirmDownload(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle("是否下载");
		builder.setPositiveButton(com.evvizo.tiku.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkAndDownload(position,1);
			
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
	 * The current time in milliseconds becomes the record's time value. The in-memory checks run
	 * only after insertDownload succeeds, and they look up the video URI first in
	 * Constant.downloads and then in Constant.downloaded.
	 */
	private void startDownload(final int position) {

		final long id = System.currentTimeMillis();//当前时间的时间戳
		downloadDao.insertDownload(videos.get(position).getVideouri(), id,videos.get(position).getVideoname(),new OperationCallback() {

			@Override
			public void onSuccess() {

				if(Constant.downloads.get(videos.get(position).getVideouri())!=null){
					ToastUtil.showToast(context,"已存在下载任务");
				}else if(Constant.downloaded.get(videos.get(position).getVideouri())!=null){
					ToastUtil.showToast(context,"文件已下载完成");
				}else{
					final Download download = new Download();
					download.setId(videos.get(position).getVideouri());
					download.setTime(id);
					download.setFilename(videos.get(position).getVideoname());
					ToastUtil.showToast(context,"已添加到下载列表");
					// There are three cases. If no service is running, it is started with status
					// 200. If it runs fewer than two tasks, it gets a "startDownLoader" broadcast.
					// Otherwise the item is stored at 300, which the downloading list shows as
					// waiting.
					if(!RedioDownLoadService.isRunning){
						download.setVediostatus(200);
						Constant.downloads.put(videos.get(position).getVideouri(),download);
						Intent intent = new Intent(context, RedioDownLoadService.class);
						intent.putExtra("fileid", videos.get(position).getVideouri());
						context.startService(intent);
					}else if(RedioDownLoadService.downloadTasks.size() < 2){
						download.setVediostatus(200);
						Constant.downloads.put(videos.get(position).getVideouri(),download);
						Intent broadIntent = new Intent();
						broadIntent.setAction("startDownLoader");
						broadIntent.putExtra("fileid", videos.get(position).getVideouri());
						context.sendBroadcast(broadIntent);
					}else{
						download.setVediostatus(300);
						Constant.downloads.put(videos.get(position).getVideouri(),download);
					}
				}

			}

			@Override
			public void onFailure(String error) {
			}
		});

	}

	/**
	 * This overwrites the view's existing LayoutParams, so the view must already have params; here
	 * it comes from a row inflated with its parent.
	 */
	private void setViewSize(View view, int imageWidth, int imageHeight) {
		ViewGroup.LayoutParams imageViewParams = view.getLayoutParams();
		imageViewParams.height = imageHeight;
		imageViewParams.width = imageWidth;
		view.setLayoutParams(imageViewParams);
	}

	/**
	 * The device is checked with verifyEquipment; the integer result code 200 opens the player
	 * with the video URI and name. Codes 90001 and 900017 clear the token and broadcast
	 * "action_demo_delete2", and any other code shows the server text.
	 */
	private void checkAndPlay(final int position) {
		Response.Listener<CodeResult> listener = new Response.Listener<CodeResult>() {
			@Override
			public void onResponse(CodeResult response) {
				handleResult(response);
			}

			public void handleResult(CodeResult results) {

				if (results.getResultcode() == 200) {
					Intent intent = new Intent(context, MediaPlayActivity.class);
					intent.putExtra("videoId", videos.get(position).getVideouri());
					intent.putExtra("videoText",videos.get(position).getVideoname());
					context.startActivity(intent);

				}else if(results.getResultcode() == 90001 || results.getResultcode() == 900017){
					Constant.TOKENS = "";
					Intent intent = new Intent();
					intent.setAction("action_demo_delete2");
					context.sendBroadcast(intent);
				}else{
					ToastUtil.showToast(context, results.getResult());
				}
			}
		};

		ApiManager.getInstance().getConfigStore().verifyEquipment(listener, volleyErrorListener, errorCallback);

	}

	/**
	 * i chooses the action taken after a "200" response: 0 plays the video and 1 starts a
	 * download; any other value does nothing. A null response is ignored, and the codes are
	 * compared as strings.
	 */
	private void checkAndDownload(final int position, final int i) {
		Response.Listener<Result> listener = new Response.Listener<Result>() {
			@Override
			public void onResponse(Result response) {
				handleResult(response);
			}

			public void handleResult(Result results) {
				if (results != null) {
					if(results.getResultcode().equals("200") ) {
						if (i == 0) {
							playVideo(position);
						} else if (i == 1) {
							startDownload(position);
						}
					}else if(results.getResultcode().equals("900011")||results.getResultcode().equals("900017")){
						Constant.TOKENS = "";
						Intent intent = new Intent();
						intent.setAction("action_demo_delete2");
						context.sendBroadcast(intent);
					}else{
						ToastUtil.showToast(context, (String) results.getResult());
					}
				}
			}
		};

		// The video URI and type are sent to the server. Failures go either to volleyErrorListener
		// for transport errors or to errorCallback for server errors.
		ApiManager.getInstance().getConfigStore().uploadVideoData(videos.get(position).getVideouri(), videos.get(position).getType(), listener, volleyErrorListener, errorCallback);
	}

	/**
	 * Streams by URI: unlike the downloaded list, no "isLocalPlay" extra is set.
	 */
	public void playVideo(int Position){
		Intent intent = new Intent(context, MediaPlayActivity.class);
		intent.putExtra("videoId", videos.get(Position).getVideouri());
		intent.putExtra("videoText",videos.get(Position).getVideoname());
		context.startActivity(intent);
	}
	
	public final class ViewHolder{
		private ImageView teacherImage;
		private ImageView coverImage;
        private TextView teacherName;
		private TextView dateText;
		private TextView titleText;
		private TextView loadButton;
    }

	/**
	 * Built without a Looper, so it runs on the thread that created the adapter. errorCallback
	 * posts message 1 so that the toast and the token broadcast happen there.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					ToastUtil.showToast(context, errorMessage);
					// These are the same token-expiry codes that checkAndDownload handles: the
					// token is cleared and "action_demo_delete2" is broadcast.
					if(errorCode.equals("900011") || errorCode.equals("900017")){
						Constant.TOKENS = "";
						Intent intent = new Intent();
						intent.setAction("action_demo_delete2");
						context.sendBroadcast(intent);
					}
					break;
			}

		}
	};


	/**
	 * Written by errorCallback before it posts to the Handler, which reads them back;
	 * volleyErrorListener also reads errorMessage to decide whether to show its own toast.
	 */
	private String errorMessage = "";
	private String errorCode = "";
	private CommonUtils.ErrorCallback errorCallback =
			new CommonUtils.ErrorCallback() {
				@Override
				public void onError(ErrorResult error) {
					errorMessage = error.getResult();
					errorCode = error.getResultCode();
					messageHandler.sendEmptyMessage(1);
				}
			};

	/**
	 * The generic HTTP error toast and the log line appear only while errorMessage is empty, so a
	 * server message already stored by errorCallback is not followed by a second toast.
	 */
	private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Activity activity = (Activity)context;
			if (null != activity && errorMessage.equals("")) {
				Toast.makeText(activity, activity.getString(R.string.http_error),
						Toast.LENGTH_LONG).show();
				Log.e("volley", error.toString());

			}
		}
	};

}
