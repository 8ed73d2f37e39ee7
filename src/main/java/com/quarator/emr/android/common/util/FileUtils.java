package com.quarator.emr.android.common.util;

import java.io.File;

/**
 * 文件工具
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * 文件是否存在；null 或空路径返回 false
	 */
	public static boolean fileIsExists(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		return new File(path).isFile();
	}
}
