/*
 * Wraps PackageManager lookups of installed apps: the package names of all installed packages, the
 * versionCode of one package or -1 when it isn't installed, and launching a package through its
 * launch intent.
 */
package com.fm1039.assistant.zb.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐应用：本机已安装的应用
 */
public final class RecommendAppUtils {

	public static List<String> getAllInstalledpackageNames(Context context) {
		List<String> names = new ArrayList<String>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		return names;
	}

	/**
	 * 已安装应用的版本号，未安装时为-1
	 */
	public static int getVersionCodeFromPackageName(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static void startAppByPackageName(String packageName, Context context) {
		// A package without a launchable activity gives a null intent and is then not started,
		// with no error.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}
