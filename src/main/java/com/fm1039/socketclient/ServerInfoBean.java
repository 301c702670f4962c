/*
 * Mutable holder for one message exchanged with the server: a short command code, an int counter,
 * a text body and a long time, each with a getter and setter. The two-argument constructor leaves
 * counter and time at 0.
 */
package com.fm1039.socketclient;

/**
 * 与服务器往来的一个数据包：命令字、计数器、内容和发送时间。
 */
public class ServerInfoBean {

	private short action;
	private int counter;
	private String info;
	private long time;

	public ServerInfoBean() {
	}

	public ServerInfoBean(String info, short action) {
		this.info = info;
		this.action = action;
	}

	public short getAction() {
		return action;
	}

	public void setAction(short action) {
		this.action = action;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
