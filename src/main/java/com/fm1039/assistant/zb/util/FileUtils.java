/*
 * Deletes a file or whole directory tree depth-first, so each directory is emptied before its own
 * delete.
 */
package com.fm1039.assistant.zb.util;

import java.io.File;

/**
 * 文件操作
 */
public final class FileUtils {

	/**
	 * 删除目录及其中的全部文件
	 */
	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}
}
