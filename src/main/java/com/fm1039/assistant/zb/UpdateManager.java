/*
 * Hands out one lazily created UpdateManager through getInstance; the class has no other members.
 */
package com.fm1039.assistant.zb;

/**
 * 单例，不能实现多个UpdateManager并存
 */
final class UpdateManager {

	private static UpdateManager manager = null;

	public static UpdateManager getInstance() {
		if (manager == null) {
			manager = new UpdateManager();
		}
		return manager;
	}

	private UpdateManager() {

	}


}
