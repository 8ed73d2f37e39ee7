/*
 * Decodes image files with power-of-two sampling to bound memory, straightens them by EXIF
 * orientation and writes JPEGs. compressAndRotatingImage reads bounds first, picks a sample size
 * from them, decodes once, then applies one Matrix for the exact scale and the rotation before
 * compressing. getBitmap samples by width alone, and decodeFile is the shared stream decoder that
 * ImageLoader also calls.
 */
package com.quarator.emr.android.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.widget.ImageView;

/**
 * 图片处理：按尺寸采样解码、按 EXIF 旋转、压缩为 JPEG
 */
public final class ImageHelper {
	/**
	 * Quality on the 0 to 100 scale of Bitmap.compress.
	 */
	private static final int JPEG_QUALITY = 80;

	private ImageHelper() {
	}

	/**
	 * 把 srcPath 的图片缩小到 width x height 以内 (不论横竖：长边不超过较大值，短边不超过较小值)，
	 * 按 EXIF 方向转正，存为 JPEG 到 destPath。Smaller images are not enlarged.
	 * 
	 * @return 成功返回 true
	 */
	public static boolean compressAndRotatingImage(String srcPath, String destPath, int width,
			int height) {
		if (srcPath == null || destPath == null || width <= 0 || height <= 0) {
			return false;
		}
		OutputStream os = null;
		Bitmap decoded = null;
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled,
			// and a file that cannot be decoded leaves them non-positive.
			decodeFile(srcPath, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return false;
			}

			int degree = readPictureDegree(srcPath);
			int srcW = options.outWidth;
			int srcH = options.outHeight;
			// A 90 or 270 degree rotation swaps the sides, so the limits are compared against the
			// upright image.
			if (degree == 90 || degree == 270) {
				srcW = options.outHeight;
				srcH = options.outWidth;
			}
			int maxLong = Math.max(width, height);
			int maxShort = Math.min(width, height);
			int srcLong = Math.max(srcW, srcH);
			int srcShort = Math.min(srcW, srcH);
			// The tighter of the long-side and short-side ratios, capped at 1. Example: 4000x3000
			// into 1280x720 gives 1280/4000 = 0.32 and 720/3000 = 0.24, so 0.24 and a 960x720
			// target.
			float scale = Math.min(1f, Math.min((float) maxLong / srcLong,
					(float) maxShort / srcShort));

			// sample down by powers of two while the image stays at least the target size
			int sampleSize = 1;
			// For the example: sample 2 gives 2000x1500 and sample 4 gives 1000x750, both still at
			// least 960x720; sample 8 would give 500, so the loop stops at 4.
			while (srcLong / (sampleSize * 2) >= srcLong * scale
					&& srcShort / (sampleSize * 2) >= srcShort * scale) {
				sampleSize *= 2;
			}
			// A fresh Options clears inJustDecodeBounds so this pass allocates pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			decoded = decodeFile(srcPath, options);
			if (decoded == null) {
				return false;
			}

			// The exact scale is taken from the decoded bitmap rather than from sampleSize: target
			// 960 over a decoded long side of 1000 gives 0.96.
			int targetLong = Math.max(1, Math.round(srcLong * scale));
			int decodedLong = Math.max(decoded.getWidth(), decoded.getHeight());
			float bitmapScale = Math.min(1f, (float) targetLong / decodedLong);
			// Scale and rotation go into one matrix so a single createBitmap pass, with filtering,
			// gives the final image.
			Matrix matrix = new Matrix();
			if (bitmapScale < 1f) {
				matrix.postScale(bitmapScale, bitmapScale);
			}
			if (degree != 0) {
				matrix.postRotate(degree);
			}
			// With nothing to do, result is the decoded bitmap itself, which the finally block
			// accounts for.
			result = matrix.isIdentity() ? decoded : Bitmap.createBitmap(decoded, 0, 0,
					decoded.getWidth(), decoded.getHeight(), matrix, true);

			File dest = new File(destPath);
			File parent = dest.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			os = new FileOutputStream(dest);
			boolean ok = result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
			os.flush();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// ignore
				}
			}
			// Each bitmap is recycled once: result only when it is a separate copy, then decoded.
			if (result != null && result != decoded) {
				result.recycle();
			}
			if (decoded != null) {
				decoded.recycle();
			}
		}
	}

	/**
	 * BitmapFactory.decodeFile through a stream of our own; null when the file cannot be read or
	 * decoded.
	 */
	static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(path));
			// In bounds-only mode a null return is expected; callers read the sizes from options
			// instead.
			return BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 读取图片 EXIF 中的旋转角度 (0, 90, 180, 270)
	 */
	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the pure rotations are mapped; mirrored orientations and unreadable EXIF give
			// 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 按宽度采样解码图片：解码后的宽度不小于 width (原图更小时按原图)。Returns null when the file
	 * cannot be decoded.
	 */
	public static Bitmap getBitmap(String path, int width) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(path, options);
		if (options.outWidth <= 0) {
			return null;
		}
		int sampleSize = 1;
		if (width > 0) {
			// Doubles the sample while the halved width still reaches width: 1000 wide at width
			// 300 gives 500 at sample 2 and stops before 250, so it decodes 500 wide. A width of 0
			// or less decodes at full size.
			while (options.outWidth / (sampleSize * 2) >= width) {
				sampleSize *= 2;
			}
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		try {
			return decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 以最省内存的方式读取资源图片 (RGB_565，不按屏幕密度放大)
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(resId);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 释放 ImageView 中的图片并回收其 Bitmap；imageView 为 null 时什么也不做
	 */
	public static void releaseImageView(ImageView imageView) {
		if (imageView == null) {
			return;
		}
		Drawable drawable = imageView.getDrawable();
		// The drawable is detached before its bitmap is recycled, so the view never draws a
		// recycled bitmap.
		imageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
