/*
 * Pairs a settings entry's title with a SettingID; the enum lists five entries: login, user info,
 * feedback, update check and about.
 */
package com.welrozo.sns.data.model;

/*
 * 设置实体类
 */
public class HupuBBSSettings {
	//设置标题
	private String name;
	//设置id
	private SettingID id;

	public HupuBBSSettings(String name, SettingID id) {
		super();
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public SettingID getId() {
		return id;
	}

	public static enum SettingID {
		//登陆
		HUPU_LOGIN,
		//用户信息
		HUPU_USER_INFO,
		//反馈
		HUPU_FEEDBACK,
		//检查更新
		HUPU_UPDATE,
		//关于
		HUPU_ABOUT;
	}
}
