/*
 * Main screen: a tab host with five tabs, each showing a fragment class from TabEntity. onCreate
 * opens the user's download database and queues a handler message that registers a logout receiver
 * for ACTION_DELETE. It then builds the tabs, starts a local DRM server whose port goes into
 * Constant.port, and on Android M and later asks for the boot permission. Chosen results are
 * passed on to the "two" and "four" tab fragments. onDestroy updates unfinished downloads, clears
 * shared Constant collections and unregisters the receiver.
 */
package com.evvizo.tiku.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.evvizo.tiku.R;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DownloadDbHelper;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.model.TabEntity;
import com.evvizo.tiku.service.RedioDownLoadService;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.FragmentTabHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements TabHost.OnTabChangeListener {
	private static final String			TAG					= "MainActivity";


	/**
	 * Time in ms of the last Back press that showed the exit toast; it starts at 0, so the first
	 * press always shows the toast.
	 */
	private long							lastBackPressTime;
	private List<TabEntity>					tabEntities;
	private FragmentManager					fragmentManager;
	private LayoutInflater					inflater;
	private FragmentTabHost					tabHost;
	private PrefsHelper preferences;
	private LogoutReceiver					logoutReceiver;
	public static final String				ACTION_DELETE		= "action_demo_delete2";
	public static final String				ACTION_LAYOUT		= "action_demo_layout";
	public static final String				ACTION_MESSAGE_RECEIVED		= "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String				KEY_MESSAGE			= "message";
	public static final String				KEY_EXTRAS			= "extras";
	private DownloadDbHelper				downloadDao;
	private com.bokecc.sdk.mobile.drm.DRMServer				drmHelper;

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		preferences = PrefsHelper.getInstance();
		// The database name ends with Constant.USERNAME, so each user gets a separate download
		// database, fixed when the activity is created.
		downloadDao = new DownloadDbHelper(this,"downloadhszgks_"+Constant.USERNAME);
		inflater = LayoutInflater.from(this);
		this.fragmentManager = getSupportFragmentManager();
		// The receiver is registered by the handler on a later pass of the main looper, not inside
		// onCreate itself, and onDestroy unregisters it.
		handler.sendEmptyMessage(1);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		// setup receives the fragment manager and the container id before initTabs adds any tab.
		tabHost.setup(this,
				fragmentManager, R.id.realtabcontent);
		tabHost.getTabWidget().setDividerDrawable(null);


		this.tabEntities = new ArrayList<TabEntity>();
		tabEntities.add(TabEntity.one);
		tabEntities.add(TabEntity.two);
		tabEntities.add(TabEntity.three);
		tabEntities.add(TabEntity.four);
		tabEntities.add(TabEntity.five);
		initTabs();
		// 初始化本地服务器，记录其端口
		try {
			// If starting the server throws IOException, the error is only printed and
			// Constant.port keeps whatever value it had.
			drmHelper = new com.bokecc.sdk.mobile.drm.DRMServer();
			drmHelper.start();
			Constant.port = drmHelper.getPort();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 监测权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestBootPermission();
		}
	}


	private void requestBootPermission() {
		Log.d("RegisterNextFragment", "checkPermission");
		// Asks only when RECEIVE_BOOT_COMPLETED is not yet granted. If a rationale should be
		// shown, a dialog comes first: OK sends the request and Cancel sends nothing. Both request
		// paths use request code 13.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.RECEIVE_BOOT_COMPLETED)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
				// Show an explanation to the user, then request the
				// permission again.
				new AlertDialog.Builder(this)
						.setMessage(
								getString(R.string.boot_state_permission_not_write))
						.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivityCompat.requestPermissions(MainActivity.this,
												new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED},
												13);
									}
								}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
			} else {
				Log.d("RegisterNextFragment", "requestPermissions");
				// No explanation needed, we can request the
				// permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED},
						13);
			}
		}
	}

	/**
	 * Adds one tab per entry in tabEntities order, each tagged with the entity's string id and
	 * showing its fragment class, then selects the first tab.
	 */
	private void initTabs(){
		int size = tabEntities.size();
		for (int i = 0; i < size; i++) {
			TabEntity tabEntity = tabEntities.get(i);
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabEntity.getStringId()).setIndicator(createTabIndicator(i));
			tabHost.addTab(tabSpec, tabEntity.getClss(), null);
		}
		tabHost.setCurrentTab(0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);
	}

	private View createTabIndicator(int index){
		TabEntity entity = tabEntities.get(index);
		View tabIndicator = inflater.inflate(R.layout.activity_main_item, null);
		((ImageView)tabIndicator.findViewById(R.id.imageview)).setImageResource(entity.getImageId());
		((TextView)tabIndicator.findViewById(R.id.text)).setText(getString(entity.getStrId()));
		return tabIndicator;
	}

	public void setTabHostVisible(boolean visible){
		if(visible){
			tabHost.setVisibility(View.VISIBLE);
		}else{
			tabHost.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals("two")) {
		}
	}


	@SuppressLint("HandlerLeak")
	private Handler	handler	= new Handler() {
		@Override
		public void handleMessage(Message msg) {super.handleMessage(msg);
		// Only message 1 is handled: it creates the logout receiver and registers it for
		// ACTION_DELETE alone.
		switch (msg.what) {
			case 1:
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_DELETE);
				logoutReceiver = new LogoutReceiver();
				registerReceiver(logoutReceiver, filter);
				break;
		}
		}

	};

	/**
	 * Clears the stored login id by writing "0", then starts LoginActivity in a new task with the
	 * old task cleared, so Back cannot return here.
	 */
	private void logout() {
		this.preferences.putString("login_id","0");
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					MainActivity.ACTION_DELETE)) {
				logout();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
		super.onActivityResult(requestCode, resultCode , data);

		// Routing by request and result code: request 0 with result 1 goes to the tab fragment
		// tagged "two", and requests 2, 3 and 4 with RESULT_OK go to the one tagged "four". Any
		// other pair is handled only by super.
		if(requestCode==0){
			if(resultCode==1){
			tabHost.getFragment("two").onActivityResult(requestCode, resultCode,data);
		}}else if(requestCode==2){
			if(resultCode==RESULT_OK){
				tabHost.getFragment("four").onActivityResult(requestCode, resultCode,data);
			}
		}else if(requestCode==3) {
				if(resultCode==RESULT_OK){
					tabHost.getFragment("four").onActivityResult(requestCode, resultCode,data);
				}
		}
else if(requestCode==4){if(resultCode==RESULT_OK){
			tabHost.getFragment("four").onActivityResult(requestCode, resultCode,data);
		}}


	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// 仍在进行的下载任务在数据库中改为状态 300
		if(RedioDownLoadService.downloadTasks != null && RedioDownLoadService.downloadTasks.size() > 0){
			// Each key of the service's downloadTasks is looked up in Constant.downloads, and only
			// entries at status 200 are changed and written back through downloadDao.
			for(String userId : RedioDownLoadService.downloadTasks.keySet()){
				Download download = Constant.downloads.get(userId);
				if(download.getVediostatus() == 200){
					download.setVediostatus(300);
					this.downloadDao.updateDownload(download);
				}
			}
		}
		// These collections are static, so clearing them here empties them for the whole process.
		Constant.videoDirecs.clear();
		Constant.downloads.clear();
		Constant.downloaded.clear();
		this.unregisterReceiver(logoutReceiver);
	}

	/**
	 * 实现双击返回事件
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Worked case: a press at 10000 ms after a toast at 9000 ms finishes the activity. At
			// 12500 ms the gap is 3500, so the toast shows again and the time resets. Back is
			// always consumed here.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		// Only request code 11 is handled. Whatever the grant results, it passes a result code of
		// -1 (equal to RESULT_OK) and an empty Intent to the "four" tab fragment.
		case 11: {

			Intent i = new Intent();
			tabHost.getFragment("four").onActivityResult(11, -1,i);
			break;
		}
		default:
		}
	}


}
