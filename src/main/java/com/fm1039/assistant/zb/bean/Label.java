/*
 * Immutable holder of a topic label's id, name and topic count; only the name and the count can be
 * read.
 */
package com.fm1039.assistant.zb.bean;

/**
 * 话题标签：名称及其话题数
 */
public final class Label {

	private String id, labelName;

	private int count;

	public Label(String id, String labelName, int count) {
		this.id = id;
		this.labelName = labelName;
		this.count = count;
	}

	public String getLabelName() {
		return labelName;
	}

	public int getCount() {
		return count;
	}
}
