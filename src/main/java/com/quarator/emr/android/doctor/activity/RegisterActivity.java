/*
 * Registers a new account from a phone number, password and SMS code. The send-code button checks
 * the number and runs GetPinTask. On success, GetPinCountDownTask disables the button and shows a
 * seconds countdown until it enables it again. Submit runs isRegisterInfoValid and then
 * RegisterTask. A successful reply shows a dialog that cannot be cancelled, and its OK returns the
 * phone and password to the caller as RESULT_OK extras. The countdown loop and the UI thread share
 * mIsCountDown, so leaving the screen or submitting can stop the countdown early.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quarator.emr.android.common.entity.PinGeneration;
import com.quarator.emr.android.common.entity.Result;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.Check;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

public class RegisterActivity extends BaseActivity {
	private EditText mCellphone;
	private EditText mVerifyCode;
	private EditText mPassword;

	private EditText mConfirmPassword;
	private Button mBackButton;
	private Button mSubmitButton;
	private TextView mAgreementTextView;
	private TextView mAgreementButton;
	private CheckBox mAgreementCheckbox;
	private Button mGetPinButton;
	/**
	 * True only while the GetPinCountDownTask loop runs; that task sets it, and the UI thread
	 * clears it to end the loop.
	 */
	private Boolean mIsCountDown = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		mSubmitButton = (Button) findViewById(R.id.register_btn_submit);
		mSubmitButton.setOnClickListener(mListener);
		mGetPinButton = (Button) findViewById(R.id.register_btn_send_code);
		mGetPinButton.setOnClickListener(mListener);
		mAgreementButton = (TextView) findViewById(R.id.register_btn_agreement);
		mAgreementButton.setOnClickListener(mListener);
		mAgreementCheckbox = (CheckBox) findViewById(R.id.register_cb_agreement);
		// The agreement starts out accepted. The license label toggles it, while the agreement
		// button opens the text.
		mAgreementCheckbox.setChecked(true);
		mAgreementTextView = (TextView) findViewById(R.id.register_lbl_license);
		mAgreementTextView.setOnClickListener(mListener);
		
		mCellphone = (EditText) findViewById(R.id.register_edit_cellphone);
		mPassword = (EditText) findViewById(R.id.register_edit_pwd);
		mVerifyCode = (EditText) findViewById(R.id.register_edit_verify_code);
	}
	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		// Stops a running countdown loop, which would otherwise hold AsyncTask's serial executor.
		mIsCountDown = false;
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
	}

	View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnback:
				back();
				break;
			case R.id.register_btn_send_code:
				FlurryAgent.logEvent("点击注册界面获取验证码按钮");
				getPin();
				break;
			case R.id.register_lbl_license:
				// The label next to the checkbox acts as part of it and flips its state on each
				// tap.
				mAgreementCheckbox.setChecked(!mAgreementCheckbox.isChecked());
				break;
			case R.id.register_btn_agreement:
				showLicense();
				break;
			case R.id.register_btn_submit:
				FlurryAgent.logEvent("点击注册界面注册按钮");
				register();
				break;
			default:
				break;
			}
		}
	};

	protected void back() {
		// Clears the countdown flag before finishing so the background loop stops within one
		// sleep.
		mIsCountDown = false;
		finish();
	}

	protected void showLicense() {
		Intent mIntent = new Intent(this, AgreementActivity.class);
		this.startActivity(mIntent);
	}

	protected void register() {
		// Validation shows its own alert on failure, so a false result needs no further handling
		// here.
		if (this.isRegisterInfoValid()) {
			if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
				showNetSettingDialog();
			} else {
				// Values are trimmed the same way isRegisterInfoValid trims them, so what is sent
				// is what was checked.
				String cellphone = mCellphone.getText().toString().trim();
				String password = mPassword.getText().toString().trim();
				String verifyCode = mVerifyCode.getText().toString().trim();
				startProgressDialog(getString(R.string.register_loading_msg));
				// RegisterTask waits on the same serial AsyncTask executor as a running countdown.
				// Clearing the flag lets that loop end after its current sleep, so registration
				// starts instead of waiting out the whole countdown.
				mIsCountDown = false;
				new RegisterTask().execute(cellphone, password, verifyCode);
			}
		}
	}

	/**
	 * Checks the fields in a fixed order, alerts only on the first failure and returns false; true
	 * means every check passed. After trimming, the password must be 6 to 12 characters long and
	 * then pass Check.checkPassword, so "abc12" (5 characters) fails on length before the pattern
	 * is checked. The verify code is only checked for being non-empty.
	 */
	public boolean isRegisterInfoValid() {
		if (mCellphone.getText().toString().trim().equals("")) {
			showAlert(R.string.cellphone_empty);
		} else if (!Check.checkCellphoneNo(mCellphone.getText().toString().trim())) {
			showAlert(R.string.cellphone_invalid);
		} else if (mPassword.getText().toString().trim().equals("")) {
			showAlert(R.string.pwd_empty);
		} else if (mPassword.getText().toString().trim().length() > 12 || mPassword.getText().toString().trim().length() < 6) {
			showAlert(R.string.pwd_invalid);
		} else if (!Check.checkPassword(mPassword.getText().toString().trim())) {
			showAlert(R.string.pwd_invalid);
		} else if (mVerifyCode.getText().toString().trim().equals("")) {
			showAlert(R.string.verify_code_empty);		
		} else if (!mAgreementCheckbox.isChecked()) {
			showAlert(R.string.no_select_agreement);
		} else {
			return true;
		}

		return false;
	}

	private class RegisterTask extends AsyncTask<String, String, RestResult> {

		@Override
		protected RestResult doInBackground(String... params) {
			// Parameters arrive in the order register passes them: cellphone, password, verify
			// code.
			return RestClient.registerUser(new User.RegisterUser(params[0], params[1], params[2]));
		}

		@Override
		protected void onPostExecute(RestResult restResult) {

			handleRegisterUser(restResult);
		}
	}

	private void handleRegisterUser(RestResult restResult) {

		// Runs on the UI thread. A successful reply with a null entity only stops the progress
		// dialog and shows nothing. A failed reply alerts with the message id from the result.
		stopProgressDialog();

		if (restResult.getResult()) {
			Result result = (Result) restResult.getRestEntity();
			if (result != null) {
				showRegisterUserResult(this.getString(com.quarator.emr.android.common.R.string.register_sucess));
			}
		} else
			showAlert(restResult.getMsgID());
	}

	private void showRegisterUserResult(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so OK is the only way out, and it always returns the
		// credentials to the caller.
		builder.setMessage(msg).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Bundle bundle = new Bundle();
				bundle.putString("cellphone", mCellphone.getText().toString().trim());
				bundle.putString("password", mPassword.getText().toString().trim());
				// Puts the trimmed phone and password on the activity's own launch intent and
				// returns that intent as the result data.
				RegisterActivity.this.setResult(Activity.RESULT_OK, getIntent().putExtras(bundle));

				RegisterActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// 获取验证码
	private void getPin() {
		// Checks only the phone number and the network, not the password, code or agreement.
		if (mCellphone.getText().toString().trim().equals("")) {
			this.ShowMessage(R.string.cellphone_empty);
		} else if (!Check.checkCellphoneNo(mCellphone.getText().toString().trim())) {
			showAlert(R.string.cellphone_invalid);
		} else if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
			showNetSettingDialog();
		} else {
			String cellphone = mCellphone.getText().toString().trim();
			this.startProgressDialog(getString(R.string.process_loading_msg));
			// Disabling the button blocks a second request while this one is in flight. It is
			// enabled again on failure, and on success it stays off until the countdown ends.
			mGetPinButton.setEnabled(false);
			new GetPinTask().execute(cellphone);
		}
	}

	private class GetPinTask extends AsyncTask<String, String, RestResult> {

		@Override
		protected RestResult doInBackground(String... params) {
			return RestClient.getPin(new PinGeneration(params[0], false));
		}

		@Override
		protected void onPostExecute(RestResult restResult) {

			handleGetPin(restResult);
		}
	}

	private void handleGetPin(RestResult restResult) {

		stopProgressDialog();

		if (restResult.getResult()) {
			User.Pin pin = (User.Pin) restResult.getRestEntity();
			if (pin != null) {
				// The countdown starts before the success message is shown, and only when the
				// reply carries a pin entity.
				new GetPinCountDownTask().execute();
				ShowMessage(com.quarator.emr.android.common.R.string.get_pin_success);
			}
		} else {
			mGetPinButton.setEnabled(true);
			ShowMessage(restResult.getMsgID());
		}
	}

	public class GetPinCountDownTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... param) {
			// Example: if SMS_PIN_EXPIRED_TIME were 60, the first update shows 60 at once, then
			// one value per second down to 0. That is 61 labels and 60 sleeps, so the button stays
			// off for about 60 seconds.
			int mAgainState = Constants.SMS_PIN_EXPIRED_TIME;
			mGetPinButton.setEnabled(false);
			mIsCountDown = true;
			publishProgress(mAgainState--);

			// Ends early when back(), register() or onDestroy() clears mIsCountDown, at most one
			// sleep later. onPostExecute then restores the label and re-enables the button,
			// whichever way the loop ended.
			while (mAgainState >= 0 && mIsCountDown) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the countdown instead of retrying the sleep.
					break;
				}
				publishProgress(mAgainState--);
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Each published number becomes the button label, followed by the seconds suffix.
			mGetPinButton.setText(progress[0] + "秒");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mGetPinButton.setText("获取验证码");
			mGetPinButton.setEnabled(true);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Each visit opens an analytics session here and closes it in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动注册界面");
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
