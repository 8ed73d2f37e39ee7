/*
 * Lets a user set a new password by proving a phone number with an SMS code. The code button
 * validates the number and requests a code in a background task. On success it starts a
 * once-per-second countdown on mHandler that keeps the button disabled. The submit button
 * validates all three fields and sends the reset in a second task. Both tasks hand their result
 * back on the main thread and do nothing if the screen is already finishing. A successful reset
 * ends in a dialog whose OK returns the number to the caller.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarator.emr.android.common.entity.PinGeneration;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.Check;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

/**
 * Resets a forgotten password with an SMS code. Opened by LoginActivity for result; on success it
 * returns RESULT_OK with the extra "cellphone", which Login puts into its account field.
 *
 * The code comes from RestClient.getPin(PinGeneration(cellphone, true)); the reset goes through
 * PUT /api/users/password with UserSecure {cellphone, newPassword, pin} and no session.
 */
public class FindPasswordActivity extends BaseActivity {
	private EditText mCellphone;
	private EditText mVerifyCode;
	private EditText mPassword;
	private Button mBackButton;
	private Button mSubmitButton;
	private Button mGetPinButton;

	/**
	 * Created on the main thread, so the countdown ticks run there and may touch the button
	 * directly.
	 */
	private final Handler mHandler = new Handler();
	/** Seconds left on the code button; below 0 when no countdown runs. */
	private int mSecondsLeft = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		mSubmitButton = (Button) findViewById(R.id.findpwd_btn_submit);
		mSubmitButton.setOnClickListener(mListener);
		mGetPinButton = (Button) findViewById(R.id.findpwd_btn_send_code);
		mGetPinButton.setOnClickListener(mListener);
		mCellphone = (EditText) findViewById(R.id.findpwd_edit_cellphone);
		mVerifyCode = (EditText) findViewById(R.id.findpwd_edit_verify_code);
		mPassword = (EditText) findViewById(R.id.findpwd_edit_pwd);
	}

	@Override
	protected void onDestroy() {
		// Removes the pending countdown tick so it does not run after the screen is gone.
		stopCountDown();
		super.onDestroy();
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				back();
				break;
			case R.id.findpwd_btn_send_code:
				FlurryAgent.logEvent("点击找回密码界面获取验证码按钮");
				getPin();
				break;
			case R.id.findpwd_btn_submit:
				FlurryAgent.logEvent("点击找回密码界面提交按钮");
				resetPassword();
				break;
			default:
				break;
			}
		}
	};

	protected void back() {
		stopCountDown();
		finish();
	}

	// 获取验证码
	private void getPin() {
		String cellphone = mCellphone.getText().toString().trim();
		if (cellphone.equals("")) {
			// An empty number gets a short message and an invalid one an alert; the submit check
			// uses alerts for both.
			ShowMessage(R.string.cellphone_empty);
		} else if (!Check.checkCellphoneNo(cellphone)) {
			showAlert(R.string.cellphone_invalid);
		} else if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
			showNetSettingDialog();
		} else {
			startProgressDialog(getString(R.string.process_loading_msg));
			// Disabled until the request fails or the countdown ends, so only one code is asked
			// for at a time.
			mGetPinButton.setEnabled(false);
			new GetPinTask().execute(cellphone);
		}
	}

	private class GetPinTask extends AsyncTask<String, String, RestResult> {
		@Override
		protected RestResult doInBackground(String... params) {
			// true: the code is for resetting a password, so the server expects a registered
			// number.
			return RestClient.getPin(new PinGeneration(params[0], true));
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleGetPin(restResult);
		}
	}

	private void handleGetPin(RestResult restResult) {
		// A result for a screen being closed is dropped, together with the dialog and button
		// updates.
		if (isFinishing()) {
			return;
		}
		stopProgressDialog();
		if (restResult.getResult()) {
			startCountDown();
			ShowMessage(com.quarator.emr.android.common.R.string.get_pin_success);
		} else {
			mGetPinButton.setEnabled(true);
			// Enabled again so the user can retry after a failed request.
			ShowMessage(restResult.getMsgID());
		}
	}

	/** "60秒" at once, one less each second down to "0秒", then "获取验证码" again. */
	private void startCountDown() {
		// Removing a queued tick first keeps two countdowns from running at once.
		mHandler.removeCallbacks(mCountDown);
		mSecondsLeft = Constants.SMS_PIN_EXPIRED_TIME;
		mGetPinButton.setEnabled(false);
		mCountDown.run();
	}

	private void stopCountDown() {
		mHandler.removeCallbacks(mCountDown);
		mSecondsLeft = -1;
		mGetPinButton.setText("获取验证码");
		// Also reached from back, onDestroy and a successful reset, so each of those leaves the
		// button enabled with its normal text.
		mGetPinButton.setEnabled(true);
	}

	private final Runnable mCountDown = new Runnable() {
		@Override
		public void run() {
			// After the tick that shows 0 the counter is -1, so the next tick, one second later,
			// ends the countdown; a count of N therefore lasts N + 1 seconds.
			if (mSecondsLeft < 0) {
				stopCountDown();
				return;
			}
			mGetPinButton.setText(mSecondsLeft + "秒");
			mSecondsLeft--;
			// Each tick queues the next one; only reaching -1 or removeCallbacks in stopCountDown
			// breaks the chain.
			mHandler.postDelayed(this, 1000);
		}
	};

	protected void resetPassword() {
		if (isInfoValid()) {
			// The fields are checked before the network, so invalid input never opens the network
			// dialog.
			if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
				showNetSettingDialog();
			} else {
				String cellphone = mCellphone.getText().toString().trim();
				String password = mPassword.getText().toString().trim();
				String verifyCode = mVerifyCode.getText().toString().trim();
				startProgressDialog(getString(R.string.process_loading_msg));
				new ResetPasswordTask().execute(cellphone, password, verifyCode);
			}
		}
	}

	/**
	 * Same rules and order as registering: cellphone, new password (6-12, Check.checkPassword),
	 * SMS code. Only the first failure is shown, as an alert.
	 */
	public boolean isInfoValid() {
		String cellphone = mCellphone.getText().toString().trim();
		String password = mPassword.getText().toString().trim();
		String verifyCode = mVerifyCode.getText().toString().trim();
		if (cellphone.equals("")) {
			showAlert(R.string.cellphone_empty);
		} else if (!Check.checkCellphoneNo(cellphone)) {
			showAlert(R.string.cellphone_invalid);
		} else if (password.equals("")) {
			showAlert(R.string.pwd_empty);
		} else if (password.length() > 12 || password.length() < 6) {
			showAlert(R.string.pwd_invalid);
		} else if (!Check.checkPassword(password)) {
			showAlert(R.string.pwd_invalid);
		} else if (verifyCode.equals("")) {
			showAlert(R.string.verify_code_empty);
		} else {
			return true;
		}
		return false;
	}

	private class ResetPasswordTask extends AsyncTask<String, String, RestResult> {
		@Override
		protected RestResult doInBackground(String... params) {
			// params: cellphone, new password, SMS code. No id and no old password: the code
			// proves the number.
			User.UserSecure user = new User.UserSecure(0, params[0], params[1], "", params[2], "");
			// Runs off the main thread; the result reaches handleResetPassword through
			// onPostExecute.
			return RestClient.changePasswordWithOldpassword(user);
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleResetPassword(restResult);
		}
	}

	private void handleResetPassword(RestResult restResult) {
		if (isFinishing()) {
			return;
		}
		stopProgressDialog();
		if (restResult.getResult()) {
			// Clears the countdown so the code button is back to normal behind the dialog.
			stopCountDown();
			showResetResult("密码已重置，请使用新密码登录");
		} else {
			// On failure the fields and any running countdown are left as they are, so the user
			// can correct them and submit again.
			showAlert(restResult.getMsgID());
		}
	}

	private void showResetResult(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable: OK is the only way out, and it hands the number back to Login.
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent data = new Intent();
						// The number is read from the field when OK is pressed, trimmed the same
						// way as for the request.
						data.putExtra("cellphone", mCellphone.getText().toString().trim());
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动找回密码界面");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
