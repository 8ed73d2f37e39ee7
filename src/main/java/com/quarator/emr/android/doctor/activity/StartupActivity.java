/*
 * Runs the splash screen at app launch. A fresh start shows three images and starts a worker
 * thread. If the user is logged in, that thread loads chat groups and conversations; it always
 * loads the drug list. It then waits until at least 1500 ms have passed before messaging a handler
 * on the main thread. The handler calls Startup, which opens the guide, login or home screen. When
 * the activity is brought to the front of an existing task, it finishes at once instead.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.quarator.emr.android.common.data.KnowledgeDataManager;
import com.quarator.emr.android.common.data.SystemDataManager;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.PreferenceUtils;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

public class StartupActivity extends BaseActivity {
	private ImageView mImageViewLogo;
	private ImageView mImageViewSlogan;
	private ImageView mImageViewBottom;
	/**
	 * Minimum splash time in milliseconds, measured from the start of the worker's loading.
	 */
	private static final int sleepTime = 1500;
	private StartupHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With this flag set the launch only brought an existing task forward, so the splash
		// closes without repeating the loading and navigation.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setContentView(R.layout.activity_startup);
			KnowledgeDataManager.getInstance(this, 1);
			mImageViewLogo = (ImageView) this.findViewById(R.id.iv_logo);
			mImageViewSlogan = (ImageView) this.findViewById(R.id.iv_slogan);
			mImageViewBottom = (ImageView) this.findViewById(R.id.iv_bottom);
			mImageViewLogo.setImageBitmap(ImageHelper.readBitMap(this,
					R.drawable.image_startup_logo));
			mImageViewSlogan.setImageBitmap(ImageHelper.readBitMap(this,
					R.drawable.image_startup_slogan));
			mImageViewBottom.setImageBitmap(ImageHelper.readBitMap(this,
					R.drawable.bg_startup_bottom));
			// The handler is created here on the main thread, so it is bound to the main looper.
			// It must exist before the thread starts, because the thread targets mHandler.
			mHandler = new StartupHandler(this);
			new StartupThread().start();
		}
	}
	
	protected void Startup() {
		
		BykApplication.getInstance().AppExit();
		
		// Guide not yet visited leads to GuideActivity. Visited and logged in leads to
		// HomeActivity. Visited but not logged in leads to LoginActivity.
		if (PreferenceUtils.getInstance(this).getGuidePageVisited()) {
			if (BykApplication.getInstance().isLogin()) {
				Intent mIntent = new Intent(this, HomeActivity.class);
				startActivity(mIntent);
			} else {
				Intent mIntent = new Intent(this, LoginActivity.class);
				startActivity(mIntent);
			}
		} else {
			Intent mIntent = new Intent(this, GuideActivity.class);
			startActivity(mIntent);
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens in onStart and closes in onStop.
		FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动开始界面");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the bitmaps decoded for the three images in onCreate.
		ImageHelper.releaseImageView(mImageViewLogo);
		ImageHelper.releaseImageView(mImageViewSlogan);
		ImageHelper.releaseImageView(mImageViewBottom);
	}
	
	private class StartupThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			try {
				long start = System.currentTimeMillis();
				if(BykApplication.getInstance().isLogin()){
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
				}
				SystemDataManager.getInstance(StartupActivity.this).GetAllDrugList();
				long costTime = System.currentTimeMillis() - start;
				// If loading took 400 ms, the thread sleeps 1100 ms. If loading took 1500 ms or
				// more, it does not sleep.
				if (sleepTime - costTime > 0) {
					Thread.sleep(sleepTime - costTime);
				}
		
				Message msg = new Message();
				msg.what = 0;
				// Delivers the message to StartupHandler, so Startup runs on the main thread
				// rather than on this worker.
				msg.setTarget(mHandler);
				msg.sendToTarget();
			} catch (InterruptedException e) {
				// If the sleep is interrupted, no message is sent and no navigation happens.
				e.printStackTrace();
			}

		}
	}

	private static class StartupHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep a destroyed activity in memory.
		 */
		WeakReference<StartupActivity> mActivity;

		StartupHandler(StartupActivity activity) {
			mActivity = new WeakReference<StartupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			StartupActivity activity = mActivity.get();
			switch (msg.what) {
			// Message code 0 is the only one handled; it starts navigation.
			case 0:// 正常进入
				activity.Startup();
				break;
			}
		}
	}
}
