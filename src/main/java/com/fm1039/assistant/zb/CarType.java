/*
 * One node of a three-level tree: brand, series and model all use this type. The nodes are linked
 * through the list that getList returns directly for callers to fill.
 */
package com.fm1039.assistant.zb;

import java.util.ArrayList;

/**
 * 车型（品牌下有车系，车系下有车型）
 */
final class CarType {

	private int id;

	private String name;

	private ArrayList<CarType> list = new ArrayList<CarType>();

	public CarType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<CarType> getList() {
		return list;
	}
}
