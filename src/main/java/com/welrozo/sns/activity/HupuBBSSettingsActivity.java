/*
 * Shows the settings list (login or user entry, feedback, update check, about) and drives the
 * app's self-update. init rebuilds the list from the login state on every start and after logout,
 * and item clicks dispatch on each entry's SettingID. The update check runs on a worker thread
 * that fills content, uri and length and then posts CHECK_OUT_VERSION to the main-thread handler,
 * which shows the version dialog. Accepting the dialog starts DownloadService and registers
 * DownloadReceiver, whose broadcast posts INSTALL_APK back through the same handler to open the
 * package installer. The receiver is registered at most once and is unregistered in onDestroy.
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
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.delegate.SettingAdapter;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.data.model.HupuBBSSettings;
import com.welrozo.sns.data.model.HupuBBSSettings.SettingID;
import com.welrozo.sns.service.DownloadService;
import com.welrozo.sns.ui.component.HupuSNSNavigationBar;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HupuBBSSettingsActivity extends BaseActivity{

	private static final int CHECK_OUT_VERSION = 999;
	private static final int HINT_INFO_TOAST = 1001;
	private static final int DISMISS_LOADING = 1000;
	private ArrayList<HupuBBSSettings> settingItems;
	private ListView listView;
	private LinearLayout navigationBar;
	/**
	 * content, uri and length are written by the update-check thread before it posts
	 * CHECK_OUT_VERSION, and are read by the handler when that message runs.
	 */
	private String content;
	private String uri;
	private int length;
	private DownloadReceiver receiver;
	/**
	 * Starts true and is flipped after the first install from the launch intent, so later onStart
	 * calls on the same instance don't reopen the installer.
	 */
	private boolean install = true;

	/**
	 * All UI work requested by worker threads goes through this main-thread handler. INSTALL_APK
	 * and SHOW_LOADING are not declared in this class, so they are inherited from the superclass.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INSTALL_APK:
				installApk(msg.getData().getString("apkUpdate"));
				break;
			case CHECK_OUT_VERSION:
				// The check may finish after the user has left, and this guard avoids building a
				// dialog over a window that is going away.
				if (!isFinishing()) {
					showVersionDialog(content,uri,length);
				}
				break;
			case Constant.SHOW_TOAST_NET_INFO:
				showToast(PreferenceStore.getInstance(HupuBBSSettingsActivity.this)
						.getHintInfo("net_hint_info",""));
				break;
			case DISMISS_LOADING:
				dismissShowConnect();
				break;
			case HINT_INFO_TOAST:
				showToast("感谢您对我们的持续支持，暂时还没有可用更新！");
				break;
			case SHOW_LOADING:
				showConnectStatus(HupuBBSSettingsActivity.this,getWindow().getDecorView().findViewById(android.R.id.content),navigationBar);
				break;
			default:
				break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		navigationBar = (LinearLayout) findViewById(R.id.navigationbar);
		View view = HupuSNSNavigationBar.getInstance().
			getNavigationBar(HupuBBSSettingsActivity.this,getResources().getString(R.string.settings),HupuSNSNavigationBar.SETTINGS_SCREEN);
		navigationBar.addView(view);
	}
	
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the list reflects a login made in HupuBBSLoginActivity once the
		// user returns here.
		init();
		// The path comes from the launching intent and is acted on only if it names an .apk file.
		String path = getIntent().getStringExtra("install_apk");
		if(path != null && path.endsWith(".apk") && install){
			installApk(path);
			install = !install;
		}
	}
	
	private void showDialog(String msg){
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Logout re-initialises the login info, then init rebuilds the list so its first
				// entry becomes the login item again. The cache is cleared on a separate thread to
				// keep database work off the main thread.
				HupuBBSLoginInfo.getInstance().init(handler, HupuBBSSettingsActivity.this);
				init();
				new Thread(){
					public void run() {
						HupuDatabaseHelper.getInstance(HupuBBSSettingsActivity.this).clearCache();
					};
				}.start();
			}
		}).setNegativeButton("取消", null).show();
	}
	
	private void init(){
		settingItems = new ArrayList<HupuBBSSettings>();
		if(HupuBBSLoginInfo.getInstance().isLogin()){
			settingItems.add(new HupuBBSSettings(HupuBBSLoginInfo.getInstance().getUname(),SettingID.HUPU_USER_INFO));
			// When logged in, the settings button is hidden; otherwise it is shown and relabelled
			// as register.
			findViewById(R.id.settings).setVisibility(View.GONE);
		}else{
			settingItems.add(new HupuBBSSettings(getResources().getString(R.string.setting_login),SettingID.HUPU_LOGIN));
			findViewById(R.id.settings).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.settings)).setText(R.string.regist);
		}
		settingItems.add(new HupuBBSSettings(getResources().getString(R.string.setting_feedback),SettingID.HUPU_FEEDBACK));
		settingItems.add(new HupuBBSSettings(getResources().getString(R.string.setting_update),SettingID.HUPU_UPDATE));
		settingItems.add(new HupuBBSSettings(getResources().getString(R.string.setting_about),SettingID.HUPU_ABOUT));
		listView = (ListView) findViewById(R.id.hupu_settings);
		final SettingAdapter adapter = new SettingAdapter(HupuBBSSettingsActivity.this, settingItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes settingItems directly because the adapter was built from the
				// same list: 0 is login or user info, then feedback, update and about.
				HupuBBSSettings setting = settingItems.get(position);
				if(setting.getId() == SettingID.HUPU_LOGIN){
					Intent intent = new Intent();
					intent.setClass(HupuBBSSettingsActivity.this, HupuBBSLoginActivity.class);
					startActivity(intent);
				}else if(setting.getId() == SettingID.HUPU_USER_INFO){
					showDialog("确定退出登录？");
				}else if(setting.getId() == SettingID.HUPU_FEEDBACK){
					feedback();
				}else if(setting.getId() == SettingID.HUPU_UPDATE){
					checkOutUpdate();
				}else if(setting.getId() == SettingID.HUPU_ABOUT){
					about();
				}
			}
		});
	}
	
	/**
	 * 客户意见反馈
	 */
	private void feedback(){
		Intent intent = new Intent(this,HupuBBSPostActivity.class);
		// Feedback opens one fixed thread in the post screen, identified by the tid, name and fid
		// extras.
		intent.putExtra("tid", 3782503L);
		intent.putExtra("name", "意见反馈");
		intent.putExtra("fid", "134");
		startActivity(intent);
	}
	
	/**
	 * 检查更新
	 */
	private void checkOutUpdate(){
		new Thread(){
			public void run() {
				try{
					// The whole check runs off the main thread because it does network I/O, and it
					// touches the UI only through sendMessage.
					onEvent(HupuBBSSettingsActivity.this, "checkOutByUser");
					PackageManager pckManager = getPackageManager();
					PackageInfo packInfo = pckManager.getPackageInfo(getPackageName(), 0);
					String version =  packInfo.versionName;
					sendMessage(SHOW_LOADING);
					// settings is inherited; it supplies the host stored under "apkUpdate",
					// falling back to the given default, and the installed versionName is appended
					// as the query.
					String host = settings.getHttpPath(HupuBBSSettingsActivity.this, "apkUpdate", "www.sns.example");
					String result = HupuHttpConnection.getInstance().checkOutAppVersion(HupuBBSSettingsActivity.this,host +"update?version="+version,handler);
					// Loading is dismissed before parsing, so the indicator also closes when the
					// response turns out to be malformed JSON.
					sendMessage(DISMISS_LOADING);
					JSONObject jObj = new JSONObject(result);
					// Expected shape:
					// {"result":{"update":1,"content":...,"download":...,"length":"..."}}. An
					// update value of 1 shows the dialog, any other value shows the no-update
					// toast, and a missing key shows nothing.
					if(jObj.has("result")){
						JSONObject info = jObj.getJSONObject("result");
						if(info.has("update")){
							if(info.getInt("update") == 1){
								content = info.getString("content");
								uri = info.getString("download");
								// length arrives as a string and is parsed, e.g. "2048" becomes
								// 2048.
								length = Integer.valueOf(info.getString("length"));
								sendMessage(CHECK_OUT_VERSION);
							}else{
								sendMessage(HINT_INFO_TOAST);
							}
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void about(){
		Intent intent = new Intent(this,HupuBBSAboutActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The parameters shadow the uri and length fields and are final so the click listener can
	 * capture them.
	 */
	private void showVersionDialog(String msg, final String uri,final int length){
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new Thread(){
					public void run() {
						onEvent(HupuBBSSettingsActivity.this, "checkOutAndUpdate");
						// Only the first accepted update registers the receiver; later taps reuse
						// it. Passing DownloadService.PERMISSION limits delivery to senders that
						// hold that permission.
						if(receiver ==null){
							receiver = new DownloadReceiver();
							IntentFilter intentfilter = new IntentFilter();
							intentfilter.addAction("com.welrozo.sns.service.DownloadService_user");
							registerReceiver(receiver, intentfilter, DownloadService.PERMISSION, null);
						}
						Intent intent = new Intent(HupuBBSSettingsActivity.this,DownloadService.class);
						// These extras tell the service which class and broadcast action to report
						// back on; serviceName matches the action in the filter above.
						intent.putExtra("className", "com.welrozo.sns.activity.HupuBBSSettingsActivity");
						intent.putExtra("serviceName", "com.welrozo.sns.service.DownloadService_user");
						intent.putExtra("apkUpdate", uri);
						intent.putExtra("length", length);
						startService(intent);
					};
				}.start();
			}
		}).setNegativeButton("稍后再说", null).show();
	}
	
	private void installApk(String apkPath){
		File file = new File(apkPath);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The APK MIME type together with the file URI makes ACTION_VIEW open the system package
		// installer.
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}
	
	/**
	 * Receives the download service's broadcast and forwards it as INSTALL_APK when the apkUpdate
	 * path is non-empty. It passes the whole extras bundle, so handleMessage reads the same key.
	 */
	private class DownloadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			String apkUpdate = b.getString("apkUpdate");
			if(apkUpdate.length() > 0){
				Message msg = new Message();
				msg.what = INSTALL_APK;
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver exists only if the user accepted an update, hence the null check.
		if(receiver !=null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Can be called from any thread, since the handler delivers on the main looper.
	 */
	private void sendMessage(int id){
		Message msg = new Message();
		msg.what = id;
		handler.sendMessage(msg);
	}
}
