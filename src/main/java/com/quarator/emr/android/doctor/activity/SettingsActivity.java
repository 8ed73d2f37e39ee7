/*
 * Shows the logged-in doctor's details and verification state, and routes taps to other screens or
 * to logout. onCreate binds one shared listener to every row and button. onResume redraws from
 * UserDataManager and ConfigurationManager each time the screen returns. Logout asks for
 * confirmation first, and a FlurryAgent session spans onStart to onStop.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

/**
 * The user centre (Home's "个人中心" tile): the doctor's name and number, rows to 个人信息
 * (UserProfileActivity), 修改密码 (ChangePasswordActivity), 意见反馈 (FeedbackActivity) and 关于我们
 * (AboutUsActivity), and logout. The 个人信息 row carries the same "not verified" hint as Home's
 * tile mark while audit_state is not 3.
 */
public class SettingsActivity extends BaseActivity {
	private Button mBackButton;
	private TextView mName;
	private TextView mCellphone;
	private TextView mAuditHint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		findViewById(R.id.settings_row_profile).setOnClickListener(mListener);
		findViewById(R.id.settings_row_password).setOnClickListener(mListener);
		findViewById(R.id.settings_row_feedback).setOnClickListener(mListener);
		findViewById(R.id.settings_row_about).setOnClickListener(mListener);
		findViewById(R.id.settings_btn_logout).setOnClickListener(mListener);
		mName = (TextView) findViewById(R.id.settings_tv_name);
		mCellphone = (TextView) findViewById(R.id.settings_tv_cellphone);
		mAuditHint = (TextView) findViewById(R.id.settings_tv_audit_hint);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every return, since the profile screen may have changed the name or the
		// verification state.
		showUserInfo();
	}

	/**
	 * A null profile or a blank field falls back to a placeholder name and an empty phone line;
	 * the values shown are trimmed.
	 */
	private void showUserInfo() {
		User.UserProfileFull profile = UserDataManager.getInstance(this).GetUserProfile();
		String name = profile != null ? profile.firstName : null;
		String cellphone = profile != null ? profile.phonecell : null;
		mName.setText(name != null && name.trim().length() > 0 ? name.trim() : "未填写姓名");
		mCellphone.setText(cellphone != null && cellphone.trim().length() > 0 ? "手机号：" + cellphone.trim() : "");

		int auditState = ConfigurationManager.getInstance(getApplicationContext())
				.GetUserAuditResult().getAudit_state();
		// 3 hides the hint, and 1 and 2 each have their own text. Any other value, such as 0,
		// shows the not-verified text.
		switch (auditState) {
		case 3:
			mAuditHint.setVisibility(View.GONE);
			break;
		case 1:
			mAuditHint.setText("验证中");
			mAuditHint.setVisibility(View.VISIBLE);
			break;
		case 2:
			mAuditHint.setText("验证未通过");
			mAuditHint.setVisibility(View.VISIBLE);
			break;
		default:
			mAuditHint.setText("未验证");
			mAuditHint.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * One listener serves all clickable views, told apart by view id; each row logs a FlurryAgent
	 * event before acting.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				back();
				break;
			case R.id.settings_row_profile:
				FlurryAgent.logEvent("点击个人中心个人信息");
				open(UserProfileActivity.class);
				break;
			case R.id.settings_row_password:
				FlurryAgent.logEvent("点击个人中心修改密码");
				open(ChangePasswordActivity.class);
				break;
			case R.id.settings_row_feedback:
				FlurryAgent.logEvent("点击个人中心意见反馈");
				open(FeedbackActivity.class);
				break;
			case R.id.settings_row_about:
				FlurryAgent.logEvent("点击个人中心关于我们");
				open(AboutUsActivity.class);
				break;
			case R.id.settings_btn_logout:
				FlurryAgent.logEvent("点击个人中心退出登录");
				confirmLogout();
				break;
			default:
				break;
			}
		}
	};

	private void open(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	private void confirmLogout() {
		// The negative button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setMessage("确定要退出当前帐号吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logout();
					}
				}).setNegativeButton("取消", null).show();
	}

	/** As after a password change: Logout() ends the session and the open screens, then Login. */
	protected void logout() {
		BykApplication.getInstance().Logout();
		// Login is started before finish, so this screen closes only after the next one is on its
		// way.
		Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	protected void back() {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen is one
		// analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动个人中心");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
