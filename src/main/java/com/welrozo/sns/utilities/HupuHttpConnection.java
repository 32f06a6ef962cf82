/*
 * Wraps the forum's HTTP API for the app. Read operations send a GET through getInputStream,
 * reduce the body to a string with inputStreamToString, and pass that string to JsonParser
 * together with the caller's Handler. Replies, recommendations and logins are sent as UTF-8 form
 * POSTs through Apache HttpClient. One lazily created instance holds the login token as a prebuilt
 * "&token=…" suffix, which is appended to every request URL except the login POST. Caught network
 * failures post a toast message to the Handler and fall back to empty or placeholder results. On a
 * non-WIFI active network, GETs and the reply and login POSTs go through the system proxy when one
 * is set.
 */
package com.welrozo.sns.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.os.Message;

import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.handler.JsonParser;
import com.welrozo.sns.data.model.HupuBBSCategory;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.data.model.HupuBBSPost;
import com.welrozo.sns.data.model.HupuBBSReply;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HupuHttpConnection {
	
	/**
	 * The single shared instance, created on the first getInstance call and never replaced.
	 */
	private static HupuHttpConnection httpConnection;
	/**
	 * Token query suffix appended to request URLs, empty when there is no token. It starts with
	 * "&", so each URL passed in must already carry a query string: "list?fid=3" becomes
	 * "list?fid=3&token=…".
	 */
	private String param = "";
	private String token;
	
	/**
	 * Reads the token from the login info only once. A token obtained later reaches requests only
	 * through setToken, and if encoding fails, param stays empty.
	 */
	private HupuHttpConnection() {
		token = HupuBBSLoginInfo.getInstance().getToken();
		if (token != null) {
			try {
				param = "&token=" + URLEncoder.encode(token, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the instance on first use. Later calls return the same object, with whatever token
	 * was captured then.
	 */
	public static HupuHttpConnection getInstance() {
		if (httpConnection == null) {
			httpConnection = new HupuHttpConnection();
		}
		return httpConnection;
	}
	
	/**
	 * 回复帖子
	 * 
	 * @param context
	 * @param handler
	 * @param url
	 * @param tid
	 * @param content
	 * @param quotepid
	 * @param boardpw
	 * @param via
	 */
	public void publishReply(Context context, Handler handler, String url,
			String tid, String content, String quotepid, String boardpw, String via) {
		// Stays empty when the POST fails. That empty string is still handed to the parser after
		// the Handler has been told of the failure.
		String jsonString = "";
		try {
			jsonString = publishReply(context, url, tid, content, quotepid, boardpw, via, handler);
			JsonParser.getInstance().parseToPublishReply(handler, jsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 点亮一个回复
	 * 
	 * @param context
	 * @param handler
	 * @param url
	 */
	public void lightReply(Context context, Handler handler, String url) {
		// A failed GET yields a null stream, which inputStreamToString turns into "[]", so the
		// parser always receives a string.
		InputStream inputStream = getInputStream(context, url, handler);
		String jsonString = inputStreamToString(inputStream, handler);
		JsonParser.getInstance().parseToLightOptResult(handler, jsonString);
	}
	
	/**
	 * 获取回复列表
	 * 
	 * @param context
	 * @param handler
	 * @param url
	 * @param tid
	 * @return
	 */
	public ArrayList<ArrayList<HupuBBSReply>> getReplies(Context context, Handler handler, String url, String tid) {
		// Same GET-then-parse path as lightReply. tid is passed only to the parser and is not
		// added to the request.
		String jsonString = inputStreamToString(getInputStream(context, url, handler), handler);
		return JsonParser.getInstance().parseToReplies(handler, jsonString, tid);
	}
	
	/**
	 * 获得某一主题帖数据
	 * 
	 * @param context
	 * @param handler
	 * @param url
	 * @return
	 */
	public HupuBBSMainPost getPost(Context context, Handler handler, String url) {
		InputStream inputStream = getInputStream(context, url, handler);
		String jsonString = inputStreamToString(inputStream, handler);
		return JsonParser.getInstance().parseToMainPost(handler, jsonString);
	}
	
	/**
	 * 获取某论坛的帖子列表
	 * 
	 * @param context
	 * @param url
	 * @param fid
	 * @param handler
	 * @return
	 */
	public ArrayList<HupuBBSPost> getPosts(Context context, String url, String fid, Handler handler) {
		// fid is not used here; only url determines what is fetched.
		InputStream inputStream = getInputStream(context, url, handler);
		String jsonString = inputStreamToString(inputStream, handler);
		return JsonParser.getInstance().parseToPost(handler, jsonString);
	}
	
	/**
	 * 获取某分区下论坛列表
	 * 
	 * @param context
	 * @param url
	 * @param cid
	 * @param type
	 * @param handler
	 * @return
	 */
	public ArrayList<HupuBBSForum> getForums(Context context, String url, String cid, String type, Handler handler) {
		// cid and type are passed only to the parser; the request itself is built from url alone.
		InputStream inputStream = getInputStream(context, url, handler);
		String jsonString = inputStreamToString(inputStream, handler);
		return JsonParser.getInstance().parseToForum(handler, jsonString, cid, type);
	}
	
	/**
	 * 获取分区列表
	 * 
	 * @param context
	 * @param url
	 * @param handler
	 * @return
	 */
	public ArrayList<HupuBBSCategory> getAllCategory(Context context, String url, Handler handler) {
		InputStream inputStream = getInputStream(context, url, handler);
		String jsonString = inputStreamToString(inputStream, handler);
		return JsonParser.getInstance().parseToCategory(handler, jsonString);
	}
	
	/**
	 * 获得用户收藏的论坛列表
	 * 
	 * @param context
	 * @param url
	 * @param uid
	 * @param handler
	 * @return
	 */
	public ArrayList<HupuBBSForum> getUserForum(Context context, String url, String uid, Handler handler) {
		// uid goes only to the parser; the request is built from url alone.
		InputStream inputStream = getInputStream(context, url, handler);
		String jsonString = inputStreamToString(inputStream, handler);
		return JsonParser.getInstance().parseToUserForum(handler, jsonString, uid);
	}
	
	/**
	 * 论坛收藏或取消收藏
	 * 
	 * @param context
	 * @param url
	 * @param handler
	 * @return
	 */
	public boolean favouriteHandle(Context context, String url, Handler handler) {
		InputStream inputStream = getInputStream(context, url, handler);
		String jsonString = inputStreamToString(inputStream, handler);
		
		// Success means a JSON object whose "result" is 1. A failed GET gives "[]", which is not
		// an object, so the JSONException path also returns false. An empty body gives "{}", which
		// has no "result" and returns false too.
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("result")) {
				int result = jsonObject.getInt("result");
				return result == 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 推荐帖子
	 * 
	 * @param url
	 * @param tid
	 * @param handler
	 * @return
	 */
	public boolean recommendPost(String url, String tid, Handler handler) {
		// Uses a plain DefaultHttpClient, so unlike the reply and login POSTs this request never
		// goes through the mobile proxy.
		HttpPost httpRequest = new HttpPost(url + param);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tid", tid));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = new JSONObject(strResult);
				if (jsonObject.has("result")) {
					int result = jsonObject.getInt("result");
					return result == 1;
				}
			} else {
				httpException(handler);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (IOException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (JSONException e) {
			// Unparseable JSON returns false without notifying the Handler, unlike the transport
			// failures above.
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 检查应用是否有新版本
	 * 
	 * @param context
	 * @param url
	 * @param handler
	 * @return
	 */
	public String checkOutAppVersion(Context context, String url, Handler handler) {
		// Returns the raw first line of the body, or "[]" when the request failed.
		return inputStreamToString(getInputStream(context, url, handler), handler);
	}
	
	
	/**
	 * 将输入流转化为字符串
	 * 
	 * @param is
	 * @return
	 */
	private String inputStreamToString(InputStream is, Handler handler) {
		// "[]" marks a missing stream or a read error, and "{}" marks an empty body, so callers
		// always receive a non-null string.
		String strResult = "[]";
		// 将输入流转化为字符串
		if (is == null) return strResult;

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			// Only the first line of the body is kept, then trimmed.
			strResult = reader.readLine();
			reader.close();
			strResult = strResult != null ? strResult.trim() : "{}";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			httpException(handler);
			strResult = "[]";
		} catch (IOException e) {
			e.printStackTrace();
			httpException(handler);
			strResult = "[]";
		}
		return strResult;
	}
	
	/**
	 * 获取url所对应的输入流
	 * 
	 * @param context
	 * @param url
	 * @param handler
	 * @return
	 */
	private InputStream getInputStream(Context context, String url, Handler handler) {
		InputStream inputStream = null;
		try {
			// param is appended here, so every GET carries the token when one is set.
			HttpURLConnection connection = getHttpURLConnection(context, url + param);
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.setDoInput(true);

			connection.getContentLength();
			connection.getContentType();

			// Any other status code posts the failure message and leaves the result null.
			if (connection.getResponseCode() == Constant.HTTP_STATUS_SUCCESS) {
				inputStream = connection.getInputStream();
			} else {
				httpException(handler);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (IOException e) {
			e.printStackTrace();
			httpException(handler);
		}
		return inputStream;
	}
	
	/**
	 * 回复贴子
	 */
	private String publishReply(Context context, String url,
			String tid, String content, String quotepid, String boardpw, String via, Handler handler) throws IOException {
		String strResult = "";
		// The token suffix goes on the URL, while the reply fields travel in the form body.
		HttpPost httpRequest = new HttpPost(url + param);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tid", tid));
		params.add(new BasicNameValuePair("via", via));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("quotepid", quotepid));
		params.add(new BasicNameValuePair("boardpw", boardpw));

		try {
			// UTF-8 form encoding keeps non-ASCII reply text intact.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = getHttpClient(context).execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				httpException(handler);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (IOException e) {
			e.printStackTrace();
			httpException(handler);
		}
		
		// Empty string on any caught failure; the Handler has already been notified.
		return strResult;
        
	}
	
	/**
	 * Login POST. Sends username and password as a UTF-8 form to url without the token suffix.
	 * Returns the raw response body, or an empty string after notifying the Handler on failure.
	 */
	public String postInputStream(final Context context, String url, final String uname, final String pwd, Handler handler)
		throws IOException {
		String strResult = "";
		HttpPost httpRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", uname));
		params.add(new BasicNameValuePair("password", pwd));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = getHttpClient(context).execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				httpException(handler);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			httpException(handler);
		} catch (IOException e) {
			e.printStackTrace();
			httpException(handler);
		}
		return strResult;
	}
	
	/**
	 * 通过url获取http连接
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	private HttpURLConnection getHttpURLConnection(Context context, String url) throws IOException {
		HttpURLConnection con;
		URL postUrl = new URL(url);
		// A proxy is used only when the active network is not WIFI and the system reports a proxy
		// host; otherwise the connection is direct.
		if (isProxy(context) && Proxy.getHost(context) != null) {
			java.net.Proxy proxy = new java.net.Proxy(
					java.net.Proxy.Type.HTTP,
					new InetSocketAddress(Proxy.getHost(context), Proxy
							.getPort(context)));
			con = (HttpURLConnection) postUrl.openConnection(proxy);
		} else {
			con = (HttpURLConnection) postUrl.openConnection();
		}

		return con;
	}
	
	/**
	 * Builds a fresh client for each request. The system proxy becomes its default route under the
	 * same non-WIFI condition as getHttpURLConnection.
	 */
	private HttpClient getHttpClient(Context context) {
		HttpClient httpClient = new DefaultHttpClient();
        String proxyHost = Proxy.getHost(context);

        if (isProxy(context) && proxyHost != null) {
            int port = Proxy.getPort(context);
            HttpHost httpHost = new HttpHost(proxyHost, port);
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
        }
		return httpClient;
	}
	
	/**
	 * True when there is an active network whose type name is not "WIFI", for example mobile data.
	 * False when there is no active network or no ConnectivityManager.
	 */
	private boolean isProxy(Context context) {
		boolean flag = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && !info.getTypeName().equals("WIFI")) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Rebuilds param from the new token, and null clears it so later URLs carry no token. If
	 * encoding fails, the previous suffix is kept.
	 */
	public void setToken(String tk) {
		token = tk;
		if (token != null) {
			try {
				param = "&token=" + URLEncoder.encode(token, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			param = "";
		}
	}
	
	/**
	 * The handler must be non-null. Every network failure posts the same what code,
	 * SHOW_TOAST_NET_INFO, so receivers cannot tell the causes apart.
	 */
	private void httpException(Handler handler) {
		Message msg = new Message();
		msg.what = Constant.SHOW_TOAST_NET_INFO;
		handler.sendMessage(msg);
	}
}
