/*
 * Record for one reply in a thread. Identity, author, date and content are fixed by the
 * constructor. Three things can change afterwards: lights, when the count is updated; isLightPost,
 * which marks a reply shown among the lit ones; and hasNext, set by the parser. Both flags start
 * false.
 */
package com.welrozo.sns.data.model;

/*
 * 回帖实体类
 */
public class HupuBBSReply {
	//所属主题id
	private String tid;
	//回帖id
	private String pid;
	//回帖人
	private String author;
	//回帖人id
	private String authorid;
	//回帖日期
	private long postdate;
	//回帖内容
	private String content;
	//点亮数
	private int lights;
	//是否为点亮回帖
	private boolean isLightPost = false;
	// 是否有更多
	private boolean hasNext = false;

	public HupuBBSReply(String tid, String pid, String author, String authorid,
			long postdate, String content, int lights) {
		super();
		this.tid = tid;
		this.pid = pid;
		this.author = author;
		this.authorid = authorid;
		this.postdate = postdate;
		this.content = content;
		this.lights = lights;
	}

	public String getTid() {
		return tid;
	}

	public String getPid() {
		return pid;
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorid() {
		return authorid;
	}

	public long getPostdate() {
		return postdate;
	}

	public String getContent() {
		return content;
	}

	public int getLights() {
		return lights;
	}

	/**
	 * The only count that can change, so a shown reply's light total can be updated in place
	 * without rebuilding the record.
	 */
	public void setLights(int lights) {
		this.lights = lights;
	}

	public boolean isLightPost() {
		return isLightPost;
	}

	public void setLightPost(boolean isLightPost) {
		this.isLightPost = isLightPost;
	}

	/**
	 * The parser sets this only on the last reply of a page.
	 */
	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

}
