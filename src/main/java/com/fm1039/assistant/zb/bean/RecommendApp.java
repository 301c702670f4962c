/*
 * Plain data holder for one recommended app, filled field by field through setters. The install
 * state is kept as a string code.
 */
package com.fm1039.assistant.zb.bean;

/**
 * 推荐应用。installState：0 未安装，1 可更新，2 已是最新版本
 */
public final class RecommendApp {

	/**
	 * Every field stays null, and subver stays 0, until its setter is called.
	 */
	private String installState, appname, imgpath, packname, ver, installurl, describe, packsize;

	private int subver;

	public String getInstallState() {
		return installState;
	}

	public void setInstallState(String installState) {
		this.installState = installState;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setSubver(int subver) {
		this.subver = subver;
	}

	public String getInstallurl() {
		return installurl;
	}

	public void setInstallurl(String installurl) {
		this.installurl = installurl;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	// 安装包大小（KB）
	public String getPacksize() {
		return packsize;
	}

	public void setPacksize(String packsize) {
		this.packsize = packsize;
	}
}
