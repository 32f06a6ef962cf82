/*
 * Keeps app settings in the default SharedPreferences through one shared instance. Typed getters
 * and setters commit each write immediately. A per-category timer decides when cached data counts
 * as stale, and text entries are looked up in two raw properties resources.
 */
package com.welrozo.sns.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welrozo.sns.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PreferenceStore {
	private SharedPreferences prefs;
	private Context context;

	/**
	 * One day in milliseconds, 86,400,000, suited as the period for needToUpdate.
	 */
	public static long DAY_MS = 24 * 60 * 60 * 1000;
	private static PreferenceStore preferenceStore = null;

	/**
	 * The Context from the first getInstance call is kept for the instance's lifetime and used to
	 * open the raw resources.
	 */
	private PreferenceStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	public static PreferenceStore getInstance(Context context) {
		if (preferenceStore == null) {
			preferenceStore = new PreferenceStore(context);
		}
		return preferenceStore;
	}

	/**
	 * Returns true and stamps the current time when more than period ms have passed since the
	 * stamp under "lastupdate_" + category. The -1 default makes the first call true. With period
	 * DAY_MS, a 10-hour-old stamp gives 36,000,000 ≤ 86,400,000, so the result is false and the
	 * stamp stays. A 25-hour-old stamp returns true and is replaced. A true result counts as the
	 * update even if the caller then fails.
	 */
	public boolean needToUpdate(String category, long period) {
		boolean flag = false;
		long currentTime = System.currentTimeMillis();
		String key = "lastupdate_" + category;
		long lastUpdateTime = prefs.getLong(key, -1);
		if (currentTime - lastUpdateTime > period) {
			flag = true;
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong(key, currentTime);
			ed.commit();
		}
		return flag;
	}
	
	public void putString(String prop, String value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(prop, value);
		ed.commit();
	}

	public String getString(String prop, String defValue) {
		return prefs.getString(prop, defValue);
	}
	
	public void putLong(String key, long value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(key, value);
		ed.commit();
	}
	
	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public void putBoolean(String prop, boolean value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(prop, value);
		ed.commit();
	}

	public boolean getBoolean(String prop, boolean defValue) {
		return prefs.getBoolean(prop, defValue);
	}

	/**
	 * Properties.load(InputStream) reads bytes as ISO-8859-1. Re-encoding to those bytes and
	 * decoding as UTF-8 recovers UTF-8 text from the raw file; defaultValue is returned as it is.
	 * The file is reloaded on every call.
	 */
	public String getApiHostPath(String name, String defaultValue) {
		Properties properties = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.snsapi);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			// the default value is used when the resource can't be read
		}

		// Returned empty only if the UTF-8 conversion throws.
		String value = "";
		try {
			String raw = properties.getProperty(name);
			value = raw == null ? defaultValue : new String(raw.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return value;
	}
	
	/**
	 * Same lookup and decoding as getApiHostPath, reading the hint_info resource instead.
	 */
	public String getHintInfo(String name, String defaultValue) {
		Properties properties = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.hint_info);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			// the default value is used when the resource can't be read
		}

		String value = "";
		try {
			String raw = properties.getProperty(name);
			value = raw == null ? defaultValue : new String(raw.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return value;
	}
}
