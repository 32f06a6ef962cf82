/*
 * Lazily created singleton that wraps the preference store and database helper. It clears cached
 * tables when the database file grows too large, keeps the new-user flag, caches the API host
 * path, and stores refresh timestamps as epoch milliseconds under caller-chosen keys, which it
 * turns into relative-time text.
 */
package com.welrozo.sns.base;

import android.content.Context;

import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.utilities.PreferenceStore;

import java.io.File;
import java.util.Date;

public class Settings {
	private static Settings settings;
	private String apiHostPath;
	private Settings(){
	}
	public static Settings getInstance(){
		if(settings==null)
			settings=new Settings();
		return settings;
	}
	/**
	 * maxSize is in megabytes; with 5, the tables are cleared once the file reaches 5242880 bytes.
	 * A missing file has length 0.
	 */
	public void clearCache(Context context, float maxSize){
			File dbFile=context.getDatabasePath(Constant.DB_NAME);
			long dbSize=dbFile.length();
			if(dbSize>=maxSize*1024*1024){
				HupuDatabaseHelper.getInstance(context)
					.deleteAllByTableName(new String[]{
							Constant.CATEGORY_TABLE_NAME,
							Constant.FORUM_TABLE_NAME,
							Constant.POST_TABLE_NAME,
							Constant.CONTENT_TABLE_NAME,
							Constant.REPLY_TABLE_NAME});
			}
	
	}
	public boolean isNewUser(Context context){
		return PreferenceStore.getInstance(context).getBoolean(Constant.USER_LOGIN_RECODE, true);
	}
	public void saveUserInfo(Context context, boolean flag){
		PreferenceStore.getInstance(context).putBoolean(Constant.USER_LOGIN_RECODE, flag);
	}
	public String getApiHostPath(Context context,String node, String defaultPath){
		// Only the first call's node and default reach the store; later calls return the cached
		// value. getHttpPath skips this cache.
		if(this.apiHostPath==null)
			this.apiHostPath = PreferenceStore.getInstance(context).getApiHostPath(node, defaultPath);
		return this.apiHostPath;
	}
	public String getHttpPath(Context context,String node, String defaultPath){
		return PreferenceStore.getInstance(context).getApiHostPath(node, defaultPath);
	}
	public String getUpdateTime(Context context,String key){
		String updateTime="刚刚";
		long nowTime = (new Date()).getTime();
		// A missing key defaults to now, giving 0 ms, which shows as "1" plus the seconds suffix.
		long time=(nowTime-PreferenceStore.getInstance(context).getLong(key, nowTime));
		
		// For example, 90000 ms gives 1 minute and 7200000 ms gives 2 hours. Exactly 60000 ms
		// matches no branch and keeps the initial text.
		if(time>60000&&time<3600000){
			updateTime=""+(time/60000)+"分钟前";
		}
		else if(time>=3600000&&time<86400000){
			updateTime=""+(time/3600000)+"小时前";
		}
		else if(time>=86400000){
			Date lastDate = new Date(PreferenceStore.getInstance(context).getLong(key,nowTime));
			updateTime=""+(lastDate.getYear()+1900)+"-"+(lastDate.getMonth()+1)+"-"+lastDate.getDate();
		}
		else if(time<60000){
			updateTime=""+(time/1000+1)+"秒前";
		}
		
		return updateTime;
	}
	public String dateToString(Date date,boolean hms){
		String dateToString="";
		// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. Single digits
		// are zero-padded, so month index 0 prints "01".
		dateToString+=(date.getYear()+1900)+"-";
		if(date.getMonth()+1<10) dateToString+="0"+(date.getMonth()+1)+"-";
		else dateToString+=(date.getMonth()+1)+"-";
		if(date.getDate()<10) dateToString+="0"+date.getDate();
		else dateToString+=date.getDate();
		if(hms){
			dateToString+=" ";
			if(date.getHours()<10) dateToString+="0"+date.getHours()+":";
			else dateToString+=date.getHours()+":";
			if(date.getMinutes()<10) dateToString+="0"+date.getMinutes()+":";
			else dateToString+=date.getMinutes()+":";
			if(date.getSeconds()<10) dateToString+="0"+date.getSeconds();
			else dateToString+=date.getSeconds();
		}
		
		return dateToString;
	}
	public long getRefreshSpaceTime(Context context, String key){
		long nowTime=(new Date()).getTime();
		return (nowTime-PreferenceStore.getInstance(context).getLong(key, nowTime));
	}
	public void setUpdateTime(Context context,String key){
		Date date = new Date();
		PreferenceStore.getInstance(context).putLong(key, date.getTime());
	}
}
