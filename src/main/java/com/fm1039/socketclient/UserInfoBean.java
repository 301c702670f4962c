/*
 * Immutable holder for the user name, password and uid passed to its constructor, which can only
 * be read back through getters.
 */
package com.fm1039.socketclient;

/**
 * 推送连接登录所用的用户信息。
 */
public class UserInfoBean {

	private String userName;
	private String passWord;
	private String uid;

	public UserInfoBean(String userName, String passWord, String uid) {
		this.userName = userName;
		this.passWord = passWord;
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public String getUid() {
		return uid;
	}
}
