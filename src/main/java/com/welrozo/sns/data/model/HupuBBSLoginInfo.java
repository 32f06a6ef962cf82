/*
 * Holds the signed-in user's name, id and token in one lazily created shared instance, loaded from
 * the saved USER_INFO preference on first use. A non-null token is what counts as logged in.
 * setToken, init and pwdError keep the HTTP connection's token in step with this one. init and
 * pwdError also wipe saved preferences, and pwdError additionally posts SHOW_LOGIN_OFF to a
 * Handler.
 */
package com.welrozo.sns.data.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用户登陆信息类
 * 单例模式
 */
public class HupuBBSLoginInfo {
	//用户名
	private String uname;
	//用户id
	private String uid;
	//用户秘钥
	private String token;
	//登陆状态
	private boolean isLogin;

	private static HupuBBSLoginInfo loginInfo = null;
	
	//用户信息
	public static final String USER_INFO = "userInfo";
	//用户
	public static final String USER = "user";
	//用户名
	public static final String USER_NAME = "username";
	//用户秘钥
	public static final String USER_TOKEN = "token";
	//用户id
	public static final String USER_ID = "uid";
	public static final String UNAME = "userName";
	public static final String PWD = "password";

	/**
	 * Expects the saved string in the form {"result":{"user":{"uid","username","token"}}}; if it
	 * is empty or lacks "user", all fields stay null and isLogin reports false.
	 */
	private HupuBBSLoginInfo(){
		String jsonStr = PreferenceStore.getInstance(null).getString(USER_INFO,"");
		if(!"".equals(jsonStr)) {
			try {
				JSONObject j = new JSONObject(jsonStr);
				JSONObject result = j.getJSONObject("result");
				if(result.has(USER)) {
					JSONObject user = result.getJSONObject(USER);
					uid = user.getString(USER_ID);
					uname = user.getString(USER_NAME);
					token = user.getString(USER_TOKEN);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/* 获取单例实例 */
	public static HupuBBSLoginInfo getInstance(){
		if(loginInfo == null){
			loginInfo = new HupuBBSLoginInfo();
		}
		return loginInfo;
	}



	public String getUname() {
		return uname;
	}

	public void setUname(String username) {
		this.uname = username;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
		HupuHttpConnection.getInstance().setToken(token);
	}

	/**
	 * Recomputed from token on each call, so the isLogin field only mirrors the last answer.
	 */
	public boolean isLogin() {
		if(token == null){
			isLogin = false;
		}else{
			isLogin = true;
		}
		return isLogin;
	}
	
	/* 登陆初始化 */
	public void init(Handler handler,Context context){
		this.uname = null;
		this.uid = null;
		this.token = null;
		this.isLogin = false;
		HupuHttpConnection.getInstance().setToken(token);
		PreferenceStore.getInstance(context).putString(UNAME, "");
		PreferenceStore.getInstance(context).putString(PWD, "");
		PreferenceStore.getInstance(context).putString(USER_INFO, "");		
	}
	/* 登陆失败初始化 */
	public void pwdError(Handler handler){
		// Unlike init, this keeps uname and the saved UNAME, clearing only the uid, token, saved
		// password and user info.
		this.uid = null;
		this.token = null;
		this.isLogin = false;
		HupuHttpConnection.getInstance().setToken(token);
		PreferenceStore.getInstance(null).putString(PWD, "");
		PreferenceStore.getInstance(null).putString(USER_INFO, "");
		Message msg = new Message();
		msg.what = BaseActivity.SHOW_LOGIN_OFF;
		handler.sendMessage(msg);		
	} 
}
