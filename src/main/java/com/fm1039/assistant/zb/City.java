/*
 * A province or city node. childList starts empty and is returned directly for callers to fill.
 * isCity is stored but has no getter here.
 */
package com.fm1039.assistant.zb;

import java.util.ArrayList;

/**
 * 城市（省份时isCity为false，下属城市在childList中）
 */
final class City {

	private int id;

	private String name;

	private boolean isCity;

	private ArrayList<City> childList = new ArrayList<City>();

	public City(int id, String name, boolean isCity) {
		this.id = id;
		this.name = name;
		this.isCity = isCity;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<City> getChildList() {
		return childList;
	}
}
