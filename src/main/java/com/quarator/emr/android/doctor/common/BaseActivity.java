/*
 * Base Activity that registers itself in the application's activity list, listens for app
 * broadcasts and offers dialog and toast helpers. In onCreate it registers a receiver for
 * Constants.BROADCAST_ACTION, which stays active until onDestroy. Each broadcast's type and
 * argument extras are passed to handleBroadcastMessage, which subclasses override. There is at
 * most one progress dialog at a time: it is built on first use and kept until stopProgressDialog
 * clears it.
 */
package com.quarator.emr.android.doctor.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.quarator.emr.android.common.util.DialogUtils;
import com.quarator.emr.android.common.util.Utils;

/**
 * 所有Activity的基类
 * 
 */
public class BaseActivity extends Activity {
	/**
	 * Holds the dialog built by startProgressDialog; it is set back to null by stopProgressDialog.
	 */
	private ProgressDialog progressDialog = null;
	private MsgReceiver msgReceiver = null;

	public BykApplication getBykApplication() {
		return (BykApplication) this.getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BykApplication.getInstance().addActivity(this); // app activity管理
		super.onCreate(savedInstanceState);

		msgReceiver = new MsgReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_ACTION);
		// The receiver stays registered through pause and stop, so subclasses still get broadcasts
		// while in the background.
		registerReceiver(msgReceiver, intentFilter);
	}

	public class MsgReceiver extends BroadcastReceiver {
		protected MsgReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Senders must put both extras under Constants.BROADCAST_TYPE and
			// Constants.BROADCAST_ARGS; a missing key reaches the handler as null.
			String messageType = intent.getExtras()
					.getString(Constants.BROADCAST_TYPE);
			String messageArgs = intent.getExtras().getString(
					Constants.BROADCAST_ARGS);

			handleBroadcastMessage(messageType, messageArgs);
		}
	}

	/**
	 * The default does nothing, so a subclass that does not override it ignores every broadcast.
	 */
	protected void handleBroadcastMessage(String messageType, String messageArgs) {

	}

	protected void onResume() {
		super.onResume();
		Utils.hideBoard(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters only when onCreate got as far as creating the receiver.
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		Utils.hideBoard(this);
	}

	protected void onStop() {
		super.onStop();
	}

	public void showNetSettingDialog() {
		DialogUtils.showNetSettingDialog(this);
	}

	protected void showAlert(String msg) {
		DialogUtils.showAlert(this, msg);
	}

	protected void showAlert(int resId) {
		showAlert(getText(resId).toString());
	}

	public void startProgressDialog() {
		startProgressDialog("查询中..");
	}

	/**
	 * The message is applied only when the dialog is built. If a dialog already exists, a call
	 * with a different msg shows it again with its old text.
	 */
	public void startProgressDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			// The back key and outside taps are ignored, so only stopProgressDialog closes the
			// dialog.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}

	protected void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes the next start build a new dialog with the new message.
			progressDialog = null;
		}
	}

	/**
	 * 显示提示信息
	 * 
	 * @param message
	 */
	public void ShowMessage(int message) {
		// The resource id is resolved to its text and then shown with the short toast duration.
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
