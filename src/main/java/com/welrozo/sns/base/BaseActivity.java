/*
 * Base activity that other screens extend. On create it hides the title bar, sets up analytics
 * error reporting, the settings singleton and the preference store, and shows a custom toast with
 * the stored network hint when there is no connection. Pause and resume are reported to analytics,
 * and pause also queues removal of the connection popup. Subclasses show that popup with
 * showConnectStatus and get helpers for MD5 hex, JavaScript string escaping, opening the login
 * screen and logging events. The isFinished flag, set in finish, guards every popup show or
 * dismiss.
 */
package com.welrozo.sns.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrozo.sns.R;
import com.welrozo.sns.activity.HupuBBSLoginActivity;
import com.welrozo.sns.utilities.HupuNetStatus;
import com.welrozo.sns.utilities.PreferenceStore;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BaseActivity extends Activity {
	protected boolean isFinished = false;
	protected Settings settings ;
	protected PopupWindow popupWindow;
	private static final int SHOW_CONNECT = 18;
	private static final int DISMISS_CONNECT = 19;
	/**
	 * These public codes are not matched by the base handler's switch, so messages using them fall
	 * through to the default case.
	 */
	public static final int SHOW_LOADING = 1999;
	public static final int SHOW_LOGIN_OFF = 2000;
	public static final int SHOW_TOAST = 2001;
	public static final int INSTALL_APK = 2002;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * dismissals run there.
	 */
	private Handler baseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DISMISS_CONNECT:
				// The popup is dismissed only while the activity is live and the popup is showing;
				// otherwise the reference is just dropped, and the next showConnectStatus builds a
				// new one.
				if(!isFinished && !isFinishing() && popupWindow!=null && popupWindow.isShowing()){
					popupWindow.dismiss();
					popupWindow=null;
				} else {
					popupWindow=null;
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MobclickAgent.onError(this);
		settings=Settings.getInstance();
		PreferenceStore.getInstance(this);
		if(!HupuNetStatus.getInstance().getNetStatus(this)){
			// The hint text comes from preferences under NET_HINT_INFO and is empty when nothing
			// is stored.
			showToast(PreferenceStore.getInstance(BaseActivity.this).getHintInfo(Constant.NET_HINT_INFO, ""));
		}
	}

	@Override
	protected void onPause() {
		// Dismissal is posted rather than done inline, so it runs after onPause returns.
		dismissShowConnect();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void showToast(String hintInfo){
			LayoutInflater inflater = getLayoutInflater();  
			View layout = inflater.inflate(R.layout.toast_layout,  
			    (ViewGroup) findViewById(R.id.toast_layout_root));  
			TextView text = (TextView)layout.findViewById(R.id.toast_text);  
			text.setText(hintInfo);  
			Toast toast = new Toast(getApplicationContext());
			// The y offset is 2/9 of the display height; on an 1800 px tall screen the toast sits
			// 400 px above the bottom.
			toast.setGravity(Gravity.BOTTOM, 0, getWindowManager()
								.getDefaultDisplay().getHeight()*2/9);

			toast.setDuration(Toast.LENGTH_LONG);  
			toast.setView(layout);  
			toast.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		isFinished=true;
		super.finish();
	}
	protected void showConnectStatus(Activity activity,View parent,View topBar){
		if(!isFinished && !isFinishing()){
			if(popupWindow==null){
				View popupView = LayoutInflater.from(activity).inflate(R.layout.toast_connect_hint, null);
				// The height is parent height minus top bar height, taken only when the popup is
				// first built; a reused popup keeps that size.
				popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, parent.getHeight()-topBar.getHeight());
			}
			Rect frame = new Rect();  
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
			// frame.top is the top of the visible display area, so adding it converts the bar's
			// bottom into screen coordinates and the popup sits just under the bar.
			popupWindow.showAtLocation(parent, Gravity.TOP|Gravity.LEFT, topBar.getLeft(), topBar.getBottom()+frame.top);
		}
	}

	protected void dismissShowConnect(){
		Message msg = new Message();
		msg.what= DISMISS_CONNECT;
		baseHandler.sendMessage(msg);
	}
	protected void showLoginOffHint(){
		Intent intent = new Intent();
		intent.setClass(this, HupuBBSLoginActivity.class);
		startActivity(intent);
	}
	protected String get32MD5Str(String sourceStr) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(sourceStr.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The digest is 16 bytes, which gives a 32-character lowercase hex string.
		byte[] byteArray = md.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {             
			// 0xFF & turns a signed byte into 0–255, so -1 becomes "ff", and 10 gives "a", which
			// is padded to "0a".
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(                     Integer.toHexString(0xFF & byteArray[i]));   
			}else{
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i])); 
			}   
		}
		return md5StrBuff.toString();
	}
	/**
	 * Text as the inside of a JavaScript string literal for a javascript: URL: backslashes, quotes
	 * and line breaks are escaped, and % is written \x25 so that a WebView that percent-decodes the
	 * URL still reads the same text.
	 */
	protected static String toJsString(String text) {
		// Backslashes are escaped first so the backslashes added by later replacements are not
		// doubled again; for example, a"b becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n").replace("%", "\\x25")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	protected void onEvent(Context context,String event){
		MobclickAgent.onEvent(context, event);
	}
}
