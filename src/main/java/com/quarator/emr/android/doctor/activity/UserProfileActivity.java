/*
 * Shows a doctor's profile and lets them edit it, change the avatar and follow account
 * verification. On create, the locally stored profile is shown at once, then a background task
 * fetches the audit state and the full profile from the server, stores both locally and redraws
 * the screen. One button toggles between a read-only mode and an edit mode by swapping paired text
 * and edit views; in edit mode it validates the fields and sends the merged profile in another
 * task. The audit state, kept in ConfigurationManager and mirrored in a field, drives the account
 * label, whether the name is editable and where a tap on the account row leads.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.AvatarImageUrl;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.entity.UserAuditResult;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.Check;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.easemob.chat.EMChatManager;
import com.easemob.util.EMLog;
import com.flurry.android.FlurryAgent;

import java.io.File;

import retrofit.mime.TypedFile;

public class UserProfileActivity extends BaseActivity {
	/**
	 * Shared request code for both camera and album picks; onActivityResult handles both the same
	 * way, reading image paths from the result.
	 */
	private static final int REQUEST_CODE_PICK_CUSTOM_IMAGE = 2;
	/**
	 * Created in onCreate with the default avatar drawable; used both when profile data is shown
	 * and after an avatar upload.
	 */
	public ImageLoader imageLoader;
	private TextView mName;
	private TextView mMail;
	private TextView mHospital;
	private TextView mDepartment;
	private TextView mTitle;
	private TextView mQualificationCode;
	private TextView mPracticingCode;
	private TextView mSpecialty;
	private TextView mCellphone;
	private TextView mTreatDisease;
	private TextView mInfo;
	private TextView mAccountState;

	private RelativeLayout mTitlePanel;
	private RelativeLayout mDepartmentPanel;
	private RelativeLayout mAccountPanel;
	private RelativeLayout mQRCode;

	private EditText mNameEdit;
	private EditText mMailEdit;
	private EditText mHospitalEdit;
	private EditText mQualificationCodeEdit;
	private EditText mPracticingCodeEdit;
	private EditText mSpecialtyEdit;
	private EditText mTreatDiseaseEdit;
	private EditText mInfoEdit;

	private ImageView mImageDepartment;
	private ImageView mImageTitle;
	private ImageView mImageAvatar;

	private Button mBackButton;
	private Button mSubmitButton;

	/**
	 * Last item tapped in the department dialog. It outlives the dialog, so a later confirm
	 * without a new tap reuses it, and it is empty before any tap; mSelectedTitle works the same
	 * way for the title dialog.
	 */
	private String mSelectedDepartment = "";
	private String mSelectedTitle = "";

	/**
	 * Profile being submitted; kept in a field so the submit task's result handler can save and
	 * show the same object it sent.
	 */
	private User.UserProfileFull mProfile = null;

	/**
	 * True while the edit views are shown; the click handlers for avatar, department and title do
	 * nothing unless it is set.
	 */
	private Boolean mIsEditMode = false;

	// Audit states: 0 not activated, 1 under review, 2 refused, 3 passed
	private int mUserAuditState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userprofile);

		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		mSubmitButton = (Button) findViewById(R.id.btn_edit_submit);
		mSubmitButton.setOnClickListener(mListener);

		mNameEdit = (EditText) findViewById(R.id.user_profile_edit_name);
		mCellphone = (TextView) findViewById(R.id.user_profile_edit_cellphone);
		mMailEdit = (EditText) findViewById(R.id.user_profile_edit_email);
		mHospitalEdit = (EditText) findViewById(R.id.user_profile_edit_hospital);
		mDepartment = (TextView) findViewById(R.id.user_profile_edit_department);
		mAccountState = (TextView) findViewById(R.id.user_profile_edit_account_state);
		mTitle = (TextView) findViewById(R.id.user_profile_edit_title);
		mQualificationCodeEdit = (EditText) findViewById(R.id.user_profile_edit_qualification_code);
		mPracticingCodeEdit = (EditText) findViewById(R.id.user_profile_edit_practicing_code);
		mSpecialtyEdit = (EditText) findViewById(R.id.user_profile_edit_specialty);
		mTreatDiseaseEdit = (EditText) findViewById(R.id.user_profile_edit_treat_disease);
		mInfoEdit = (EditText) findViewById(R.id.user_profile_edit_info);

		mName = (TextView) findViewById(R.id.user_profile_name);
		mMail = (TextView) findViewById(R.id.user_profile_email);
		mHospital = (TextView) findViewById(R.id.user_profile_hospital);
		mQualificationCode = (TextView) findViewById(R.id.user_profile_qualification_code);
		mPracticingCode = (TextView) findViewById(R.id.user_profile_practicing_code);
		mSpecialty = (TextView) findViewById(R.id.user_profile_specialty);
		mTreatDisease = (TextView) findViewById(R.id.user_profile_treat_disease);
		mInfo = (TextView) findViewById(R.id.user_profile_info);

		// The three long-text edit fields claim their touches from their parent, so the parent
		// does not intercept the gesture.
		mSpecialtyEdit.setOnTouchListener(mOnTouchListener);
		mTreatDiseaseEdit.setOnTouchListener(mOnTouchListener);
		mInfoEdit.setOnTouchListener(mOnTouchListener);

		mImageDepartment = (ImageView) findViewById(R.id.user_profile_icon_department);
		mImageTitle = (ImageView) findViewById(R.id.user_profile_icon_title);

		mDepartmentPanel = (RelativeLayout) findViewById(R.id.user_profile_group_department);
		mTitlePanel = (RelativeLayout) findViewById(R.id.user_profile_group_title);
		mAccountPanel = (RelativeLayout) findViewById(R.id.user_profile_group_account);

		mQRCode = (RelativeLayout) findViewById(R.id.user_profile_QR_code);

		mDepartmentPanel.setOnClickListener(mListener);
		mTitlePanel.setOnClickListener(mListener);
		mAccountPanel.setOnClickListener(mListener);
		mQRCode.setOnClickListener(mListener);

		mImageAvatar = (ImageView) findViewById(R.id.user_profile_avatar);
		mImageAvatar.setOnClickListener(mListener);
		imageLoader = new ImageLoader(this, R.drawable.icon_avatar_default,
				100);
		// Starts in view mode. At this point mUserAuditState is still 0, because setAccountInfo
		// first runs in onResume, which comes after onCreate, so the name rule in setViewMode only
		// matters for later calls.
		setViewMode(false);
		// Shows the cached profile first, then refreshes it from the server when online.
		getUserProfileFromServer();
		
	}

	/**
	 * Switches every paired field between its read-only TextView and its EditText; department and
	 * title stay TextViews in both modes and only show their picker icons while editing. The
	 * button label is flipped too, and the click handler reads mIsEditMode to decide whether the
	 * next tap enters edit mode or submits.
	 */
	private void setViewMode(Boolean isEditMode) {
		mIsEditMode = isEditMode;
		// Once the account is verified the name can no longer be edited
		if (mUserAuditState == 3)
		{
			mName.setVisibility(View.VISIBLE);
			mNameEdit.setVisibility(View.GONE);
		}
		else
		{
			mName.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
			mNameEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		}
		mMail.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		mHospital.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		mQualificationCode.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		mPracticingCode.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		mSpecialty.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		mTreatDisease.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		mInfo.setVisibility(isEditMode ? View.GONE : View.VISIBLE);

		mMailEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		mHospitalEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		mQualificationCodeEdit
				.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		mPracticingCodeEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		mSpecialtyEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		mTreatDiseaseEdit
				.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		mInfoEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

		mImageDepartment.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		mImageTitle.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

		mSubmitButton.setText(isEditMode ? "提交" : "编辑");

	}

	/**
	 * Returning false leaves the touch for the field's own handling. The only added effect is that
	 * the direct parent and its ancestors stop intercepting this gesture, so a surrounding
	 * container does not take drags meant for the field.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		}
	};

	/**
	 * One listener for every clickable view, dispatched by view id. Panels that pick values or
	 * change the avatar act only in edit mode, while back, QR code and the account row work in
	 * both modes.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				back();
				break;
			case R.id.user_profile_avatar:
				if (mIsEditMode)
					showImageSourceSelectDialog();
				break;
			case R.id.user_profile_QR_code:
				Intent mIntent = new Intent(UserProfileActivity.this, QRCodeActivity.class);
				startActivity(mIntent);
				break;
			case R.id.btn_edit_submit:
				FlurryAgent.logEvent("点击用户信息提交修改按钮");
				// The same button first enters edit mode and, on the next tap, validates and
				// submits.
				if (mIsEditMode)
					submitChange();
				else
					setViewMode(true);
				break;
			case R.id.user_profile_group_department:
				if (mIsEditMode)
					showDepartmentDialog();
				break;
			case R.id.user_profile_group_title:
				if (mIsEditMode)
					showTitleDialog();
				break;
			case R.id.user_profile_group_account:
				showAccountInfo();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Reads the audit state stored by ConfigurationManager into mUserAuditState and sets the
	 * account label text and colour: grey for 3, red for 0 and 1, and red with the refused text
	 * for any other value, including 2.
	 */
	private void setAccountInfo()
	{
		mUserAuditState = ConfigurationManager.getInstance(this.getApplicationContext()).GetUserAuditResult().getAudit_state();
		if(mUserAuditState == 3)
		{
			mAccountState.setText("帐户已激活");	
			mAccountState.setTextColor(getResources().getColor(R.color.grey));
		}
		else if(mUserAuditState == 0)
		{
		    mAccountState.setText("帐户未激活，点击进行验证");
		    mAccountState.setTextColor(getResources().getColor(R.color.textred));
		}
		else if(mUserAuditState == 1)
		{
			mAccountState.setText("帐户验证中，点击查看状态");		
			mAccountState.setTextColor(getResources().getColor(R.color.textred));
		}
		else
		{
			mAccountState.setText("验证被拒绝，点击查看原因");		
			mAccountState.setTextColor(getResources().getColor(R.color.textred));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the validation screens redraws the label from
		// whatever state is stored by then.
		setAccountInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void getUserProfile()
	{
		// Locally stored copy; shown immediately so the screen is filled before the server
		// answers.
		User.UserProfileFull UserProfile = UserDataManager.getInstance(this).GetUserProfile();
		
		if (UserProfile != null)
			setViewData(UserProfile);
		else
			showAlert(R.string.get_user_profile_fail);
	}

	private void getUserProfileFromServer() {	
		getUserProfile();
		// Offline, the cached data stays on screen but the submit button is hidden, so edit mode
		// cannot be entered on this visit.
		if(!NetworkHelper.isNetworkConnected(getApplicationContext())){			
			ShowMessage("网络不通，请连接网络后再进行编辑！");
			mSubmitButton.setVisibility(View.GONE);
		}
		else{
			startProgressDialog(getString(R.string.loading_msg));
			// The progress dialog started here is stopped in handleGetUserProfile.
			new getUserProfileTask().execute();
		}
	}

	/**
	 * Runs two requests in sequence on the worker thread: audit state first, then the full profile
	 * for the session's user id. Only the profile result goes to onPostExecute.
	 */
	private class getUserProfileTask extends
			AsyncTask<String, String, RestResult> {

		@Override
		protected RestResult doInBackground(String... arg0) {
			// The audit state is fetched and stored before the profile request. The account label
			// is redrawn from this stored value when the task finishes.
			RestResult mUserAuditResult = RestClient.getUserAuditState();
			UserAuditResult mAuditResult = new UserAuditResult();
			// If the audit request fails, the previously stored audit result is left as it is, and
			// that is what setAccountInfo later shows.
			if(mUserAuditResult!=null && mUserAuditResult.getResult())
			{
			    mAuditResult = (UserAuditResult)mUserAuditResult.getRestEntity();
			    ConfigurationManager.getInstance(getApplicationContext()).SetUserAuditResult(mAuditResult);			
			}

			long userId = SessionManager.getInstance(
					UserProfileActivity.this).getSession().getUserId();
			return RestClient.getUserProfileFullById(userId);
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleGetUserProfile(restResult);
		}
	}

	/**
	 * Runs on the UI thread after the fetch. The account label is redrawn first from the audit
	 * result the task just stored. A profile is shown only if it is present and saved locally
	 * through ModifyUser; the chat nickname is then synced to the first name, and a failure there
	 * is only logged. In every other case the submit button is hidden and an alert is shown, so
	 * editing cannot start.
	 */
	private void handleGetUserProfile(RestResult restResult) {
		stopProgressDialog();
		setAccountInfo();

		if (restResult.getResult()) {
			User.UserProfileFull UserProfile = (User.UserProfileFull) restResult
					.getRestEntity();
			if (UserProfile != null
					&& UserDataManager.getInstance(this).ModifyUser(
							UserProfile)) {
				boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(UserProfile.firstName);
				if (!updatenick) {
					EMLog.e("LoginActivity",
							"update current user nick fail");
				}
				setViewData(UserProfile);
			} else
			{
				mSubmitButton.setVisibility(View.GONE);
				showAlert(R.string.get_user_profile_fail);
			}

		} else
		{
			mSubmitButton.setVisibility(View.GONE);
			showAlert(R.string.get_user_profile_fail);
		}
	}

	/**
	 * Writes the same values into both the read-only and the edit views, so switching modes never
	 * shows different data. Department and title have one view each, used in both modes.
	 */
	private void setViewData(User.UserProfileFull UserProfile) {
		mName.setText(UserProfile.firstName);
		mCellphone.setText(UserProfile.phonecell);
		mMail.setText(UserProfile.email);
		mHospital.setText(UserProfile.organization);
		mDepartment.setText(UserProfile.department);
		mTitle.setText(UserProfile.title);
		mQualificationCode.setText(UserProfile.upin);
		mPracticingCode.setText(UserProfile.stateLicenseNumber);
		mSpecialty.setText(UserProfile.specialty);
		mTreatDisease.setText(UserProfile.treatDisease);
		mInfo.setText(UserProfile.info);

		mNameEdit.setText(UserProfile.firstName);
		mMailEdit.setText(UserProfile.email);
		mHospitalEdit.setText(UserProfile.organization);
		mQualificationCodeEdit.setText(UserProfile.upin);
		mPracticingCodeEdit.setText(UserProfile.stateLicenseNumber);
		mSpecialtyEdit.setText(UserProfile.specialty);
		mTreatDiseaseEdit.setText(UserProfile.treatDisease);
		mInfoEdit.setText(UserProfile.info);

		// A null or empty avatar url leaves the avatar view as it is.
		if (UserProfile.getAvatarUrl() != null
				&& UserProfile.getAvatarUrl().length() > 0)
			imageLoader.DisplayImage(UserProfile.getAvatarUrl(), mImageAvatar);
	}
	
	protected void back() {
		finish();
	}

	/**
	 * Validation runs first; on failure isUserProfileInfoValid has already shown the alert, so
	 * nothing else happens.
	 */
	protected void submitChange() {
		if (isUserProfileInfoValid()) {
			// Starts from the locally stored profile so any fields not on this screen keep their
			// stored values. It then overwrites the id with the session user id and every edited
			// field with trimmed screen text.
			mProfile = UserDataManager.getInstance(this).GetUserProfile();
			mProfile.id = SessionManager
					.getInstance(UserProfileActivity.this).getSession().getUserId();

			mProfile.firstName = mNameEdit.getText().toString().trim();
			mProfile.phonecell = mCellphone.getText().toString().trim();
			mProfile.email = mMailEdit.getText().toString().trim();
			mProfile.organization = mHospitalEdit.getText().toString().trim();
			// Department and title come from the labels the picker dialogs set, not from edit
			// fields.
			mProfile.department = mDepartment.getText().toString().trim();
			mProfile.title = mTitle.getText().toString().trim();
			mProfile.upin = mQualificationCodeEdit.getText().toString().trim();
			mProfile.stateLicenseNumber = mPracticingCodeEdit.getText()
					.toString().trim();
			mProfile.specialty = mSpecialtyEdit.getText().toString().trim();
			mProfile.treatDisease = mTreatDiseaseEdit.getText().toString()
					.trim();
			mProfile.info = mInfoEdit.getText().toString().trim();

			// Offline, the edits stay on screen in edit mode and a network settings dialog is
			// shown instead.
			if (!NetworkHelper.isNetworkConnected(getApplicationContext()))
		         showNetSettingDialog();
	        else {
				startProgressDialog(getString(R.string.process_loading_msg));
				new SubmitUserProfileTask().execute(mProfile);
			}
		}

	}

	/**
	 * Sends the profile on the worker thread. On success the same mProfile is saved locally, the
	 * chat nickname is synced, the views are refilled and the screen returns to view mode.
	 */
	private class SubmitUserProfileTask extends
			AsyncTask<User.UserProfileFull, String, RestResult> {
		@Override
		protected RestResult doInBackground(
				User.UserProfileFull... userprofilefull) {
			return RestClient.updateUserProfileFullById(userprofilefull[0]);
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			stopProgressDialog();
			// The local save must also succeed. If the server accepts the update but ModifyUser
			// returns false, the failure alert is shown and the screen stays in edit mode.
			if (restResult.getResult()
					&& UserDataManager.getInstance(UserProfileActivity.this)
							.ModifyUser(mProfile)) {
				boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(mProfile.firstName);
				if (!updatenick) {
					EMLog.e("LoginActivity",
							"update current user nick fail");
				}

				setViewData(mProfile);
				setViewMode(false);
				ShowMessage(getString(com.quarator.emr.android.common.R.string.update_user_profile_success));
			} else {
				showAlert(R.string.update_user_profile_fail);
			}
		}
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, alerting and focusing that
	 * field, so only one error shows per tap. All lengths are of trimmed text. The qualification
	 * code may be empty or exactly 24 or 27 characters; the practicing code empty or exactly 15;
	 * the email empty or accepted by Check.checkEmail; specialty and treated diseases at most
	 * 1024; info at most 8192. Example: a 25-character qualification code fails the first test,
	 * and the practicing code is not checked.
	 */
	public boolean isUserProfileInfoValid() {
		boolean isValid = false;

		if (mQualificationCodeEdit.getText().toString().trim().length() != 0
				&& mQualificationCodeEdit.getText().toString().trim().length() != 24
				&& mQualificationCodeEdit.getText().toString().trim().length() != 27) {
			showAlert(R.string.qualification_code_error);
			mQualificationCodeEdit.requestFocus();
		} else if (mPracticingCodeEdit.getText().toString().trim().length() != 0
				&& mPracticingCodeEdit.getText().toString().trim().length() != 15) {
			showAlert(R.string.practicing_code_error);
			mPracticingCodeEdit.requestFocus();
		} else if (mMailEdit.getText().toString().trim().length() > 0
				&& !Check.checkEmail(mMailEdit.getText().toString().trim())) {
			showAlert(R.string.email_invalid);
			mMailEdit.requestFocus();
		}else if (mSpecialtyEdit.getText().toString().trim().length() > 1024) {
			showAlert("擅长的最大长度不能超过1024！");
			mSpecialtyEdit.requestFocus();
		}else if (mTreatDiseaseEdit.getText().toString().trim().length() > 1024) {
			showAlert("治疗疾病的最大长度不能超过1024！");
			mTreatDiseaseEdit.requestFocus();
		}else if (mInfoEdit.getText().toString().trim().length() > 8192) {
			showAlert("简介的最大长度不能超过8192！");
			mInfoEdit.requestFocus();
		} else
			isValid = true;

		return isValid;
	}

	private void showDepartmentDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("请选择科室");
		final String[] department = getResources().getStringArray(
				R.array.department);

		// -1 means no item is checked when the dialog opens.
		int selectIndex = -1;
		builder.setSingleChoiceItems(department, selectIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only records the tap; the label changes when the positive button is
						// pressed.
						mSelectedDepartment = department[which];
					}
				});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mDepartment.setText(mSelectedDepartment);
				dialog.cancel();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	private void showTitleDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("请选择职称");
		final String[] title = getResources().getStringArray(R.array.title);

		// Same pattern as the department dialog: nothing is preselected, taps are recorded in
		// mSelectedTitle and the label is set on confirm.
		int selectIndex = -1;
		builder.setSingleChoiceItems(title, selectIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mSelectedTitle = title[which];
					}
				});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mTitle.setText(mSelectedTitle);
				dialog.cancel();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	private void showImageSourceSelectDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择图像来源");
		final CharSequence[] items = { "相机", "本地相册" };

		// Item 0 opens the camera action and item 1 the album action; both come back through
		// onActivityResult with the same request code.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					goCustomGallery(true);
					break;
				case 1:
					goCustomGallery(false);
					break;
				default:
					break;
				}
			}

		});

		builder.show();
	}

	/**
	 * Both branches start an Action activity for a result; only the intent action differs.
	 */
	private void goCustomGallery(Boolean isCamera) {
		if (isCamera) {
			Intent intent = new Intent(Action.ACTION_CAMERA);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		} else {
			Intent intent = new Intent(Action.ACTION_PICK);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored. Of the returned paths, only the first is uploaded.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PICK_CUSTOM_IMAGE) {
				final String[] mAllImagesPath = data
						.getStringArrayExtra(PickImageActivity.EXTRA_ALL_PATH);
				if (mAllImagesPath.length > 0) {
					// Offline, the picked image is dropped and the network settings dialog is
					// shown.
					if (!NetworkHelper.isNetworkConnected(this))
						showNetSettingDialog();
					else{						
						startProgressDialog("上传中，请稍候...");
                        new UploadAvatarImageTask().execute(new String[]{mAllImagesPath[0]});
					}

				}
			}
		}
	}

	/**
	 * Compresses the picked image into a new cache file, then uploads it as JPEG. A failed
	 * compression or any exception leaves the result null, which the UI thread reports as a failed
	 * upload.
	 */
	private class UploadAvatarImageTask extends
			AsyncTask<String, String, RestResult> {
		@Override
		protected RestResult doInBackground(String... params) {
			RestResult result = null;
			try {
				String filePath = FileCache.getInstance().getNewImageFilePath();
				if (ImageHelper.compressAndRotatingImage(params[0], filePath,
						100, 100)) {
					File file = new File(filePath);
					TypedFile typedFile = new TypedFile(Document.MimeType.IMAGE_JPEG,
							file);
					result = RestClient.uploadAvatarImage(typedFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(RestResult result) {
			stopProgressDialog();				
			// Show the uploaded avatar and store its url in the local profile
			if (result != null && result.getResult()) {
				// The new url is shown at once and written into the locally stored profile, so the
				// next call to getUserProfile shows it.
				AvatarImageUrl aiu = (AvatarImageUrl) result.getRestEntity();
				// A missing entity or an empty url shows neither the image nor an alert.
				if (aiu != null && aiu.getUrl().length() > 0) {
					imageLoader.DisplayImage(aiu.getUrl(), mImageAvatar);
					User.UserProfileFull UserProfile = UserDataManager
							.getInstance(UserProfileActivity.this)
							.GetUserProfile();

					if (UserProfile != null) {
						UserProfile.setAvatarUrl(aiu.getUrl());
						UserDataManager.getInstance(UserProfileActivity.this)
								.ModifyUser(UserProfile);
					}
				}
			} else
				showAlert("上传头像失败！");
		}
	}
	
	/**
	 * Routes a tap on the account row by audit state: 3 does nothing, 0 opens ValidateActivity, 1
	 * re-queries the server for the current state, and any other value opens ValidateInfoActivity.
	 */
	private void showAccountInfo()
	{
		if(mUserAuditState == 3){
		}
		else if(mUserAuditState == 0){
			
			Intent mIntent = new Intent(UserProfileActivity.this, ValidateActivity.class);
			startActivity(mIntent);
		}
		else if(mUserAuditState == 1){
			getUserState();
		}
		else{
			Intent mIntent = new Intent(UserProfileActivity.this, ValidateInfoActivity.class);
			startActivity(mIntent);
		}
	}
	
	/**
	 * Needs the network; the progress dialog it starts is stopped in handleGetUserAuditState.
	 */
	private void getUserState() {
		if(!NetworkHelper.isNetworkConnected(getApplicationContext()))
		    showNetSettingDialog();
		else{
			startProgressDialog(getString(R.string.loading_msg));
			new getUserAuditStateTask().execute();
		}
	}
	
	private class getUserAuditStateTask extends
	AsyncTask<String, String, RestResult> {

    @Override
    protected RestResult doInBackground(String... arg0) {
        return RestClient.getUserAuditState();
    }

    @Override
    protected void onPostExecute(RestResult restResult) {
        handleGetUserAuditState(restResult);
    }
}

    /**
     * Stores the new audit result before redrawing the label, because setAccountInfo reads the
     * stored value rather than this result. The alert then reports approval for 3, the refusal
     * reason from getInfo for 2, and review in progress for anything else. A successful request
     * with no entity shows no alert.
     */
    private void handleGetUserAuditState(RestResult restResult) {
    	stopProgressDialog();
    	if(restResult!=null && restResult.getResult())
    	{
    		UserAuditResult mAuditResult = (UserAuditResult)restResult.getRestEntity();
    		if(mAuditResult!=null)
    		{
    			ConfigurationManager.getInstance(getApplicationContext()).SetUserAuditResult(mAuditResult);
    			setAccountInfo();
    			if(mAuditResult.getAudit_state() == 3){
    				showAlert("恭喜您，您的验证信息已经审核通过！");
    			}
    			else if(mAuditResult.getAudit_state() == 2){
    				showAlert("您的验证信息被拒绝，拒绝原因如下：" + mAuditResult.getInfo());
    			}
    			else
    				showAlert("您的验证信息正在审核中！");
    		}
    	}
    	else
    		showAlert("获取用户验证信息失败！");
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, so each start is paired with one
		// end.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动用户信息编辑界面");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
