package com.telnono.flashlight.util;

import android.content.Context;

import java.io.File;

/**
 * 皮肤文件的存放位置，都在应用自己的存储目录下
 */
public class StorageUtils {

	/** 下载的皮肤包，每个皮肤一个文件，以皮肤 id 命名 */
	private static final String THEME_DOWNLOAD_DIR = "themes";

	/** 当前使用的皮肤解压后的目录 */
	private static final String INDIVIDUAL_THEME_DIR = "individual_theme";

	public static File getThemeDownloadDirectory(Context context) {
		return getDirectory(context, THEME_DOWNLOAD_DIR);
	}

	public static File getIndividualThemeDirectory(Context context) {
		return getDirectory(context, INDIVIDUAL_THEME_DIR);
	}

	/** Returns the named directory under the app's files directory, creating it if needed. */
	private static File getDirectory(Context context, String name) {
		File dir = new File(context.getFilesDir(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
