/*
 * Runs the main forum screen: it shows a splash layout, swaps in a tabbed list of either the
 * user's collected forums or all categories, and checks once a day for a newer app build. Cached
 * rows are read from HupuDatabaseHelper in onStart, and a worker thread refreshes them from
 * HupuHttpConnection when the data is empty or stale. Worker threads never touch views; they write
 * the shared list fields and post a message code, and the Handler built in initHandler applies the
 * change on the UI thread. The update check fills content, uri and length and posts
 * CHECK_OUT_VERSION. Accepting the update starts DownloadService, whose broadcast leads back to
 * installApk through DownloadReceiver.
 */
package com.welrozo.sns.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.delegate.CategoryAdapter;
import com.welrozo.sns.data.delegate.ForumAdapter;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSCategory;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.service.DownloadService;
import com.welrozo.sns.ui.component.HupuSNSNavigationBar;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HupuBBSActivity extends BaseActivity{

	private HupuHttpConnection httpConnection;
	private Handler handler;
	private LinearLayout navigationBar;
	private ListView listView;
	private ArrayList<HupuBBSCategory> hupuBBSCategorys;
	private CategoryAdapter categoryAdapter; 
	
	private ArrayList<HupuBBSForum> userForum;
	private ForumAdapter forumAdapter;
	
	/**
	 * Makes init run only once per instance, so later onStart calls keep the main layout and its
	 * listeners instead of rebuilding them.
	 */
	private boolean hasInit = false;
	
	private HupuDatabaseHelper databaseHelper;
	/**
	 * Exactly one of isAllCategory and isUserForum is true; onCreate sets them as opposites and
	 * both click branches flip them together.
	 */
	private boolean isAllCategory = false;
	
	private boolean isUserForum = false;
	/**
	 * Preference keys for the last refresh time; the key chosen depends on which tab is active, so
	 * each list goes stale on its own.
	 */
	private final String user_forums_update_time = "user_forums_update_time";
	private final String all_category_update_time = "all_category_update_time";
	
	private final String check_out_version = "check_out_app_version";
	
	/**
	 * Filled by the checkOutVersion thread before it posts CHECK_OUT_VERSION, then read by the
	 * handler; the message itself carries no data.
	 */
	private String content;
	private String uri;
	private int length;
	private static final int CHECK_OUT_VERSION = 999;
	private DownloadReceiver receiver;
	
	private boolean install = true; //安装包仅提示一次
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HupuBBSLoginInfo.getInstance();
		setContentView(R.layout.splash);
		initHandler();
		
		httpConnection = HupuHttpConnection.getInstance();
		
		databaseHelper = HupuDatabaseHelper.getInstance(HupuBBSActivity.this);
		
		// Must come after initHandler, because the worker threads started below post to handler.
		settings.clearCache(HupuBBSActivity.this, 2f);//清除未用缓存
		
		isUserForum = HupuBBSLoginInfo.getInstance().isLogin();
		// A logged-in user starts on their collected forums and everyone else starts on all
		// categories.
		isAllCategory = !isUserForum;
		
		checkOutVersion();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		userForum = databaseHelper.queryAllUserForum(HupuBBSLoginInfo.getInstance().getUid()); //用户登录之后用UID作为查找表
		hupuBBSCategorys = databaseHelper.queryAllCategory();
		
		// init must run before the freshness check, because startThreadToUpdateList ends in
		// updateScreen, which needs the adapters that init's first message creates.
		if(!hasInit) init();
		
		// 21600000 ms is six hours. An elapsed time between zero and six hours counts as fresh and
		// refreshes only when the active list is empty. A value of zero or of six hours and more
		// always refreshes.
		long spaceTime = settings.getRefreshSpaceTime(HupuBBSActivity.this, isUserForum ? user_forums_update_time : all_category_update_time);
		if (spaceTime > 0 && spaceTime < 21600000L) {
			if ((isAllCategory && hupuBBSCategorys.size() == 0) || (isUserForum && userForum.size() == 0)){
				//已登录而请求出错时数据库是空的
				startThreadToUpdateList();
			}
		}else {
			startThreadToUpdateList();
		}
		
		String path = getIntent().getStringExtra("install_apk");
		// install flips to false after the first prompt, so later onStart calls with the same
		// launch intent don't reopen the installer.
		if (path != null && path.endsWith(".apk") && install) {
			installApk(path);
			install = !install;
		}
	}
	
	/**
	 * Runs the network fetch off the UI thread for whichever tab is active. It replaces the list
	 * field, saves it to the database, stamps the update time, and then calls updateScreen so the
	 * UI thread rebinds the adapter.
	 */
	private void startThreadToUpdateList(){
		new Thread(){
			public void run() {
				if(isUserForum){
					userForum = httpConnection.getUserForum
					(HupuBBSActivity.this, settings.getApiHostPath(HupuBBSActivity.this, "apiHostPath", "www.sports-bbs.example")+"getusercollectedboards?", 
							HupuBBSLoginInfo.getInstance().getUid(), handler);
					databaseHelper.saveUserForums(userForum);
					settings.setUpdateTime(HupuBBSActivity.this, user_forums_update_time);
					// An empty result is still saved and timestamped, so the toast is the only
					// sign to the user that nothing came back.
					if (userForum.size() == 0){
						sendMessage(SHOW_TOAST, "您还没有收藏版块，请点击“所有版块”，到自己喜欢的版块里点击“收藏”即可.");
					} 
				}else if(isAllCategory){
					hupuBBSCategorys = httpConnection.getAllCategory
							(HupuBBSActivity.this, settings.getApiHostPath(HupuBBSActivity.this, "apiHostPath", "www.sports-bbs.example")+"getboards?", handler);
					databaseHelper.saveCategory(hupuBBSCategorys);
					settings.setUpdateTime(HupuBBSActivity.this, all_category_update_time);
					
					if (hupuBBSCategorys.size() == 0)
						sendMessage(SHOW_TOAST, "您帐号的版块分类为空，我们正在解决中!");
				}
				updateScreen();
			}
		}.start();
	}
	
	/**
	 * Wraps the text under the "hint" key, which the SHOW_TOAST case reads back.
	 */
	private void sendMessage(int what, String hint){
		Message msg = new Message();
		msg.what = what;
		Bundle bundle = new Bundle();
		bundle.putString("hint", hint);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void showLoading(){
		Message msg = new Message();
		msg.what = SHOW_LOADING;
		handler.sendMessage(msg);
	}
	
	/**
	 * Runs on the UI thread that creates it, in onCreate. Every view change posted from the worker
	 * threads goes through this switch.
	 */
	private void initHandler(){
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_LOADING:
					showConnectStatus(HupuBBSActivity.this, getWindow().getDecorView().findViewById(android.R.id.content),navigationBar);
					break;
				case SHOW_LOGIN_OFF:
					showLoginOffHint();
					break;
				case SHOW_TOAST:
					showToast(msg.getData().getString("hint"));
					break;
				case INSTALL_APK:
					installApk(msg.getData().getString("apkUpdate"));
					break;
				// Builds a new adapter over the cached list. The UPDATE_* cases below only reset
				// the data on the existing adapter, so one of these cases must run first.
				case Constant.UPDATE_CATEGORY_FIRST:
					//读取缓存的数据
					initAllCategory();
					break;
				case Constant.UPDATE_USER_FORUM_FIRST:
					//显示用户收藏的版块
					initUserForums();
					break;
				case Constant.UPDATE_CATEGORY:
					//刷新后更新内容列表
					categoryAdapter.setHupuBBSCategorys(hupuBBSCategorys);
					categoryAdapter.notifyDataSetChanged();
					dismissShowConnect();
					break;
				case Constant.UPDATE_USER_FORUM:
					//更新内容列表
					forumAdapter.setHupuBBSForums(userForum);
					forumAdapter.notifyDataSetChanged();
					dismissShowConnect();
					break;
				case CHECK_OUT_VERSION:
					showVersionDialog(content, uri, length);
					break;
				case Constant.SHOW_TOAST_NET_INFO:
					showToast(PreferenceStore.getInstance(HupuBBSActivity.this).getHintInfo("net_hint_info", ""));
					break;
				}
			};
		};
	}
	
	/**
	 * Replaces the splash layout with the main one, wires the two tab buttons, and queues the
	 * first adapter build for the active tab.
	 */
	private void init(){
		hasInit = true;
		setContentView(R.layout.main);
		if (settings.isNewUser(HupuBBSActivity.this))
			settings.saveUserInfo(HupuBBSActivity.this, false);
		
		navigationBar = (LinearLayout) findViewById(R.id.navigationbar);
		navigationBar.addView(HupuSNSNavigationBar.getInstance().getNavigationBar(HupuBBSActivity.this,getResources().getString(R.string.home_title),HupuSNSNavigationBar.MAIN_SCREEN));
		
		final Button user_forum = (Button) findViewById(R.id.user_forum);
		final Button all_category = (Button) findViewById(R.id.all_category);
		
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.user_forum:
					if (!isUserForum) {
						if (HupuBBSLoginInfo.getInstance().isLogin()) {
							isUserForum = true;
							isAllCategory = false;
							
							user_forum.setBackgroundResource(R.drawable.tabbar_left_select);
							user_forum.setTextColor(0xffffffff);
							all_category.setBackgroundResource(R.drawable.tabbar_right_nom);
							all_category.setTextColor(getResources().getColor(R.color.category_list_text));
							initUserForums();
							
							// A missing cache for the newly chosen tab shows the loading overlay
							// and fetches right away, instead of waiting for the next onStart.
							if (userForum.size() == 0) {
								showLoading();
								startThreadToUpdateList();
							}
						}else{
							showLoginOffHint();
						}
					}
					break;
					
				case R.id.all_category:
					if(!isAllCategory){
						isUserForum = false;
						isAllCategory = true;
						
						all_category.setBackgroundResource(R.drawable.tabbar_right_select);
						all_category.setTextColor(0xffffffff);
						user_forum.setBackgroundResource(R.drawable.tabbar_left_nom);
						user_forum.setTextColor(getResources().getColor(R.color.category_list_text));
						initAllCategory();
						if (hupuBBSCategorys.size() == 0) {
							showLoading();
							startThreadToUpdateList();
						}
					}
					break;
				}
			}
		};
		
		user_forum.setOnClickListener(listener);		
		all_category.setOnClickListener(listener);	
		
		//已登录的新用户点击我的版块时缺省默认为我的版块界面，未登录的新用户点击我的版块时默认为所有版块界面
		if(HupuBBSLoginInfo.getInstance().isLogin()){//已经登录
			user_forum.setBackgroundResource(R.drawable.tabbar_left_select);
			user_forum.setTextColor(0xffffffff);
			all_category.setBackgroundResource(R.drawable.tabbar_right_nom);
		}else{
			all_category.setBackgroundResource(R.drawable.tabbar_right_select);
			all_category.setTextColor(0xffffffff);
			user_forum.setBackgroundResource(R.drawable.tabbar_left_nom);
		}
		
		Message msg = new Message();
		if(isAllCategory){
			msg.what = Constant.UPDATE_CATEGORY_FIRST;
		}else if(isUserForum){
			msg.what = Constant.UPDATE_USER_FORUM_FIRST;
		}
		// The message is handled only after init and onStart return on the UI thread, so listView,
		// assigned just below, is set by the time initAllCategory or initUserForums runs.
		handler.sendMessage(msg);
		
		//在能读到本地数据库时显示
		listView = (ListView) findViewById(R.id.allcategorylist);
		listView.setDivider(null);
		listView.setDividerHeight(0);
	}
	
	/**
	 * Picks the refresh code from the tab that is active when the fetch finishes, not when it
	 * started.
	 */
	private void updateScreen(){
		Message msg = new Message();
		if(isAllCategory){
			msg.what = Constant.UPDATE_CATEGORY;
		}else if(isUserForum){
			msg.what = Constant.UPDATE_USER_FORUM;
		}
		
		handler.sendMessage(msg);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Doesn't call super for the back key, so leaving goes through the confirmation dialog's
		// positive button, which calls finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showDialog() {
		new AlertDialog.Builder(HupuBBSActivity.this).setMessage("确定退出星辰体育论坛？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}
	
	private void initUserForums() {
		forumAdapter = new ForumAdapter(HupuBBSActivity.this, userForum);
		listView.setAdapter(forumAdapter);
	}
	
	private void initAllCategory() {
		categoryAdapter = new CategoryAdapter(HupuBBSActivity.this, hupuBBSCategorys);
		listView.setAdapter(categoryAdapter);
	}
	
	/**
	 * Limits the update check to once per calendar day. It compares the year, month and day of the
	 * stored check time with now, so a check at 23:59 and another at 00:01 both run. The time is
	 * stored only when the reply has a "result" object, so failed or malformed replies are retried
	 * on the next launch.
	 */
	private void checkOutVersion(){
		new Thread() {
			public void run() {
				try {
					long spaceTime = PreferenceStore.getInstance(HupuBBSActivity.this).getLong(check_out_version, 0);
					
					//一天内只检查一次
					Date lastCheckOutDate = new Date(spaceTime);
					Date nowDate = new Date();
					if(lastCheckOutDate.getYear() != nowDate.getYear() 
							|| lastCheckOutDate.getMonth() != nowDate.getMonth() 
							|| lastCheckOutDate.getDate() != nowDate.getDate()){
						
						onEvent(HupuBBSActivity.this,"autoCheckOut");
						
						PackageManager packageManager = getPackageManager();
						PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
						String version = packInfo.versionName;
						String versionInfo = httpConnection.checkOutAppVersion
								(HupuBBSActivity.this, settings.getHttpPath(HupuBBSActivity.this, "apkUpdate", "www.sports-bbs.example")+"majorupdate?version="+version, handler);
						try {
							
							JSONObject object = new JSONObject(versionInfo);
							if(object.has("result")){
								settings.setUpdateTime(HupuBBSActivity.this, check_out_version);
								JSONObject info = object.getJSONObject("result");
								if (info.has("update") && info.getInt("update") == 1) {
									onEvent(HupuBBSActivity.this,"autoCheckOutUpdate");
									content = info.getString("content");
									uri = info.getString("download");
									// The server sends length as a string, so it is parsed before
									// being passed to DownloadService.
									length = Integer.valueOf(info.getString("length"));
									Message msg = new Message();
									msg.what = CHECK_OUT_VERSION;
									handler.sendMessage(msg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void showVersionDialog(String content, final String uri, final int length){
		new AlertDialog.Builder(HupuBBSActivity.this).setMessage(content)
		.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download runs on a new thread. The receiver is registered at most once, so
				// pressing update again doesn't stack receivers.
				new Thread(){
					public void run() {
						onEvent(HupuBBSActivity.this,"autoCheckOutAndUpdate");
						
						if (receiver == null) {
							receiver = new DownloadReceiver();
							IntentFilter filter = new IntentFilter();
							// The same action string goes to the service as "serviceName" below,
							// so the broadcast it sends back matches this filter.
							// DownloadService.PERMISSION limits which senders are delivered.
							filter.addAction("com.welrozo.sns.service.DownloadService_auto");
							HupuBBSActivity.this.registerReceiver(receiver, filter, DownloadService.PERMISSION, null);
						}
						
						Intent intent = new Intent(HupuBBSActivity.this,DownloadService.class);
						intent.putExtra("className","com.welrozo.sns.activity.HupuBBSActivity");
						intent.putExtra("serviceName","com.welrozo.sns.service.DownloadService_auto");
						intent.putExtra("apkUpdate",uri);
						intent.putExtra("length",length);
						HupuBBSActivity.this.startService(intent);
					};
				}.start();
			}
		}).setNegativeButton("稍后再说", null).show();
	}
	
	/**
	 * Forwards the finished download's bundle to the handler. INSTALL_APK reads the same
	 * "apkUpdate" key, and an empty path is dropped here.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String filePath = bundle.getString("apkUpdate");
			if(filePath.length() > 0){
				Message msg = new Message();
				msg.what = INSTALL_APK;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Opens the system package installer on a file URI with the APK MIME type.
	 * FLAG_ACTIVITY_NEW_TASK lets the same call be made from the handler and from onStart.
	 */
	private void installApk(String filename){
		File file = new File(filename);  
		Intent intent = new Intent();  
       // 执行动作  
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       intent.setAction(Intent.ACTION_VIEW);  
       // 执行的数据类型  
       String type = "application/vnd.android.package-archive";
       intent.setDataAndType(Uri.fromFile(file), type);
       startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is created only after an update is accepted, so it is unregistered only
		// when it exists.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
