/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

/**
 * 联想词检索结果
 */
public class MKSuggestionResult {

	private ArrayList<MKSuggestionInfo> list;

	MKSuggestionResult(ArrayList<MKSuggestionInfo> list) {
		this.list = list;
	}

	public int getSuggestionNum() {
		return list.size();
	}

	public MKSuggestionInfo getSuggestion(int index) {
		return list.get(index);
	}
}
