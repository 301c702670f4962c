/*
 * Holds one AsyncImageLoader for the whole process, so every screen shares its bitmap cache.
 */
package com.fm1039.assistant.zb;

import android.app.Application;

/**
 * 应用程序：共用的图片加载器
 */
public class App extends Application {

	public final AsyncImageLoader IMAGE_LOADER = new AsyncImageLoader();
}
