/*
 * Callback receiving a batch of server messages with a status code.
 */
package com.fm1039.socketclient;

import java.io.Serializable;
import java.util.List;

public interface HandlerServerInfo extends Serializable{
	/**
	 * 处理服务器返回结果，result 为 0 表示正常，-1 表示异常（超时或断网的消息）
	 */
	public void handlerServerMessage(int result, List<ServerInfoBean> message);
}
