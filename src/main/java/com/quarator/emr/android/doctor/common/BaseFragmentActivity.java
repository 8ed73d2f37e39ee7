/*
 * Same base behaviour as the plain BaseActivity, for FragmentActivity subclasses. It registers
 * with the application, takes broadcasts on Constants.BROADCAST_ACTION and hands their type and
 * argument extras to handleBroadcastMessage. It also provides alert, progress and toast helpers.
 * Here onPause does not hide the keyboard, and showAlert and stopProgressDialog are public.
 */
package com.quarator.emr.android.doctor.common;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.quarator.emr.android.common.util.DialogUtils;
import com.quarator.emr.android.common.util.Utils;

/**
 * 所有Activity的基类
 * 
 */
public class BaseFragmentActivity extends FragmentActivity {
	private ProgressDialog progressDialog = null;
	private MsgReceiver msgReceiver;

	public BykApplication getBykApplication() {
		return (BykApplication) this.getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BykApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		// The receiver is created and registered in every onCreate, and onDestroy relies on it
		// having been registered.
		msgReceiver = new MsgReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_ACTION);
		registerReceiver(msgReceiver, intentFilter);
	}

	protected class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extras must be present under both keys. An absent key gives a null string to the
			// handler.
			String messageType = intent.getExtras()
					.getString(Constants.BROADCAST_TYPE);
			String messageArgs = intent.getExtras().getString(
					Constants.BROADCAST_ARGS);

			handleBroadcastMessage(messageType, messageArgs);
		}
	}

	/**
	 * This is an empty hook. Subclasses override it to act on the broadcast type they care about.
	 */
	protected void handleBroadcastMessage(String messageType, String messageArgs) {

	}

	protected void onResume() {
		super.onResume();
		Utils.hideBoard(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters after super.onDestroy, with no null check, so onCreate must have run.
		unregisterReceiver(msgReceiver);
	}

	protected void onPause() {
		super.onPause();

	}

	public void showNetSettingDialog() {
		DialogUtils.showNetSettingDialog(this);
	}

	public void showAlert(String msg) {
		DialogUtils.showAlert(this, msg);
	}

	public void showAlert(int resId) {
		showAlert(getText(resId).toString());
	}

	public void startProgressDialog() {
		startProgressDialog("查询中..");
	}

	/**
	 * The message is set only when a new dialog is built. Later calls reuse the existing dialog
	 * and its text until stopProgressDialog clears it.
	 */
	public void startProgressDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Dropping the reference lets the next start build a fresh dialog.
			progressDialog = null;
		}
	}

	/**
	 * 显示提示信息
	 * 
	 * @param message
	 */
	public void ShowMessage(int message) {
		String msg = this.getString(message);

		ShowMessage(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param message
	 */
	public void ShowMessage(String message) {
		ShowMessage(message, Toast.LENGTH_SHORT);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param message
	 * @param Duration
	 */
	public void ShowMessage(String message, int Duration) {
		DialogUtils.showMessage(this, message, Duration);
	}
}
