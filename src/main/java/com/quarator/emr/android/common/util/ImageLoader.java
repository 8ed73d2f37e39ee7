/*
 * DisplayImage records which url each view should show, serves memory-cache hits at once, and
 * otherwise queues a PhotoLoader on a shared three-thread pool. The loader reads the url's file
 * from FileCache, downloads it on a miss, decodes it with sampling, stores the bitmap in a
 * process-wide LruCache and posts the result to the main thread. The view-to-url map is checked
 * before the work and again before display.
 */
package com.quarator.emr.android.common.util;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.quarator.emr.android.common.R;

/**
 * 异步加载网络图片到 ImageView，带内存缓存和文件缓存 (FileCache.getFileFromTemp)
 * 
 * While an image loads, and when it fails, the view shows the stub image. A view that has been
 * given another url in the meantime (a recycled list row) is left alone.
 */
public class ImageLoader {
	private static final int DEFAULT_REQUIRED_SIZE = 300;
	private static final int THREAD_COUNT = 3;

	/**
	 * Static so every loader shares one cache; getMemoryCache creates it lazily with a capacity
	 * counted in kilobytes.
	 */
	private static LruCache<String, Bitmap> memoryCache;
	// shared by all loaders; daemon threads, so they never keep the process alive
	private static final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					t.setDaemon(true);
					return t;
				}
			});

	private final int mStubId;
	private final int mRequiredSize;
	/**
	 * Weak keys let views be collected without removal; synchronized because loader threads read
	 * it while the UI thread writes it.
	 */
	private final Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Bound to the main looper, so views are touched only on the UI thread whichever thread built
	 * the loader.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this(context, R.drawable.default_img, DEFAULT_REQUIRED_SIZE);
	}

	/**
	 * @param stubId 加载中和加载失败时显示的图片
	 * @param requiredSize 解码时图片的宽、高都缩小到接近这个尺寸 (不小于它)
	 */
	public ImageLoader(Context context, int stubId, int requiredSize) {
		mStubId = stubId;
		mRequiredSize = requiredSize > 0 ? requiredSize : DEFAULT_REQUIRED_SIZE;
		// Called only to create the shared cache early.
		getMemoryCache();
	}

	private static synchronized LruCache<String, Bitmap> getMemoryCache() {
		if (memoryCache == null) {
			// 1/8 of the heap, counted in KB
			int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
			memoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counted in KB to match the capacity: a 300x300 ARGB_8888 bitmap is 1200 *
					// 300 / 1024 = 351.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}
		return memoryCache;
	}

	/**
	 * 显示 url 的图片；url 为空时显示默认图片
	 */
	public void DisplayImage(String url, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (url == null || url.length() == 0) {
			mImageViews.remove(imageView);
			imageView.setImageResource(mStubId);
			return;
		}
		// Recorded before the cache lookup so a load still running for an earlier url sees the
		// change and drops its result.
		mImageViews.put(imageView, url);
		Bitmap bitmap = getMemoryCache().get(cacheKey(url));
		// A bitmap recycled elsewhere, for example by ImageHelper.releaseImageView, counts as a
		// miss.
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(mStubId);
			executor.submit(new PhotoLoader(url, imageView));
		}
	}

	private String cacheKey(String url) {
		// The size is part of the key, so loaders with different required sizes keep separate
		// decodes of one url.
		return mRequiredSize + "|" + url;
	}

	private Bitmap getBitmap(String url) {
		File f = FileCache.getInstance().getFileFromTemp(url);
		// The cached file comes first; a file that exists but does not decode is downloaded again
		// over the same path.
		Bitmap b = decodeFile(f);
		if (b != null) {
			return b;
		}
		if (Utils.downloadFile(url, f.getAbsolutePath())) {
			return decodeFile(f);
		}
		return null;
	}

	/**
	 * 按 mRequiredSize 采样解码
	 */
	private Bitmap decodeFile(File f) {
		if (!f.isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			ImageHelper.decodeFile(f.getAbsolutePath(), o);
			if (o.outWidth <= 0 || o.outHeight <= 0) {
				return null;
			}
			int scale = 1;
			// Both sides must stay at least mRequiredSize after halving: 1200x800 at 300 reaches
			// 600x400 at scale 2, but 300x200 fails, so it decodes at 600x400.
			while (o.outWidth / (scale * 2) >= mRequiredSize
					&& o.outHeight / (scale * 2) >= mRequiredSize) {
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return ImageHelper.decodeFile(f.getAbsolutePath(), o2);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// On running out of memory the whole cache is dropped to make room for later decodes.
			getMemoryCache().evictAll();
			return null;
		}
	}

	/**
	 * 该 ImageView 是否已经改为显示别的 url
	 */
	private boolean imageViewReused(String url, ImageView imageView) {
		String current = mImageViews.get(imageView);
		// A null entry means the view was cleared by an empty url or collected, which also stops
		// the load.
		return current == null || !current.equals(url);
	}

	private class PhotoLoader implements Runnable {
		private final String mUrl;
		private final ImageView mImageView;

		PhotoLoader(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		public void run() {
			// Skips download and decode when the view moved on before this task ran.
			if (imageViewReused(mUrl, mImageView)) {
				return;
			}
			final Bitmap bitmap = getBitmap(mUrl);
			if (bitmap != null) {
				// Cached even when the view has moved on, so a later request for the url is served
				// from memory.
				getMemoryCache().put(cacheKey(mUrl), bitmap);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the main thread, since the view can be rebound while the
					// download ran.
					if (imageViewReused(mUrl, mImageView)) {
						return;
					}
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
					} else {
						mImageView.setImageResource(mStubId);
					}
				}
			});
		}
	}
}
