/*
 * Groups static helpers: date formatting and parsing, chart day labels, lenient number parsing,
 * MD5 and random strings, activity and keyboard helpers, HTTP download to a file, and an MP3
 * duration reader. downloadFile fills ImageLoader's file cache and MD5 names those cache files.
 * Each helper stands alone; none keeps state between calls.
 */
package com.quarator.emr.android.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 常用工具方法：日期转换、数字与字符串转换、MD5、文件下载等
 * 
 * All date conversions use SimpleDateFormat with the default time zone.
 */
public final class Utils {

	private static final String TIMESTAMP_FORMATER = "yyyy-MM-dd HH:mm:ss";
	private static final String CHART_DAY_FORMATER = "MM/dd";
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private Utils() {
	}

	// ============================date==========================

	private static SimpleDateFormat getFormat(String formater) {
		// SimpleDateFormat keeps mutable state, so a new instance per call lets threads use these
		// helpers at the same time.
		return new SimpleDateFormat(formater, Locale.getDefault());
	}

	/**
	 * 把毫秒时间按格式转换为字符串
	 */
	public static String ConvertDateToString(long date, String formater) {
		return getFormat(formater).format(new Date(date));
	}

	/**
	 * 把日期按格式转换为字符串，null 时返回 ""
	 */
	public static String ConvertDateToString(Date date, String formater) {
		if (date == null) {
			return "";
		}
		return getFormat(formater).format(date);
	}

