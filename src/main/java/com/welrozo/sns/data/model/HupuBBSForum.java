/*
 * Holds one forum entry as category id, forum id, name and type; all are set at construction, and
 * only the type and the post count have setters.
 */
package com.welrozo.sns.data.model;

/*
 * 大版块实体类
 */
public class HupuBBSForum {
	private String categoryId;
	private String forumId;
	private String forumName;
	private String forumType;
	/**
	 * Not set by the constructor, so it stays null until setForumPostNum is called.
	 */
	private String forumPostNum;

	public HupuBBSForum(String categoryId, String forumId, String forumName,
			String forumType) {
		super();
		this.categoryId = categoryId;
		this.forumId = forumId;
		this.forumName = forumName;
		this.forumType = forumType;
	}

	public String getForumPostNum() {
		return forumPostNum;
	}

	public void setForumPostNum(String forumPostNum) {
		this.forumPostNum = forumPostNum;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getForumId() {
		return forumId;
	}

	public String getForumName() {
		return forumName;
	}

	public String getForumType() {
		return forumType;
	}

	public void setForumType(String forumType) {
		this.forumType = forumType;
	}

}
