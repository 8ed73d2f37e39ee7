/*
 * Turns one of three intents (camera, single pick or multiple pick) into a result that holds local
 * image file paths. onCreate picks startCamera or startPicker from the intent action, and each of
 * these launches a system activity. onActivityResult gathers the Uris, or the camera's file or
 * preview bitmap, and hands them to copyInBackground, which copies them on a worker thread and
 * finishes on the main thread through mHandler. mCameraFile, mCameraUri and mMultiple carry state
 * from the launch to the result and are saved across recreation, so they are set before
 * startActivityForResult. Every path ends in finishWith or cancel, and both finish the activity.
 */
package com.quarator.emr.android.doctor.activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.Utils;

/**
 * Answers the app's own image actions (activity/Action.java) by handing on to the system:
 * <ul>
 * <li>BYK.ACTION_CAMERA: the camera (MediaStore.ACTION_IMAGE_CAPTURE), one photo;</li>
 * <li>BYK.ACTION_PICK: the system image picker (ACTION_GET_CONTENT image/*), one image;</li>
 * <li>BYK.ACTION_MULTIPLE_PICK: the same picker with EXTRA_ALLOW_MULTIPLE.</li>
 * </ul>
 * Every image is copied to a local file of the app (FileCache's image folder), so callers get
 * plain paths they can read and compress. Returns RESULT_OK with the paths in the String[] extra
 * "all_path" (at least one), or RESULT_CANCELED when nothing was taken or picked. Shows nothing
 * itself (translucent theme).
 *
 * Camera output: below Android 7 a file in the external cache folder (file: Uri); from 7 on, where
 * file: Uris may not leave the app, a MediaStore entry that is copied and removed again. When
 * neither can be had, the camera's small preview bitmap ("data") is saved instead.
 */
public class PickImageActivity extends Activity {
	/** The result extra with the local files' paths. */
	public static final String EXTRA_ALL_PATH = "all_path";

	/**
	 * Request codes that tell onActivityResult whether the camera or the picker answered; any
	 * other code cancels.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PICK = 2;

	/**
	 * Bundle keys under which the three fields below survive recreation while the other app is in
	 * front.
	 */
	private static final String STATE_CAMERA_FILE = "camera_file";
	private static final String STATE_CAMERA_URI = "camera_uri";
	private static final String STATE_MULTIPLE = "multiple";

	/** The camera's output when it is a file of ours (below Android 7). */
	private String mCameraFile;
	/** The camera's output when it is a MediaStore entry (Android 7 and up). */
	private Uri mCameraUri;
	/**
	 * Whether several images were asked for; when false, pickedUris cuts the result down to one.
	 */
	private boolean mMultiple;

