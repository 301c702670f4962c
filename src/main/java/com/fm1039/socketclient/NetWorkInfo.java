/*
 * Callback the socket loop polls for network availability.
 */
package com.fm1039.socketclient;

import java.io.Serializable;

public interface NetWorkInfo extends Serializable{
	/**
	 * 获取当前网络状态，-1为断网
	 */
	public int getNetWorkInfo();
}
