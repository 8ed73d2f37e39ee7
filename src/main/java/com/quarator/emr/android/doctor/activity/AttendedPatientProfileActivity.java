/*
 * Shows a followed patient's profile, with name, age, gender and avatar, and links to the record
 * pages, chat and a reminder dialog. onCreate only binds views and listeners, while onResume
 * reloads the patient from local storage by the "patient_id" intent extra, so changes made on
 * another screen show when the user comes back. Every screen opened from here receives the same
 * local id.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.util.DensityUtil;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.PatientRemindDialog;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

/**
 * 
 * 已关注的病历详细信息的界面
 * 
 */
public class AttendedPatientProfileActivity extends BaseActivity {
	private Button mButtonBack;
	private Button mButtonRemind;
	private Button mButtonChat;
	private RelativeLayout mRelativeLayoutInfo;
	private TextView mTextViewName;
	private TextView mTextViewTag;
	private TextView mTextViewGender;
	private TextView mTextViewAge;
	private ImageView mImageAvatar;
	private ImageLoader imageLoader;

	private int mPatientId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_attended_patient_profile);
		// Defaults to 0 when the extra is missing, and that id is then looked up like any other.
		mPatientId = getIntent().getIntExtra("patient_id", 0);

		mButtonBack = (Button) findViewById(R.id.btnback);
		mButtonBack.setOnClickListener(mListener);

		mButtonRemind = (Button) findViewById(R.id.btn_remind);
		mButtonRemind.setOnClickListener(mListener);

		mButtonChat = (Button) findViewById(R.id.btn_start_chat);
		mButtonChat.setOnClickListener(mListener);

		mRelativeLayoutInfo = (RelativeLayout) findViewById(R.id.rl_patient_info);
		mRelativeLayoutInfo.setOnClickListener(mListener);

		mTextViewName = (TextView) findViewById(R.id.tv_patient_name);
		mTextViewTag = (TextView) findViewById(R.id.tv_patient_tag);
		mTextViewGender = (TextView) findViewById(R.id.tv_patient_gender);
		mTextViewAge = (TextView) findViewById(R.id.tv_patient_age);
		mImageAvatar = (ImageView) findViewById(R.id.iv_patient_avatar);

		imageLoader = new ImageLoader(this,
				R.drawable.icon_avatar_default, 100);
	}

	/**
	 * One listener serves all four clickable views, dispatching on view id.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				finish();
				break;
			case R.id.btn_remind:
				showRemindDialog();
				break;
			case R.id.rl_patient_info:
				goPatientRecord();
				break;
			case R.id.btn_start_chat:
				goChat();
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the data each time the screen returns to
		// the foreground.
		getPatientProfile();
	}

	private void getPatientProfile() {
		PatientEntity entity = PatientDataManager.getInstance(this)
				.GetPatientEntityById(mPatientId);
		// A missing record, or a record without patient data, shows an alert and leaves the views
		// as they were.
		if (entity != null && entity.getPatient() != null) {
			PatientFull profile = entity.getPatient();
			setViewData(profile);
		} else {
			showAlert("获取患者信息失败！");
		}
	}

	private void setViewData(PatientFull profile) {
		mTextViewName.setText(profile.getFirstName());
		mTextViewAge.setText(profile.getAge());
		mTextViewGender.setText(profile.getGenderName());
		// The tag line is cleared on every load.
		mTextViewTag.setText("");
		// With no avatar URL the image view keeps whatever image it already shows.
		if (profile.getAvatarUrl() != null) {
			imageLoader.DisplayImage(profile.getAvatarUrl(), mImageAvatar);
		}

	}

	private void goChat() {
		Intent i = new Intent();
		i.setClass(AttendedPatientProfileActivity.this, ChatActivity.class);
		i.putExtra("patient_id", mPatientId);
		startActivity(i);
	}

	/**
	 * The width is set after show(), once the dialog's window exists, and widens it to the full
	 * screen width in pixels.
	 */
	private void showRemindDialog() {
		PatientRemindDialog dialog = new PatientRemindDialog(this, mPatientId);
		dialog.show();

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = DensityUtil.getScreenWidth(this);
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Opens the two-tab record screen for the same local patient id.
	 */
	private void goPatientRecord() {
		Intent i = new Intent();
		i.setClass(AttendedPatientProfileActivity.this,
				AttendedPatientInfoActivity.class);
		i.putExtra("patient_id", mPatientId);
		startActivity(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动关注患者详情");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
