/*
 * Turns server response strings into model objects and Handler messages. Every public parse method
 * first hands the body to getRealContent, which unwraps a JSON envelope. A zero "islogin" can log
 * the user off. An "error" object is reported to the given Handler and yields null. Otherwise the
 * "result" member is returned as an array or an object. The list parsers then return an empty list
 * on null, and parseToMainPost returns null. One shared instance holds the ad flag and page
 * numbers that parseToReplies records for callers to read afterwards.
 */
package com.welrozo.sns.data.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.model.HupuBBSCategory;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.data.model.HupuBBSPost;
import com.welrozo.sns.data.model.HupuBBSReply;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 解析器
 */
public class JsonParser {
	/**
	 * Ad value from the last parseToReplies response; 0 when that response had no "ad" key.
	 */
	private int adStatus;

	/**
	 * Page count from the last parseToReplies call; 1 when absent.
	 */
	private int totalPages;

	/**
	 * Current page from the last parseToReplies call; 1 when absent.
	 */
	private int pageIndex;

	private static JsonParser jsonParse = null;
	
	private JsonParser() {
		adStatus = 0;
		totalPages = 1;
		pageIndex = 1;
	}

	/**
	 * Created on the first call, with the same instance returned afterwards, so the paging state
	 * above is shared by all callers.
	 */
	public static JsonParser getInstance() {
		if (null == jsonParse) {
			jsonParse = new JsonParser();
		}
		return jsonParse;
	}
	public int getAdStatus() {
		return adStatus;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * 解析string json转换为类别对象的List
	 * @param handler 处理器接口
	 * @param responseBody json字符串
	 * @return 类别对象的List
	 */
	public ArrayList<HupuBBSCategory> parseToCategory(Handler handler,
			String responseBody) {
		ArrayList<HupuBBSCategory> hupuBBSCategorys = new ArrayList<HupuBBSCategory>();
		JSONArray jsonArray = null;
		try {
			// isArray is true, so a non-null result is a JSONArray; null means the response
			// carried an error or no "result", and the empty list is returned.
			Object result = getRealContent(handler, responseBody, true);
			if (null != result) {
				jsonArray = (JSONArray) result;
				// A JSONException part way through ends the loop, and the items added before it
				// are still returned.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					hupuBBSCategorys.add(new HupuBBSCategory(jsonObj
							.getString("fid"), jsonObj.getString("name")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return hupuBBSCategorys;
	}

	/**
	 * 解析string json转换为大版块对象的List
	 * @param handler 处理器接口
	 * @param responseBody json字符串
	 * @param cid 类别id
	 * @param type 大版块或者小版块
	 * @return 大板块对象的List
	 */
	public ArrayList<HupuBBSForum> parseToForum(Handler handler,
			String responseBody, String cid, String type) {
		ArrayList<HupuBBSForum> hupuBBSForums = new ArrayList<HupuBBSForum>();
		JSONArray jsonArray = null;
		try {
			Object result = getRealContent(handler, responseBody, true);
			if (null != result) {
				jsonArray = (JSONArray) result;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					// The category id comes from the caller here, whereas parseToUserForum reads
					// it from each item's "cid".
					hupuBBSForums.add(new HupuBBSForum(cid, jsonObj
							.getString("fid"), jsonObj.getString("name"), type));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return hupuBBSForums;
	}

	/**
	 * 解析登录过的用户的大版块对象的List
	 * 即解析string json转换为大版块对象的List
	 * @param handler 处理器接口
	 * @param responseBody json字符串
	 * @param type 大版块或者小版块
	 * @return 大板块对象的List
	 */
	public ArrayList<HupuBBSForum> parseToUserForum(Handler handler,
			String responseBody, String type) {
		ArrayList<HupuBBSForum> hupuBBSForums = new ArrayList<HupuBBSForum>();
		JSONArray jsonArray = null;
		try {
			Object result = getRealContent(handler, responseBody, true);
			if (null != result) {
				jsonArray = (JSONArray) result;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					hupuBBSForums.add(new HupuBBSForum(jsonObj
							.getString("cid"), jsonObj.getString("fid"), jsonObj
							.getString("name"), type));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return hupuBBSForums;
	}

	/**
	 * 解析帖子
	 * @param handler 处理器接口
	 * @param responseBody json字符串
	 * @return 帖子对象的list
	 */
	public ArrayList<HupuBBSPost> parseToPost(Handler handler,
			String responseBody) {
		ArrayList<HupuBBSPost> hupuBBSPosts = new ArrayList<HupuBBSPost>();
		JSONArray jsonArray = null;
		try {
			Object result = getRealContent(handler, responseBody, true);
			if (null != result) {
				jsonArray = (JSONArray) result;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					// tid, postdate and lastpost are read as longs and passed on unscaled, unlike
					// in parseToMainPost.
					HupuBBSPost post = new HupuBBSPost(jsonObj.getLong("tid"),
							jsonObj.getString("fid"), jsonObj
									.getString("subject"), jsonObj
									.getLong("postdate"), jsonObj
									.getLong("lastpost"), jsonObj
									.getInt("replies"), jsonObj.getInt("lights"));
					// Only the last post gets hasNext set, to true when its object lacks a "next"
					// key; the others keep the default false. For example, three items where the
					// third has no "next" give false, false, true.
					if (i == jsonArray.length() - 1) {
						post.setHasNext(!jsonObj.has("next"));
					}
					hupuBBSPosts.add(post);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return hupuBBSPosts;
	}

	/**
	 * 解析主楼
	 * @param handler 处理接口
	 */
	public HupuBBSMainPost parseToMainPost(Handler handler, String responseBody) {
		HupuBBSMainPost hupuBBSMainPost = null;
		JSONObject jsonObject = null;
		try {
			// isArray is false, so "result" must be a JSON object; otherwise getRealContent
			// throws, and null is returned.
			Object result = getRealContent(handler, responseBody, false);
			if (null != result) {
				jsonObject = (JSONObject) result;
				// Both timestamps are multiplied by 1000, so a postdate of 1400000000 reaches the
				// model as 1400000000000.
				hupuBBSMainPost = new HupuBBSMainPost(jsonObject
						.getString("tid"), jsonObject.getString("fid"),
						jsonObject.getString("subject"), jsonObject
								.getLong("postdate") * 1000,
						jsonObject.getLong("lastpost") * 1000, jsonObject
								.getString("lastposter"), jsonObject
								.getString("username"), jsonObject
								.getString("uid"), jsonObject.getInt("replies"),
					jsonObject.getString("content"), jsonObject
							.getInt("locked"), jsonObject.getInt("digest"),
					jsonObject.getInt("lights"), jsonObject.getInt("recs"),
						jsonObject.getString("boardname"), jsonObject
								.getString("boardurl"), jsonObject
								.getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return hupuBBSMainPost;
	}

	/**
	 * 解析主页的回复
	 * @return 主楼回复的list的list
	 */
	public ArrayList<ArrayList<HupuBBSReply>> parseToReplies(Handler handler,
			String responseBody, String mainPid) {
		// These are reset so that a response lacking ad, pagecount or page does not keep the
		// values from the previous call.
		adStatus = 0;
		totalPages = 1;
		pageIndex = 1;
		ArrayList<HupuBBSReply> replies = new ArrayList<HupuBBSReply>();
		ArrayList<HupuBBSReply> lightReplies = new ArrayList<HupuBBSReply>();
		JSONObject jsonObject = null;
		try {
			Object result = getRealContent(handler, responseBody, false);
			if (null != result) {
				jsonObject = (JSONObject) result;
				if (jsonObject.has("ad"))
					adStatus = jsonObject.getInt("ad");

				if (jsonObject.has("pagecount"))
					totalPages = jsonObject.getInt("pagecount");

				// page is read with getString and then parsed, so "3" sets pageIndex to 3.
				if (jsonObject.has("page"))
					pageIndex = Integer
							.parseInt(jsonObject.getString("page"));

				if (jsonObject.has("data")) {
					JSONObject realObject = jsonObject.getJSONObject("data");
					JSONArray jsonArray = null;
					// Each light reply must carry a "light" value, while ordinary replies below
					// default to 0 when it is missing.
					if (realObject.has("lightReplies")) {
						jsonArray = realObject.getJSONArray("lightReplies");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject tempObj = jsonArray.getJSONObject(i);
							lightReplies.add(new HupuBBSReply(mainPid,
									tempObj.getString("pid"), tempObj
											.getString("author"), tempObj
											.getString("authorid"), tempObj
											.getLong("postdate"), tempObj
											.getString("content"), tempObj
											.getInt("light")));
						}
					}
					if (realObject.has("replies")) {
						jsonArray = realObject.getJSONArray("replies");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject tempObj = jsonArray.getJSONObject(i);
							int light = 0;
							if (tempObj.has("light")) {
								light = tempObj.getInt("light");
							}

							HupuBBSReply hupuBBSReply = new HupuBBSReply(
									mainPid, tempObj.getString("pid"), tempObj
											.getString("author"), tempObj
											.getString("authorid"), tempObj
											.getLong("postdate"), tempObj
											.getString("content"), light);
							// The same rule as in parseToPost applies: only the last reply gets
							// hasNext, true when it lacks "next".
							if (i == jsonArray.length() - 1) {
								hupuBBSReply.setHasNext(!tempObj.has("next"));
							}
							replies.add(hupuBBSReply);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The outer list always has two entries, each possibly empty: index 0 holds the light
		// replies and index 1 the ordinary replies.
		ArrayList<ArrayList<HupuBBSReply>> result = new ArrayList<ArrayList<HupuBBSReply>>();
		result.add(lightReplies);
		result.add(replies);
		return result;
	}

	/**
	 * 接收点亮结果
	 */
	public void parseToLightOptResult(Handler handler, String responseBody) {
		JSONObject jsonObject = null;
		try {
			Object result = getRealContent(handler, responseBody, false);
			if (null != result) {
				jsonObject = (JSONObject) result;
				// The Handler gets a message only when a "light" count is present; the Bundle key
				// "hint" carries that count.
				if (jsonObject.has("light")) {
					int lightNum = jsonObject.getInt("light");
					Message msg = new Message();
					msg.what = Constant.SHOW_OPT_HINT;
					Bundle bundle = new Bundle();
					bundle.putInt("hint", lightNum);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收回复的消息
	 */
	public void parseToPublishReply(Handler handler, String responseBody) {
		JSONObject jsonObject = null;
		try {
			Object result = getRealContent(handler, responseBody, false);
			if (null != result) {
				jsonObject = (JSONObject) result;
				// A message with pid, content and postdate goes to the Handler only when the
				// result has a "pid"; on a JSONException no message is sent.
				if (jsonObject.has("pid")) {
					String pid = jsonObject.getString("pid");
					String content = jsonObject.getString("content");
					long postDate = jsonObject.getLong("postdate");
					Message msg = new Message();
					msg.what = Constant.SHOW_PUBLISH_REPLY;
					Bundle bundle = new Bundle();
					bundle.putString("pid", pid);
					bundle.putString("content", content);
					bundle.putLong("postdate", postDate);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 从json中获取相应数据
	 * @param handler
	 * @param responseBody
	 * @param isArray 请求到的是数组还是一个项目
	 * @return 解析出的json对象
	 * @throws JSONException
	 */
	private Object getRealContent(Handler handler, String responseBody,
			boolean isArray) throws JSONException {
		// Throws JSONException when the body is not a JSON object, and each caller catches it.
		JSONObject jsonObject = new JSONObject(responseBody);
		// The login check runs before the error/result check, so a zero islogin logs off a stored
		// session even when a result is also present; with no stored token, nothing happens.
		if (jsonObject.has("islogin")) {
			int islogin = jsonObject.getInt("islogin");
			if (islogin == 0) {
				if (HupuBBSLoginInfo.getInstance().getToken() != null) {
					HupuBBSLoginInfo.getInstance().pwdError(handler);
				}
			}
		}
		// An "error" object takes precedence over "result": a message is sent and null is
		// returned. Error id ERROR_FORUM_PW sends SHOW_FORUM_PW with no data, and any other id sends
		// SHOW_ERROR with the error "text".
		if (jsonObject.has("error")) {
			JSONObject object = jsonObject.getJSONObject("error");
			Message msg = new Message();
			if (object.getInt("id") == Constant.ERROR_FORUM_PW) {
				msg.what = Constant.SHOW_FORUM_PW;
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("text", object.getString("text"));
				msg.setData(bundle);
				msg.what = Constant.SHOW_ERROR;
			}
			handler.sendMessage(msg);
		} else if (jsonObject.has("result")) {
			// With neither "error" nor "result", control falls through to return null; a "result"
			// of the wrong shape throws JSONException.
			if (!isArray) {
				return jsonObject.getJSONObject("result");
			} else {
				return jsonObject.getJSONArray("result");
			}
		}
		return null;
	}
}
