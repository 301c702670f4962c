/*
 * Pairs a tag name with an array of user strings, stored as passed and returned unchanged by the
 * getters.
 */
package com.fm1039.assistant.zb;

/**
 *
 * 标签对象属性类
 *
 */
public final class Tag {
	private String name;
	private String[] list;
	
	public Tag(String tagname, String[] userlist) {
		this.name = tagname;
		this.list = userlist;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String[] getList() {
		return this.list;
	}
}
