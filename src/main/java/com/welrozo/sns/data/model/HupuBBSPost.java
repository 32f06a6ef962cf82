/*
 * Holds one post row from a list response and renders its timestamp as text. hasNext starts false
 * and is set only by the parser, on the last row of a page.
 */
package com.welrozo.sns.data.model;

import java.util.Calendar;
import java.util.TimeZone;

/*
 * 帖子实体类
 */
public class HupuBBSPost {
	//贴子主键id
	private long pid;
	//贴子所属大版块id
	private String fid;
	//贴子title
	private String title;
	//贴子发表日期
	private long date;
	//贴子最后一次回复日期
	private long lastPost;
	//贴子总回复数
	private int replies;
	//贴亮数
	private int lights;
	// 是否有更多
	private boolean hasNext = false;


	public HupuBBSPost(long pid, String fid, String title, long date,
			long lastPost, int replies, int lights) {
		super();
		this.pid = pid;
		this.fid = fid;
		this.title = title;
		this.date = date;
		this.lastPost = lastPost;
		this.replies = replies;
		this.lights = lights;
	}

	public long getPid() {
		return pid;
	}

	public String getFid() {
		return fid;
	}

	public String getTitle() {
		return title;
	}

	/* 根据时间戳获取日期字符串 */
	public String getDate() {
		return formatDate(date);
	}

	/**
	 * Reads date as milliseconds and formats it in the fixed Asia/Shanghai zone, whatever the
	 * device zone, without zero padding; Calendar.MONTH is zero-based, hence the +1. For example,
	 * date 0 gives "1970-1-1 8:0:0".
	 */
	static String formatDate(long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		calendar.setTimeInMillis(date);
		String timestamp = calendar.get(Calendar.YEAR) + "-"
		+ (calendar.get(Calendar.MONTH) + 1) + "-"
		+ calendar.get(Calendar.DAY_OF_MONTH) + " "
		+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
		+ calendar.get(Calendar.MINUTE) + ":"
		+ calendar.get(Calendar.SECOND);
		return timestamp;
	}

	public long getTime() {
		return date;
	}

	public int getReplies() {
		return replies;
	}

	public int getLights() {
		return lights;
	}

	public long getLastPost() {
		return lastPost;
	}

	public void setLastPost(long lastPost) {
		this.lastPost = lastPost;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

}
