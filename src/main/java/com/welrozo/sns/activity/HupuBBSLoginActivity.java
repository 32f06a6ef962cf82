/*
 * Login screen: after checking that both trimmed fields are non-empty it shows a loading overlay
 * and posts the username and MD5 of the password on a worker thread. A response whose result holds
 * user clears the database cache, stores the username, hashed password and raw response in
 * preferences, fills the login singleton with uid, username and token, and closes the screen. An
 * error object's text is shown in a dialog, and the worker reaches the UI only by sending codes to
 * the handler.
 */
package com.welrozo.sns.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.ui.component.HupuSNSNavigationBar;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * login pages show the edittext view to get authentication information
 * 
 * 
 */
public class HupuBBSLoginActivity extends BaseActivity {

	private EditText uname;
	private EditText pwd;
	private LinearLayout navigationBar;
	private Button submit;
	/**
	 * Written by the worker thread before it sends SHOW_HINT, which shows it in a dialog.
	 */
	private String hint = "";
	// dismiss dialog
	private final int DISMISS_LOADING = 10000;
	private final int SHOW_HINT = 10001;

	/**
	 * Built during field initialization, so it runs on the thread that creates the activity, the
	 * UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DISMISS_LOADING:
				dismissShowConnect();
				break;
			case SHOW_HINT:
				showDialog(hint);
				break;
			// Sent when the server response cannot be parsed as the expected JSON.
			case Constant.SHOW_TOAST_NET_INFO:
				showToast(PreferenceStore.getInstance(HupuBBSLoginActivity.this)
						.getHintInfo("net_hint_info", ""));
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		navigationBar = (LinearLayout) findViewById(R.id.navigationbar);
		navigationBar.addView(HupuSNSNavigationBar.getInstance()
				.getNavigationBar(this,
						getResources().getString(R.string.setting_login),
						HupuSNSNavigationBar.SETTINGS_LOGIN));
		uname = (EditText) findViewById(R.id.uname);
		// Prefills the last known username so only the password needs typing.
		if (HupuBBSLoginInfo.getInstance().getUname() != null) {
			uname.setText(HupuBBSLoginInfo.getInstance().getUname());
		}
		pwd = (EditText) findViewById(R.id.pwd);
		submit = (Button) findViewById(R.id.submit);
		// Swaps the pressed and normal backgrounds; returning false lets the click listener still
		// fire.
		submit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.submit_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.submit_nom);
				}
				return false;
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit(uname.getText().toString().trim(), pwd.getText()
						.toString().trim());
			}
		});
		findViewById(R.id.forget).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEvent(HupuBBSLoginActivity.this, "findpwd");
				Uri uri = Uri
						.parse("http://passport.sns.example/sendpwd?from=snsAndroid&fromtype=mobile");
				Intent forget = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(forget);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Both values are already trimmed, so input of only spaces has length 0 and shows the login
	 * error dialog without any request.
	 */
	private void submit(String uname, String pwd) {
		int uname_l = uname.length();
		int pwd_l = pwd.length();
		if (uname_l < 1 || pwd_l < 1) {
			showDialog(getResources().getString(R.string.login_error));
		} else { // post
			showConnectStatus(this, getWindow().getDecorView().findViewById(
					android.R.id.content), navigationBar);
			postUserInfo(uname, pwd);
		}
	}

	private void showDialog(String message) {
		new AlertDialog.Builder(HupuBBSLoginActivity.this).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	private void postUserInfo(final String uname, final String pwd) {
		new Thread() {
			public void run() {
				String url = HupuBBSLoginActivity.this.settings.getHttpPath(
						HupuBBSLoginActivity.this, "hupuMobileLogin",
						"www.sns.example");
				try {
					String result = HupuHttpConnection.getInstance()
							.postInputStream(HupuBBSLoginActivity.this, url,
									uname, get32MD5Str(pwd), handler);
					// dismiss the loading dialog
					Message msg = new Message();
					msg.what = DISMISS_LOADING;
					handler.sendMessage(msg);
					// An empty response shows nothing further.
					if (!"".equals(result)) {
						JSONObject object = new JSONObject(result);
						// handle the result of login and store the user
						// information
						if (object.has("result")) {
							JSONObject loginInfo = object
									.getJSONObject("result");
							if (loginInfo.has("user")) {
								onEvent(HupuBBSLoginActivity.this,
										"loginSuccess");
								// clear cache when user new login
								HupuDatabaseHelper.getInstance(
										HupuBBSLoginActivity.this).clearCache();
								JSONObject info = loginInfo
										.getJSONObject("user");
								PreferenceStore
										.getInstance(HupuBBSLoginActivity.this)
										.putString("userName", uname);
								PreferenceStore
										.getInstance(HupuBBSLoginActivity.this)
										.putString("password", get32MD5Str(pwd));
								PreferenceStore
										.getInstance(HupuBBSLoginActivity.this)
										.putString("userInfo", result);
								HupuBBSLoginInfo.getInstance().setUid(
										info.getString("uid"));
								HupuBBSLoginInfo.getInstance().setUname(
										info.getString("username"));
								HupuBBSLoginInfo.getInstance().setToken(
										info.getString("token"));
								// The screen closes only on a successful login; an error or
								// unexpected JSON keeps it open.
								finish();
							}
						} else if (object.has("error")) {
							// The server's error text becomes the dialog message.
							JSONObject info = object.getJSONObject("error");
							hint = info.getString("text");
							Message msg1 = new Message();
							msg1.what = SHOW_HINT;
							handler.sendMessage(msg1);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(Constant.SHOW_TOAST_NET_INFO);
				}
			}
		}.start();
	}
}
