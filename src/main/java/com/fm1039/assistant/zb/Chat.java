/*
 * Chat entry holding a sender name, message text and a from code; ChatAdapter adds a phone icon
 * when from is 1.
 */
package com.fm1039.assistant.zb;

/**
 * 聊天
 */
public class Chat {
	
	private String name, message;
	
	private int from;
	
	public Chat(String name, String message, int from) {
		this.name = name;
		this.message = message;
		this.from = from;
	}
	
	public String getName() {
		return name;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getFrom() {
		return from;
	}
	
}
