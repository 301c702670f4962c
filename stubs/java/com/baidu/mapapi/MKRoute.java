/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

/**
 * 一条路线：总长（米）和各步
 */
public class MKRoute {

	private int distance;

	private ArrayList<MKStep> steps;

	MKRoute(int distance, ArrayList<MKStep> steps) {
		this.distance = distance;
		this.steps = steps;
	}

	public int getDistance() {
		return distance;
	}

	public int getNumSteps() {
		return steps.size();
	}

	public MKStep getStep(int index) {
		return steps.get(index);
	}
}
