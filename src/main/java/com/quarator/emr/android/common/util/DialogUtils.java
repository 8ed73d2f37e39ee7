/*
 * Shows common dialogs and toasts. The two dialog methods return early when the context is an
 * Activity that is already finishing, so no dialog is attached to a closing screen; the network
 * dialog's positive button opens the system wireless settings.
 */
package com.quarator.emr.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.quarator.emr.android.common.R;

/**
 * 常用对话框与提示
 */
public final class DialogUtils {

	private DialogUtils() {
	}

	/**
	 * 提示网络不可用，并可转到系统的网络设置
	 */
	public static void showNetSettingDialog(final Context context) {
		if (isFinishing(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("网络设置")
				.setMessage(context.getText(R.string.network_fail))
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						// Starting an activity from a non-Activity context, such as the
						// application, requires FLAG_ACTIVITY_NEW_TASK.
						if (!(context instanceof Activity)) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						// Some devices have no activity for this action; the exception is only
						// logged and the click does nothing more.
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * 显示一条带“确定”按钮的提示
	 */
	public static void showAlert(Context context, String msg) {
		if (isFinishing(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton("确定", null)
				.show();
	}

	/**
	 * Toast 提示；duration 为 Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
	 */
	public static void showMessage(Context context, String msg, int duration) {
		// Unlike the dialogs there is no finishing check, since a toast is not attached to the
		// activity's window.
		Toast.makeText(context, msg, duration).show();
	}

	/**
	 * Non-Activity contexts never count as finishing, so dialogs are still attempted for them.
	 */
	private static boolean isFinishing(Context context) {
		return context instanceof Activity && ((Activity) context).isFinishing();
	}
}