	/**
	 * 把字符串按格式转换为日期，无法解析时返回 null
	 */
	public static Date ConvertDatetime(String date, String formater) {
		if (date == null) {
			return null;
		}
		try {
			// parse accepts a matching prefix and ignores the rest, and it is lenient by default,
			// so an out-of-range month rolls into the next year instead of failing.
			return getFormat(formater).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 把字符串按格式转换为毫秒时间，无法解析时返回 0。 With "HH:mm" the result is the time of
	 * day on 1970-01-01 in the default time zone, which can be negative east of UTC.
	 */
	public static long ConvertDatetimeLong(String date, String formater) {
		Date d = ConvertDatetime(date, formater);
		return d == null ? 0 : d.getTime();
	}

	/**
	 * 把 "yyyy-MM-dd HH:mm:ss" 格式的字符串转换为 Timestamp，无法解析时返回 null
	 */
	public static Timestamp ConvertTimestamp(String date) {
		Date d = ConvertDatetime(date, TIMESTAMP_FORMATER);
		return d == null ? null : new Timestamp(d.getTime());
	}

	/**
	 * 把 Timestamp (或 Date) 按格式转换为字符串，null 时返回 ""
	 */
	public static String ConvertTimestampToString(Date timestamp, String formater) {
		return ConvertDateToString(timestamp, formater);
	}

	/**
	 * 今天 00:00:00.000 的毫秒时间
	 */
	public static long GetToday() {
		// Calendar.getInstance uses the default time zone, so this is local midnight.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long GetSystemTime() {
		return System.currentTimeMillis();
	}

	public static Date GetSystemDate() {
		return new Date();
	}

	public static String getCurrentDate(String formater) {
		return ConvertDateToString(new Date(), formater);
	}

	/**
	 * 图表横轴标签：endDate 及之前 6 天，共 7 天，从早到晚
	 */
	public static String[] getWeekDays(long endDate) {
		return getDays(endDate, 7);
	}

	/**
	 * 图表横轴标签：endDate 及之前 30 天，共 31 天，从早到晚
	 */
	public static String[] getMonthDays(long endDate) {
		return getDays(endDate, 31);
	}

	private static String[] getDays(long endDate, int count) {
		String[] days = new String[count];
		SimpleDateFormat format = getFormat(CHART_DAY_FORMATER);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(endDate);
		// Starts count - 1 days back so the last label is endDate itself; with count 7 the labels
		// run from endDate - 6 to endDate, and Calendar.add carries across month and year ends.
		c.add(Calendar.DATE, -(count - 1));
		for (int i = 0; i < count; i++) {
			days[i] = format.format(c.getTime());
			c.add(Calendar.DATE, 1);
		}
		return days;
	}

	// ============================number and string==========================

	/**
	 * 字符串转 long，小数取整数部分 ("5.6" -> 5)；null、空串或无法解析时返回 0
	 */
	public static long str2long(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				// Fallback for decimals and exponents: "5.6" gives 5, "-5.6" gives -5 since the
				// cast truncates toward zero, "1e3" gives 1000, and values beyond long range clamp
				// to Long.MAX_VALUE or Long.MIN_VALUE.
				return (long) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	public static String long2str(long l) {
		return String.valueOf(l);
	}

	public static String int2str(int i) {
		return String.valueOf(i);
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 32 位小写十六进制的 MD5 (UTF-8)
	 */
	public static String MD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Any failure, including a null s, is wrapped in IllegalStateException rather than
			// returned as null.
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte becomes two hex digits, high nibble first; masking with 0xf drops the
				// sign extension of negative bytes, so a byte of -1 gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 由字母和数字组成的随机字符串
	 */
	public static String getRandomString(int length) {
		// Each character is drawn uniformly from the 62 letters and digits; a length of 0 gives
		// "", and a negative length throws from the StringBuilder constructor.
		Random random = new Random();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	// ============================android==========================

	/**
	 * 判断 className 是否是当前最上层的 Activity
	 */
	@SuppressWarnings("deprecation")
	public static boolean isTopActivity(Context context, String className) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		// getRunningTasks is deprecated, and on newer Android it reports only the caller's own
		// tasks, so only this app's activities can match.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		return tasks.get(0).topActivity.getClassName().equals(className);
	}

	/**
	 * 隐藏软键盘；没有焦点时也不会出错
	 */
	public static void hideBoard(Activity activity) {
		if (activity == null || activity.getWindow() == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With no focused view the decor view still supplies the window token needed to hide
			// the keyboard.
			view = activity.getWindow().peekDecorView();
		}
		if (view != null && view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	// ============================io==========================

	/**
	 * 下载 url 到 filePath；失败时删除不完整的文件并返回 false
	 */
	public static boolean downloadFile(String url, String filePath) {
		if (url == null || url.length() == 0 || filePath == null) {
			return false;
		}
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setInstanceFollowRedirects(true);
			// Any status other than 200, including other 2xx codes, returns false before the file
			// is opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			is = conn.getInputStream();
			os = new FileOutputStream(file);
			CopyStream(is, os);
			// Closing inside try makes a failed close count as a failed download; os is set to
			// null so finally does not close it again.
			os.close();
			os = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// The output is closed before delete so the partial file can be removed.
			closeQuietly(os);
			os = null;
			file.delete();
			return false;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Flushes but closes neither stream; the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		os.flush();
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	// ============================mp3==========================

	// kbps, indexed by [version: 0 = MPEG1, 1 = MPEG2/2.5][layer: 0 = I, 1 = II, 2 = III][index]
	private static final int[][][] MP3_BITRATES = {
			{
					{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
					{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
					{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
			{
					{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
					{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
					{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };

	// Hz, indexed by [version bits: 0 = MPEG2.5, 2 = MPEG2, 3 = MPEG1][index]
	private static final int[][] MP3_SAMPLE_RATES = { { 11025, 12000, 8000 }, null,
			{ 22050, 24000, 16000 }, { 44100, 48000, 32000 } };

	/**
	 * MP3 文件的时长 (秒，四舍五入；有声音时至少 1 秒)。It walks the MPEG frame headers and adds
	 * up their samples. Returns 0 when the file is missing or holds no frame.
	 */
	public static int getMp3Duration(String mp3Path) {
		if (mp3Path == null) {
			return 0;
		}
		File file = new File(mp3Path);
		if (!file.isFile()) {
			return 0;
		}
		// The whole file is read into one array sized from its length.
		byte[] data = new byte[(int) file.length()];
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			int read = 0;
			// Loops because one read may return fewer bytes; if the file ends early the rest of
			// the array stays zero, which the scan skips.
			while (read < data.length) {
				int n = is.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} catch (IOException e) {
			return 0;
		} finally {
			closeQuietly(is);
		}

		int pos = 0;
		// skip an ID3v2 tag
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			// Each of the four size bytes gives its low seven bits, high byte first: bytes 0, 0,
			// 2, 1 give 2 * 128 + 1 = 257, so scanning starts at 267; a tag longer than the file
			// leaves pos past the end and no frame is found.
			int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14)
					| ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
			pos = 10 + size;
		}

		double seconds = 0;
		boolean found = false;
		while (pos + 4 <= data.length) {
			int b1 = data[pos + 1] & 0xff;
			int b2 = data[pos + 2] & 0xff;
			// A frame starts with eleven set bits, all of the first byte and the top three of the
			// second; anything else moves on by one byte.
			if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
				pos++;
				continue;
			}
			// Version comes from bits 4-3 of the second byte and layer from bits 2-1; bitrate
			// index is the high nibble of the third, sample-rate index bits 3-2, padding bit 1.
			int versionBits = (b1 >> 3) & 0x3;
			int layerBits = (b1 >> 1) & 0x3;
			int bitrateIndex = (b2 >> 4) & 0xf;
			int rateIndex = (b2 >> 2) & 0x3;
			int padding = (b2 >> 1) & 0x1;
			// These values cannot index the tables, so the match is treated as noise and the scan
			// moves on one byte.
			if (versionBits == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15
					|| rateIndex == 3) {
				pos++;
				continue;
			}
			int layer = 3 - layerBits; // 0 = I, 1 = II, 2 = III
			boolean mpeg1 = versionBits == 3;
			// Version bits 3 use the first bitrate row and 2 or 0 the second; the rate table is
			// indexed by the raw bits, and its null row at 1 is never reached because version 1
			// was rejected.
			int bitrate = MP3_BITRATES[mpeg1 ? 0 : 1][layer][bitrateIndex] * 1000;
			int sampleRate = MP3_SAMPLE_RATES[versionBits][rateIndex];
			int samples;
			int frameLength;
			if (layer == 0) {
				samples = 384;
				frameLength = (12 * bitrate / sampleRate + padding) * 4;
			} else if (layer == 1 || mpeg1) {
				samples = 1152;
				// Example: MPEG1 layer III at 128 kbps and 44100 Hz without padding is 144 *
				// 128000 / 44100 = 417 bytes holding 1152 samples, about 0.026 s.
				frameLength = 144 * bitrate / sampleRate + padding;
			} else {
				samples = 576;
				frameLength = 72 * bitrate / sampleRate + padding;
			}
			// Guards the jump so the scan always moves past at least the header bytes.
			if (frameLength <= 4) {
				pos++;
				continue;
			}
			seconds += (double) samples / sampleRate;
			found = true;
			// Jumps over the whole frame, so bytes inside audio data are not rescanned as headers.
			pos += frameLength;
		}
		if (!found) {
			return 0;
		}
		// Rounded to the nearest second with a floor of 1: 0.4 s of frames still reports 1, while
		// no frames report 0.
		return Math.max(1, (int) Math.round(seconds));
	}
}
