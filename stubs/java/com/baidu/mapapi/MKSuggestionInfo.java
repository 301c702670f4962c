/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 一条联想词：所在城市和地点名
 */
public class MKSuggestionInfo {

	public String city, key;

	MKSuggestionInfo(String city, String key) {
		this.city = city;
		this.key = key;
	}
}
