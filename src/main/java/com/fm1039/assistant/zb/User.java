/*
 * Value holder for an account: login credentials, account id and profile fields, all kept as
 * strings, counts included.
 */
package com.fm1039.assistant.zb;

/**
 用户信息类，包括个人信息
 **/
public class User {
	// 用户账号
	private String name;
	// 用户密码
	private String pass;
	// 用户account_id
	private String uid;
	//头像地址
	private String faceUri;
	// 性别
	private String gender;
	// 城市
	private String city;
	// 我的微博
	private String topic_count;
	// 关注
	private String follow_count;
	// 粉丝
	private String fans_count;
	// 签名
	private String signature;
	// 等级
	private String level;
	// 积分
	private String credits;

	public String getFollow_count() {
		return follow_count;
	}

	public String getName() {
		return name;
	}

	public String getPass() {
		return pass;
	}

	public String getFaceUri() {
		return faceUri;
	}

	public String getGender() {
		return gender;
	}

	public String getCity() {
		return city;
	}

	public String getTopic_count() {
		return topic_count;
	}

	public String getFans_count() {
		return fans_count;
	}

	public String getSignature() {
		return signature;
	}

	public String getLevel() {
		return level;
	}

	public String getCredits() {
		return credits;
	}

	/**
	 * Credentials only; uid and all profile fields stay null.
	 */
	public User(String name, String pass) {
		this.name = name;
		this.pass = pass;
	}

	/**
	 * Credentials plus account id, with profile fields null.
	 */
	public User(String name, String pass, String uid) {
		this.name = name;
		this.pass = pass;
		this.uid = uid;
	}

	/**
	 * Profile data without a password, so pass stays null here.
	 */
	public User(String name, String uid, String faceUri, String gender,
			String city, String topic_count, String follow_count,
			String fans_count, String signature, String level, String credits) {

		this.name = name;
		this.uid = uid;
		this.faceUri = faceUri;
		this.gender = gender;
		this.city = city;
		this.topic_count = topic_count;
		this.follow_count = follow_count;
		this.fans_count = fans_count;
		this.signature = signature;
		this.level = level;
		this.credits = credits;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Same value as getName(); getPassword() likewise returns the same field as getPass().
	 */
	public String getUsername() {
		return name;
	}

	/**
	 * Only name and password have setters; all other fields are fixed once constructed.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return pass;
	}

	public void setPassword(String pass) {
		this.pass = pass;
	}

}