	/**
	 * Main-thread handler that copyInBackground uses to deliver its result, so the toast and
	 * finish run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Recreated while the camera or picker was open: its result is still on the way.
			mCameraFile = savedInstanceState.getString(STATE_CAMERA_FILE);
			mCameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
			mMultiple = savedInstanceState.getBoolean(STATE_MULTIPLE);
			// Returning here keeps the camera or picker from being launched a second time after
			// recreation.
			return;
		}
		String action = getIntent().getAction();
		if (Action.ACTION_CAMERA.equals(action)) {
			startCamera();
		} else if (Action.ACTION_PICK.equals(action)) {
			startPicker(false);
		} else if (Action.ACTION_MULTIPLE_PICK.equals(action)) {
			startPicker(true);
		} else {
			// An unknown or missing action ends at once with RESULT_CANCELED.
			cancel();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CAMERA_FILE, mCameraFile);
		outState.putParcelable(STATE_CAMERA_URI, mCameraUri);
		outState.putBoolean(STATE_MULTIPLE, mMultiple);
	}

	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Below Android 7 (N) a file: Uri can be handed to the camera. mCameraFile is set so
		// onPhotoTaken can check that file directly. With no external cache folder, FileCache's
		// image folder is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			File dir = getExternalCacheDir();
			File file = dir != null ? new File(dir, "CAMERA_" + System.currentTimeMillis() + ".jpg")
					: new File(FileCache.getInstance().getNewImageFilePath());
			mCameraFile = file.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		} else {
			// From N on, the output is a MediaStore entry. When insert fails, mCameraUri stays
			// null and no EXTRA_OUTPUT is given, so the camera returns only its preview bitmap.
			mCameraUri = newMediaStoreImage();
			if (mCameraUri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
				// The ClipData carrying the Uri lets the grant flags below reach the camera app,
				// which needs write access to the entry.
				intent.setClipData(ClipData.newRawUri("", mCameraUri));
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException | SecurityException e) {
			// The entry made for the camera would otherwise stay behind unused.
			deleteCameraUri();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			cancel();
		}
	}

	/** A new MediaStore image for the camera to write, or null when none can be made. */
	private Uri newMediaStoreImage() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "CAMERA_" + System.currentTimeMillis() + ".jpg");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			// No storage permission on Android 7-9, or no media storage at all.
			return null;
		}
	}

	/**
	 * Removes the camera's MediaStore entry, if any, and clears mCameraUri so a second call does
	 * nothing; a failed delete is ignored.
	 */
	private void deleteCameraUri() {
		if (mCameraUri != null) {
			try {
				getContentResolver().delete(mCameraUri, null, null);
			} catch (RuntimeException e) {
				// the entry stays; nothing else to do
			}
			mCameraUri = null;
		}
	}

	private void startPicker(boolean multiple) {
		// Set before launching so it is saved with the state and read again by pickedUris.
		mMultiple = multiple;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// CATEGORY_OPENABLE asks only for Uris that openInputStream can read, which
		// copyToLocalFile relies on.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (multiple) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		try {
			startActivityForResult(intent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
			cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {
				onPhotoTaken(data);
			} else {
				// A cancelled shot leaves the prepared file or entry behind, so both are removed;
				// each call does nothing when its field is null.
				deleteLocalFile(mCameraFile);
				deleteCameraUri();
				cancel();
			}
		} else if (requestCode == REQUEST_PICK) {
			// A non-OK result is treated as an empty pick and cancels.
			List<Uri> uris = resultCode == RESULT_OK ? pickedUris(data) : new ArrayList<Uri>();
			if (uris.isEmpty()) {
				cancel();
			} else {
				// Picked images have no preview to fall back on, so if none copies,
				// copyInBackground shows a toast and cancels.
				copyInBackground(uris, null);
			}
		} else {
			cancel();
		}
	}

	private void onPhotoTaken(Intent data) {
		// Read first because either branch below may need it as the fallback.
		final Bitmap preview = previewOf(data);
		if (mCameraFile != null) {
			File file = new File(mCameraFile);
			// A non-empty file means the camera wrote there, so its path is returned without a
			// copy; an empty or absent file falls back to the preview.
			if (file.isFile() && file.length() > 0) {
				finishWith(new String[] { mCameraFile });
			} else {
				copyInBackground(new ArrayList<Uri>(), preview);
			}
		} else {
			// With no MediaStore entry the list stays empty, and only the preview can give a
			// result.
			List<Uri> uris = new ArrayList<Uri>();
			if (mCameraUri != null) {
				uris.add(mCameraUri);
			}
			copyInBackground(uris, preview);
		}
	}

	/** The camera's small preview, which it returns when it was given no output. */
	private static Bitmap previewOf(Intent data) {
		if (data == null || data.getExtras() == null) {
			return null;
		}
		Object o = data.getExtras().get("data");
		return o instanceof Bitmap ? (Bitmap) o : null;
	}

	/** The picked images: the clip data's items when there are several, else the data Uri. */
	private List<Uri> pickedUris(Intent data) {
		List<Uri> uris = new ArrayList<Uri>();
		if (data == null) {
			return uris;
		}
		// getClipData exists from API 16 (JELLY_BEAN); older systems only give data.getData().
		ClipData clip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? data.getClipData() : null;
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri uri = clip.getItemAt(i).getUri();
				// A Uri that appears twice is kept once, so the same image is not copied twice.
				if (uri != null && !uris.contains(uri)) {
					uris.add(uri);
				}
			}
		}
		// A pick with no clip items is taken from getData.
		if (uris.isEmpty() && data.getData() != null) {
			uris.add(data.getData());
		}
		// A single pick keeps only the first Uri; for example, three Uris with mMultiple false
		// give a one-element list.
		if (!mMultiple && uris.size() > 1) {
			uris = uris.subList(0, 1);
		}
		return uris;
	}

	/**
	 * Copies the images to local files off the main thread, then finishes with their paths. A
	 * preview bitmap, when given, is saved as a JPEG if no Uri could be copied.
	 */
	private void copyInBackground(final List<Uri> uris, final Bitmap preview) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> paths = new ArrayList<String>();
				// Uris that fail to copy are skipped, so two of three may come back.
				for (Uri uri : uris) {
					String path = copyToLocalFile(uri);
					if (path != null) {
						paths.add(path);
					}
				}
				// The preview is saved only when no Uri produced a file.
				if (paths.isEmpty() && preview != null) {
					String path = saveBitmap(preview);
					if (path != null) {
						paths.add(path);
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs after the copy, so the MediaStore entry is removed only once its
						// bytes are in a local file.
						deleteCameraUri();
						if (paths.isEmpty()) {
							Toast.makeText(PickImageActivity.this, "读取图片失败", Toast.LENGTH_SHORT).show();
							cancel();
						} else {
							finishWith(paths.toArray(new String[paths.size()]));
						}
					}
				});
			}
		}).start();
	}

	/** Copies one image to a new local file; its path, or null when it cannot be read. */
	private String copyToLocalFile(Uri uri) {
		String dest = FileCache.getInstance().getNewImageFilePath();
		InputStream is = null;
		OutputStream os = null;
		try {
			// file: Uris are opened as plain files; other schemes go through the content resolver.
			if ("file".equals(uri.getScheme())) {
				is = new FileInputStream(uri.getPath());
			} else {
				is = getContentResolver().openInputStream(uri);
			}
			if (is == null) {
				return null;
			}
			os = new FileOutputStream(dest);
			Utils.CopyStream(is, os);
			// Closing here and nulling os lets the length check see the flushed file, and finally
			// does not close the stream twice.
			os.close();
			os = null;
			if (new File(dest).length() > 0) {
				return dest;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
		// Reached on an exception or an empty copy: the partial file is removed and null is
		// returned.
		new File(dest).delete();
		return null;
	}

	private static String saveBitmap(Bitmap bitmap) {
		String dest = FileCache.getInstance().getNewImageFilePath();
		OutputStream os = null;
		try {
			os = new FileOutputStream(dest);
			// JPEG at quality 90; when compress returns false, the method falls through to delete
			// the file.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
				os.close();
				os = null;
				return dest;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(os);
		}
		new File(dest).delete();
		return null;
	}

	/**
	 * Closes a stream if it is present and swallows close errors, so the finally blocks never
	 * throw.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// already closed or broken; nothing to do
			}
		}
	}

	private static void deleteLocalFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/**
	 * RESULT_OK always comes with at least one path here, because both callers check for that
	 * first.
	 */
	private void finishWith(String[] paths) {
		Intent result = new Intent();
		result.putExtra(EXTRA_ALL_PATH, paths);
		setResult(RESULT_OK, result);
		finish();
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
