package com.telnono.flashlight.util;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtil {

	/**
	 * Deletes a file, or a directory with everything under it. A missing file is ignored.
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}
}
