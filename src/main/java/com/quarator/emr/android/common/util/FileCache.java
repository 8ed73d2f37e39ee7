/*
 * Hands out paths for new local files and for url-keyed cache files. A lazily created singleton
 * owns one counter; newFile joins a timestamp, that counter and a suffix and retries until no file
 * of that name exists. Paths are only computed, never created, so callers write the files
 * themselves.
 */
package com.quarator.emr.android.common.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Application;
import android.os.Environment;

/**
 * 本地文件的存放位置：图片、缩略图、录音、下载缓存
 * 
 * It takes no Context: the directories are those of the running application (found through
 * ActivityThread), external when available, else internal. Without an application it falls back
 * to java.io.tmpdir. The directories are looked up on every call, so they follow the current
 * application, and are created when missing.
 */
public class FileCache {
	private static final String APP_DIR = "QuaratorEMR";
	private static final String DIR_IMAGE = "image";
	private static final String DIR_THUMBNAIL = "thumbnail";
	private static final String DIR_AUDIO = "audio";
	private static final String DIR_TEMP = "temp";

	/**
	 * Created under the class lock; the instance holds only the name counter, so every caller
	 * shares one sequence.
	 */
	private static FileCache instance;

	/**
	 * Never resets, so two names made in the same second still differ: IMG_<time>_1.jpg, then
	 * IMG_<time>_2.jpg.
	 */
	private final AtomicInteger mCounter = new AtomicInteger();

	private FileCache() {
	}

	public static synchronized FileCache getInstance() {
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;
	}

	/**
	 * 新的图片文件路径 (.jpg)
	 */
	public String getNewImageFilePath() {
		return newFile(getFilesDir(DIR_IMAGE), "IMG_", ".jpg");
	}

	/**
	 * 新的缩略图文件路径 (.jpg)
	 */
	public String getNewThumbnailImageFilePath() {
		return newFile(getFilesDir(DIR_THUMBNAIL), "THUMB_", ".jpg");
	}

	/**
	 * 新的录音文件路径 (.mp3)
	 */
	public String getNewAudioFilePath() {
		return newFile(getFilesDir(DIR_AUDIO), "AUDIO_", ".mp3");
	}

	/**
	 * 新的临时录音文件路径，存放录音的原始 PCM 数据 (.raw)
	 */
	public String getNewTempAudioFilePath() {
		return newFile(getCacheDir(DIR_TEMP), "REC_", ".raw");
	}

	/**
	 * 按 url 对应的缓存文件，文件可能还不存在。The name is the MD5 of the url, with the url's
	 * extension kept so that players and viewers can tell the type.
	 */
	public File getFileFromTemp(String url) {
		// A null url is treated as empty, so all null urls share one cache file.
		String key = url == null ? "" : url;
		return new File(getCacheDir(DIR_TEMP), Utils.MD5(key) + getExtension(key));
	}

	/**
	 * 图片“另存为”的路径，在系统的图片目录下，用户可见
	 */
	public String getImageSaveAsFilePath() {
		File dir = null;
		// The public picture directory is used only when external storage is mounted and the
		// folder can be made and written; otherwise the copy goes to a private "save"
		// subdirectory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = ensureDir(new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), APP_DIR));
			if (dir != null && !dir.canWrite()) {
				dir = null;
			}
		}
		if (dir == null) {
			dir = getFilesDir("save");
		}
		return newFile(dir, "IMG_", ".jpg");
	}

	// ============================private==========================

	private String newFile(File dir, String prefix, String suffix) {
		// Second resolution only; the counter, not the time, keeps names apart within a second.
		// Locale.US keeps the digits ASCII whatever the device language.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String name;
		File file;
		// Checking existence skips a name already on disk, such as one left by an earlier process
		// whose counter reached the same value.
		do {
			name = prefix + time + "_" + mCounter.incrementAndGet() + suffix;
			file = new File(dir, name);
		} while (file.exists());
		return file.getAbsolutePath();
	}

	private File getFilesDir(String sub) {
		Application app = getApplication();
		File root = null;
		if (app != null) {
			root = app.getExternalFilesDir(null);
			// ensureDir gives null when there is no external directory or it cannot be made, which
			// switches to internal storage.
			if (ensureDir(root) == null) {
				root = app.getFilesDir();
			}
		}
		return subDir(root, sub);
	}

	private File getCacheDir(String sub) {
		Application app = getApplication();
		File root = null;
		if (app != null) {
			root = app.getExternalCacheDir();
			if (ensureDir(root) == null) {
				root = app.getCacheDir();
			}
		}
		return subDir(root, sub);
	}

	private File subDir(File root, String sub) {
		if (root == null) {
			root = new File(System.getProperty("java.io.tmpdir"), APP_DIR);
		}
		File dir = new File(root, sub);
		// The result of mkdirs is not checked; it is false for a directory that already exists as
		// well.
		dir.mkdirs();
		return dir;
	}

	private static File ensureDir(File dir) {
		if (dir == null) {
			return null;
		}
		// Returns the directory only if it exists or could be created.
		if (dir.isDirectory() || dir.mkdirs()) {
			return dir;
		}
		return null;
	}

	private static String getExtension(String url) {
		String path = url;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// The dot must follow the last slash and not end the path: "/a/b.PNG?x=1" keeps ".PNG",
		// while "/a.b/c" and "/a/b." give "".
		if (dot > slash && dot < path.length() - 1) {
			String ext = path.substring(dot);
			// The limit of 6 counts the dot, so at most five letters or digits; ".PNG" becomes
			// ".png".
			if (ext.length() <= 6 && ext.substring(1).matches("[A-Za-z0-9]+")) {
				return ext.toLowerCase(Locale.US);
			}
		}
		return "";
	}

	/**
	 * ActivityThread.currentApplication is a hidden platform method reached by reflection; any
	 * failure, such as running off Android, yields null and the tmpdir fallback in subDir.
	 */
	private static Application getApplication() {
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			return (Application) activityThread.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
