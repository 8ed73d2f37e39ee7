/*
 * Process-wide state reached through the static getInstance, which is set in onCreate before any
 * activity is created. Login state lives in SessionManager. This class adds the list of open
 * activities that AppExit and Logout finish, the chat user name, and a file list passed from one
 * screen to the next through setFileList and getFileList. Logout clears the session before
 * finishing activities, so a screen that checks isLogin while closing already sees no user.
 */
package com.quarator.emr.android.doctor.common;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.entity.AppVersion;
import com.quarator.emr.android.common.entity.Session;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.doctor.activity.EditRecordActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用：登录会话、已打开的Activity、在Activity之间传递的文件列表
 */
public class BykApplication extends Application {
	private static BykApplication instance;

	/**
	 * Guarded by this object's lock through the synchronized methods.
	 */
	private final List<Activity> mActivityList = new ArrayList<Activity>();
	private ArrayList<EditRecordActivity.UploadDocument> mFileList;
	private String mEMUserName;

	public static BykApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		RestClient.init(this);
	}

	/**
	 * 记录Activity，AppExit时关闭。Finishing ones are dropped here.
	 */
	public synchronized void addActivity(Activity activity) {
		// Finishing activities are pruned here because, in this class, only AppExit otherwise
		// empties the list.
		for (Iterator<Activity> it = mActivityList.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		mActivityList.add(activity);
	}

	/**
	 * 关闭所有记录的Activity；进程继续运行，调用者可以随后打开新的Activity
	 */
	public synchronized void AppExit() {
		for (Activity activity : mActivityList) {
			// Activities already finishing are skipped, so finish is not called on them again.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivityList.clear();
	}

	/** Also called off the UI thread. */
	public boolean isLogin() {
		// A session whose user id equals SessionManager.NO_USER counts as logged out.
		return SessionManager.getInstance(this).getSession().getUserId() != SessionManager.NO_USER;
	}

	public void Login(Session session) {
		SessionManager.getInstance(this).setSession(session);
	}

	public void LoginEMUser(String emUserName) {
		mEMUserName = emUserName;
	}

	/**
	 * 注销：清除会话并关闭所有Activity；调用者随后打开登录界面
	 */
	public void Logout() {
		SessionManager.getInstance(this).clearSession();
		mEMUserName = null;
		AppExit();
	}

	public ArrayList<EditRecordActivity.UploadDocument> getFileList() {
		return mFileList;
	}

	public void setFileList(ArrayList<EditRecordActivity.UploadDocument> fileList) {
		mFileList = fileList;
	}

	/**
	 * 本机安装的版本；找不到包信息时版本号为0、版本名为""
	 */
	public AppVersion getLocalVersion() {
		AppVersion version = new AppVersion();
		// The name is set before the lookup, so a failed lookup still returns a non-null name.
		version.setVersionName("");
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setVersionCode(pi.versionCode);
			version.setVersionName(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
