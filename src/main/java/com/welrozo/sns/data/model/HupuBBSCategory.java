/*
 * Immutable pair of a forum category's id and display name, both set once in the constructor and
 * read only through getters.
 */
package com.welrozo.sns.data.model;

/*
 * 论坛分类实体类
 */
public class HupuBBSCategory {
	//分类id
	private String categoryId;
	//分类名称
	private String categoryName;

	public HupuBBSCategory(String categoryId, String categoryName) {
		super();
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

}
