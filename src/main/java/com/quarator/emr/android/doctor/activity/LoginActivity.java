/*
 * Signs a doctor in to both the REST backend and the Easemob chat service. login validates the
 * form, checks connectivity and starts LoginTask. On a background thread, LoginTask authenticates,
 * stores the session and last user name, and fetches the audit state and full profile into local
 * storage unless a profile with the same id is already stored. onPostExecute passes an error
 * string, empty on success, to loginUser. loginUser then logs in to chat as "doctor" plus the
 * profile id, using the chat password captured by LoginTask, and opens HomeActivity. The register
 * and find-password screens return a phone number that is put into the account field.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.LoginResult;
import com.quarator.emr.android.common.entity.Session;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.entity.UserAuditResult;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.util.EMLog;
import com.flurry.android.FlurryAgent;

public class LoginActivity extends BaseActivity {

	private EditText mAccount;
	private EditText mPassword;
	private Button mRegisterButton;
	private Button mLoginButton;
	private Button mFindPwdButton;
	private String mChatPassword;
	/**
	 * These request codes let onActivityResult tell the register and find-password results apart;
	 * both read the "cellphone" extra only when the result is RESULT_OK.
	 */
	private final int REQUEST_CODE_REGISTER = 0;
	private final int REQUEST_CODE_FIND_PASSWORD = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mAccount = (EditText) findViewById(R.id.login_edit_account);
		mPassword = (EditText) findViewById(R.id.login_edit_pwd);
		mRegisterButton = (Button) findViewById(R.id.login_btn_register);
		mLoginButton = (Button) findViewById(R.id.login_btn_login);
		mFindPwdButton = (Button) findViewById(R.id.login_btn_find_password);

		mRegisterButton.setOnClickListener(mListener);
		mLoginButton.setOnClickListener(mListener);
		mFindPwdButton.setOnClickListener(mListener);
		// Prefills the account with the name that LoginTask saved after the last successful REST
		// login.
		mAccount.setText(ConfigurationManager.getInstance(this)
				.GetLastLoginUserName());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.login_btn_login:
				FlurryAgent.logEvent("点击登录界面登录按钮");
				login();
				break;

			case R.id.login_btn_register:

				register();

				break;

			case R.id.login_btn_find_password:

				findPwd();
				break;
			default:
				break;
			}
		}
	};


	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动登录界面");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	public void register() {
		Intent mIntent = new Intent(this, RegisterActivity.class);
		this.startActivityForResult(mIntent, REQUEST_CODE_REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle;
		if (requestCode == REQUEST_CODE_REGISTER) {
			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				mAccount.setText(bundle.getString("cellphone").toString());
			}
		}
		else if( requestCode == REQUEST_CODE_FIND_PASSWORD )
		{
			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				mAccount.setText(bundle.getString("cellphone").toString());
			}
			
		}
	}

	public void findPwd() {
		Intent mIntent = new Intent(this, FindPasswordActivity.class);
		this.startActivityForResult(mIntent, REQUEST_CODE_FIND_PASSWORD);
	}

	/**
	 * Hides the keyboard first; with no network it only shows the settings dialog and sends no
	 * request. The progress dialog started here is closed on every later path through loginUser.
	 */
	public void login() {
		Utils.hideBoard(this);
		if (!isUserNameAndPwdValid()) {
			return;
		}
		// 还没有网络
		if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
			showNetSettingDialog();
		} else {
			// Both fields are trimmed, matching the emptiness check in isUserNameAndPwdValid, so "
			// abc " is sent as "abc".
			String userName = mAccount.getText().toString().trim();
			String userPwd = mPassword.getText().toString().trim();
			startProgressDialog(getString(R.string.login_loading_msg));
			new LoginTask().execute(userName, userPwd);
		}
	}

	public boolean isUserNameAndPwdValid() {

		if (mAccount.getText().toString().trim().equals("")) {
			showAlert(R.string.account_empty);
			return false;
		} else if (mPassword.getText().toString().trim().equals("")) {
			showAlert(R.string.pwd_empty);
			return false;
		}

		return true;
	}

	/**
	 * An empty string means the REST step succeeded; any other string is the message to show. The
	 * chat login reads mChatPassword, which LoginTask set before returning, and the profile read
	 * back from UserDataManager, so it depends on LoginTask having stored or matched a profile.
	 */
	private void loginUser(String result) {

		if (result.length() > 0) {
			stopProgressDialog();
			showAlert(result);

		} else {
			final User.UserProfileFull userProfile = UserDataManager.getInstance(this)
					.GetUserProfile();
			if (userProfile != null) {
				final String EMUserName = "doctor" + userProfile.id;
				final String EMPassword = mChatPassword;
				Log.i("LoginActivity", String.format(
						"MD5 params:%s", EMUserName));
				
				// goMainActivity is only reached from onSuccess, so a chat failure keeps the user
				// on this screen; onError reports it on the UI thread via runOnUiThread.
				EMChatManager.getInstance().login(
						EMUserName,
						EMPassword,
						new EMCallBack() {

							@Override
							public void onSuccess() {
								// Failures while loading groups or conversations are only printed;
								// the nickname update and navigation still go ahead.
								try {
									EMGroupManager.getInstance().loadAllGroups();
									EMChatManager.getInstance()
											.loadAllConversations();
									EMGroupManager.getInstance()
											.getGroupsFromServer();

									BykApplication.getInstance().LoginEMUser(EMUserName);
									
								} catch (Exception e) {
									e.printStackTrace();
								}

								// 更新当前用户的nickname
								boolean updatenick = EMChatManager.getInstance()
										.updateCurrentUserNick(
												userProfile.firstName);
								if (!updatenick) {
									EMLog.e("LoginActivity",
											"update current user nick fail");
								}
								stopProgressDialog();
								goMainActivity();

							}

							@Override
							public void onProgress(int progress, String status) {

							}

							@Override
							public void onError(int code, String message) {

								Log.e("LoginActivity", String.format(
										"login failed! code:%s message:%s",
										code, message));
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showAlert("登录失败！");
										stopProgressDialog();
									}
								});
							}

						});

			} else {
				stopProgressDialog();
				showAlert("获取用户信息失败！");
			}
		}
	}

	/**
	 * Finishes first so the login screen leaves the back stack and pressing back in HomeActivity
	 * does not return here.
	 */
	private void goMainActivity() {
		finish();
		Intent mIntent = new Intent(this, HomeActivity.class);
		startActivity(mIntent);
	}

	private class LoginTask extends AsyncTask<String, String, String> {
		/**
		 * Runs off the UI thread and returns an error message string, or "" once a usable profile
		 * is in local storage.
		 */
		@Override
		protected String doInBackground(String... params) {
			String username = params[0];
			String password = params[1];
			RestResult restResult = RestClient.login(new User.LoginUser(username,
					password));
			if (restResult != null && restResult.getResult()) {
				LoginResult result = (LoginResult) restResult.getRestEntity();
				if (result != null) {
					mChatPassword = result.getChatPassword();
					Session session = new Session(result.getId(),
							result.getSessionId(), "doctor", "");
					// 暂存登录会话到内存
					BykApplication.getInstance().Login(session);
					// 保存用户名、登录时间等信息
					ConfigurationManager.getInstance(LoginActivity.this)
							.SetLastLoginUserName(
									mAccount.getText().toString().trim());
					ConfigurationManager.getInstance(LoginActivity.this)
							.SetFirstLoginTime(Utils.GetSystemTime());

					User.UserProfileFull userProfile2Local = UserDataManager
							.getInstance(LoginActivity.this).GetUserProfile();
					// Early exit: when the stored profile already has the returned id, the audit
					// state and profile are not fetched again; for example, user 42 logging in
					// again on the same device skips both requests.
					if (userProfile2Local != null
							&& userProfile2Local.id == result.getId()) {
						return "";
					}
					// A failed audit request is ignored; only a failed or unsaved profile turns
					// into the error result.
					restResult = RestClient.getUserAuditState();
					if (restResult != null && restResult.getResult()) {
						UserAuditResult auditResult = (UserAuditResult) restResult
								.getRestEntity();
						ConfigurationManager.getInstance(getApplicationContext()).SetUserAuditResult(
								auditResult);
					}

					restResult = RestClient.getUserProfileFullById(session
							.getUserId());
					if (restResult != null && restResult.getResult()) {
						User.UserProfileFull profile = (User.UserProfileFull) restResult
								.getRestEntity();
						if (profile != null
								&& UserDataManager.getInstance(
										LoginActivity.this).AddUser(profile)) {
							return "";
						}
					}
					// 获取用户信息详情失败
					return LoginActivity.this.getText(
							R.string.get_user_profile_fail).toString();
				}
				return LoginActivity.this
						.getText(R.string.get_user_profile_fail).toString();
			} else {
				// On a failed login the message comes from the string resource id carried by the
				// RestResult.
				return LoginActivity.this.getText(restResult.getMsgID())
						.toString();
			}
		}

		/**
		 * Runs on the UI thread, so loginUser can touch views and dialogs directly.
		 */
		@Override
		protected void onPostExecute(String result) {
			loginUser(result);
		}
	}

	/**
	 * Repeats the group and conversation loading of the inline callback in loginUser and records
	 * the outcome in loginResult, which stays false if loading throws.
	 */
	class MyEMCallBack implements EMCallBack {
		public Boolean loginResult = false;

		@Override
		public void onSuccess() {

			try {
				EMGroupManager.getInstance().loadAllGroups();
				EMChatManager.getInstance().loadAllConversations();
				EMGroupManager.getInstance().getGroupsFromServer();
				loginResult = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onProgress(int progress, String status) {

		}

		@Override
		public void onError(int code, String message) {

			Log.e("LoginActivity", String.format(
					"login failed! code:%s message:%s", code, message));
			loginResult = false;

		}

	}

}
