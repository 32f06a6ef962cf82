/*
 * Holds one thread's opening post as a read-only record: all seventeen fields are set once by the
 * constructor and afterwards only read through getters. Dates are kept as longs and turned into
 * text by getDate, which hands off to HupuBBSPost.formatDate so main posts and other posts show
 * dates alike. Flags such as locked and digest stay raw ints.
 */
package com.welrozo.sns.data.model;

/*
 * 主题帖(主楼)实体类
 */
public class HupuBBSMainPost {
	//主题id
	private String tid;
	//所属版块id
	private String fid;
	//标题
	private String subject;
	//发表日期(毫秒)
	private long postDate;
	//最后回复日期(毫秒)
	private long lastpost;
	//最后回复人
	private String lastposter;
	//楼主
	private String username;
	//楼主id
	private String uid;
	//回复数
	private int replies;
	//主楼内容
	private String content;
	//是否锁定
	private int locked;
	//是否精华
	private int digest;
	//点亮数
	private int lights;
	//推荐数
	private int recs;
	//版块名称
	private String boardname;
	//版块地址
	private String boardurl;
	//帖子地址
	private String url;

	/**
	 * Many neighbouring parameters share a type, so swapping postDate and lastpost, or two of the
	 * String ids, still compiles and silently stores wrong values.
	 */
	public HupuBBSMainPost(String tid, String fid, String subject,
			long postDate, long lastpost, String lastposter, String username,
			String uid, int replies, String content, int locked, int digest,
			int lights, int recs, String boardname, String boardurl, String url) {
		super();
		this.tid = tid;
		this.fid = fid;
		this.subject = subject;
		this.postDate = postDate;
		this.lastpost = lastpost;
		this.lastposter = lastposter;
		this.username = username;
		this.uid = uid;
		this.replies = replies;
		this.content = content;
		this.locked = locked;
		this.digest = digest;
		this.lights = lights;
		this.recs = recs;
		this.boardname = boardname;
		this.boardurl = boardurl;
		this.url = url;
	}

	public String getTid() {
		return tid;
	}

	public String getFid() {
		return fid;
	}

	public String getSubject() {
		return subject;
	}

	public long getPostDate() {
		return postDate;
	}

	public long getLastpost() {
		return lastpost;
	}

	public String getLastposter() {
		return lastposter;
	}

	public String getUsername() {
		return username;
	}

	public String getUid() {
		return uid;
	}

	public int getReplies() {
		return replies;
	}

	public String getContent() {
		return content;
	}

	public int getLocked() {
		return locked;
	}

	public boolean isLocked() {
		// Only the value 1 counts as locked; 0 or any other number reads as unlocked, while
		// getLocked keeps the raw value.
		return locked == 1;
	}

	public int getDigest() {
		return digest;
	}

	public int getLights() {
		return lights;
	}

	public int getRecs() {
		return recs;
	}

	public String getBoardname() {
		return boardname;
	}

	public String getBoardurl() {
		return boardurl;
	}

	public String getUrl() {
		return url;
	}

	/* 根据时间戳获取日期字符串, 与HupuBBSPost相同 */
	public String getDate(long date) {
		// Takes any timestamp rather than this post's own, so callers pass getPostDate() or
		// getLastpost() as needed.
		return HupuBBSPost.formatDate(date);
	}

}
