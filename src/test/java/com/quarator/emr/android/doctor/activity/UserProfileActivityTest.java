/*
 * Robolectric tests of UserProfileActivity against the TestServer rule. Each test registers and
 * logs in its own phone number through profile, drives the screen with UserSteps, and checks both
 * the views and the server's copy read back through RestClient. reopen starts the activity anew
 * and waits for its loading dialog to close, so views are read only once the server copy has
 * filled them. choose answers the list dialogs the screen raises, and picked answers the camera or
 * album screen with a file made by jpeg. Native graphics mode makes Bitmap drawing and JPEG
 * compression run real native code.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;

/** My profile: view, edit and save, the avatar, the QR code, and verification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileActivityTest {
	@Rule
	public TestServer server = new TestServer();

	/** A new doctor logs in and opens 个人信息, as the user centre does. */
	private Activity profile(String phone) throws Exception {
		server.register(phone, "pass12");
		UserSteps.login(phone, "pass12");
		return reopen();
	}

	private static Activity reopen() throws Exception {
		Activity profile = UserSteps.start(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class));
		// The dialog is taken right after start, because getLatestAlertDialog gives whichever
		// dialog was shown last and a later call could pick up another one.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog(); // the server copy is fetched
		// The boolean that until returns is not checked here, so a dialog still open after 5000 ms
		// shows up only as failures in later assertions.
		UserSteps.until(5000, () -> !loading.isShowing());
		return profile;
	}

	private static String text(Activity activity, int id) {
		// Buttons and edit fields pass through this cast as well, since both extend TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The server's copy of my profile. */
	private static User.UserProfileFull onServer() {
		// Reads the user id from the current session, so this only works after profile has logged
		// in.
		long id = SessionManager.getInstance(RuntimeEnvironment.getApplication()).getSession().getUserId();
		return (User.UserProfileFull) RestClient.getUserProfileFullById(id).getRestEntity();
	}

	/** Picks item of the latest list dialog, then its 确定 when it has one. */
	private static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		// getButton gives null when the dialog has no positive button; a plain item list then
		// closes on the item click alone.
		if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Runs the main looper's pending tasks, so the effects of the choice, such as a filled
		// field or a started picker, are in place before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Answers the camera or album screen the activity started with this picture. */
	private static String picked(Activity activity, File picture) throws InterruptedException {
		// The intent the activity just started for the camera or album, answered below as that
		// screen's result.
		Intent asked = UserSteps.nextStarted(1000);
		// The picture's path goes back as a one-item String array under "all_path".
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putExtra("all_path", new String[] { picture.getPath() }));
		// The action lets the caller check which picker was asked for; for the avatar dialog, item
		// 0 gives BYK.ACTION_CAMERA and item 1 gives BYK.ACTION_PICK.
		return asked.getAction();
	}

	private static File jpeg(String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A 320 by 240 picture in a single colour, saved at JPEG quality 90 in the cache
		// directory; the two tests' colours differ, so the camera and album files hold different
		// pictures.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The stream is closed before the path is handed out, so the file is complete when the
		// activity reads it.
		out.close();
		return file;
	}

	@Test
	public void profileIsEditedWithItsChecksAndSaved() throws Exception {
		Activity profile = profile("13800000021");
		// One button serves both modes: it reads 编辑 in view mode and 提交 in edit mode, and one
		// press switches between them.
		assertEquals("编辑", text(profile, R.id.btn_edit_submit));
		UserSteps.act(profile, "btn_edit_submit");
		assertEquals("提交", text(profile, R.id.btn_edit_submit));
		UserSteps.act(profile, "user_profile_edit_name=李明");
		UserSteps.act(profile, "user_profile_edit_hospital=第一医院");
		UserSteps.act(profile, "user_profile_edit_qualification_code=12345");
		UserSteps.act(profile, "btn_edit_submit");
		// A 5-digit code is refused with this alert; the next line gives 24 digits, which passes.
		assertEquals("资格证书编码须为24位或27位", UserSteps.alert(1000));
		UserSteps.act(profile, "user_profile_edit_qualification_code=123456789012345678901234");
		UserSteps.act(profile, "user_profile_edit_practicing_code=110101199001011");
		UserSteps.act(profile, "user_profile_edit_email=li@hospital");
		UserSteps.act(profile, "btn_edit_submit");
		assertEquals("邮箱格式不正确", UserSteps.alert(1000));
		UserSteps.act(profile, "user_profile_edit_email=li@hospital.cn");
		UserSteps.act(profile, "user_profile_group_department");
		// Item 2 of the department list is 心血管内科 and item 1 of the title list is 副主任医师, as the
		// field and server checks below show.
		choose(2);
		UserSteps.act(profile, "user_profile_group_title");
		choose(1);
		assertEquals("心血管内科", text(profile, R.id.user_profile_edit_department));
		UserSteps.act(profile, "btn_edit_submit");
		// The save finishes asynchronously, so the test polls up to 5000 ms for the toast.
		assertTrue(UserSteps.until(5000, () -> "个人资料已保存".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("编辑 李明 第一医院", text(profile, R.id.btn_edit_submit) + " " + text(profile, R.id.user_profile_name)
				+ " " + text(profile, R.id.user_profile_hospital));

		User.UserProfileFull saved = onServer();
		// Shows how fields map on the server: the name goes to firstName, the hospital to
		// organization and the practising code to stateLicenseNumber; the qualification code is
		// not checked.
		assertEquals("李明 第一医院 心血管内科 副主任医师 li@hospital.cn 110101199001011", saved.firstName + " "
				+ saved.organization + " " + saved.department + " " + saved.title + " " + saved.email + " "
				+ saved.stateLicenseNumber);
		// The local profile held by UserDataManager is updated too, not only the server's copy.
		assertEquals("李明", UserDataManager.getInstance(profile).GetUserProfile().firstName);

		UserSteps.act(profile, "user_profile_QR_code");
		// The QR code screen, opened from the profile, shows the saved name.
		assertEquals("李明", text(UserSteps.start(UserSteps.nextStarted(1000)), R.id.user_profile_name));
	}

	@Test
	public void avatarComesFromCameraOrAlbumAndIsUploaded() throws Exception {
		Activity profile = profile("13800000022");
		UserSteps.act(profile, "user_profile_avatar"); // not in view mode
		// No picker is started in view mode, so the short 200 ms wait ends with null.
		assertNull(UserSteps.nextStarted(200));
		UserSteps.act(profile, "btn_edit_submit");

		UserSteps.act(profile, "user_profile_avatar");
		choose(0);
		assertEquals("BYK.ACTION_CAMERA", picked(profile, jpeg("camera.jpg", 0xff3366cc)));
		// The upload runs in the background: first the server must report an avatar URL, then the
		// local profile must carry the same one.
		assertTrue(UserSteps.until(5000, () -> onServer().getAvatarUrl() != null));
		String first = onServer().getAvatarUrl();
		assertTrue(UserSteps.until(5000,
				() -> first.equals(UserDataManager.getInstance(profile).GetUserProfile().getAvatarUrl())));

		UserSteps.act(profile, "user_profile_avatar");
		choose(1);
		assertEquals("BYK.ACTION_PICK", picked(profile, jpeg("album.jpg", 0xffcc6633)));
		// The album picture replaces the camera one, so the server's URL must change from the
		// first.
		assertTrue(UserSteps.until(5000, () -> !first.equals(onServer().getAvatarUrl())));

		UserSteps.act(profile, "user_profile_avatar");
		choose(1);
		File notAPicture = new File(profile.getCacheDir(), "note.jpg");
		// An empty file with a .jpg name cannot be decoded as a picture, and this ends in the
		// 上传头像失败！ alert.
		new FileOutputStream(notAPicture).close();
		picked(profile, notAPicture);
		assertEquals("上传头像失败！", UserSteps.alert(5000));
	}

	@Test
	public void verificationIsSubmittedRefusedWithAReasonAndResubmitted() throws Exception {
		Activity profile = profile("13800000023");
		assertEquals("帐户未激活，点击进行验证", text(profile, R.id.user_profile_edit_account_state));
		UserSteps.act(profile, "user_profile_group_account");
		Activity validate = UserSteps.start(UserSteps.nextStarted(1000));
		submit(validate, "李明", "010-12345678");
		// After submitting, a freshly opened profile reads the pending state from the server.
		assertEquals("帐户验证中，点击查看状态", text(reopen(), R.id.user_profile_edit_account_state));

		// The server's sim/audit hook refuses this phone's verification, giving 照片不清楚 as the
		// reason.
		server.call("POST", "sim/audit", "{\"doctorPhone\":\"13800000023\",\"pass\":false,\"info\":\"照片不清楚\"}");
		profile = reopen();
		assertEquals("验证被拒绝，点击查看原因", text(profile, R.id.user_profile_edit_account_state));
		UserSteps.act(profile, "user_profile_group_account");
		Activity info = UserSteps.start(UserSteps.nextStarted(1000));
		assertEquals("照片不清楚", text(info, R.id.et_info));
		UserSteps.act(info, "btn_audit");
		Activity again = UserSteps.start(UserSteps.nextStarted(1000));
		// The form is filled again only once tv_validate_hint is no longer shown.
		assertTrue(UserSteps.until(5000, () -> !again.findViewById(R.id.tv_validate_hint).isShown()));
		submit(again, "李明", "010-87654321");

		profile = reopen();
		UserSteps.act(profile, "user_profile_group_account");
		// While the verification is pending, tapping the account row shows this alert instead of
		// opening a form.
		assertEquals("您的验证信息正在审核中！", UserSteps.alert(5000));
		server.call("POST", "sim/audit", "{\"doctorPhone\":\"13800000023\",\"pass\":true}");
		UserSteps.act(profile, "user_profile_group_account");
		assertEquals("恭喜您，您的验证信息已经审核通过！", UserSteps.alert(5000));
		// The same profile instance shows the activated state after the pass alert, without
		// reopen.
		assertEquals("帐户已激活", text(profile, R.id.user_profile_edit_account_state));
	}

	/** Fills in the verification form with its checks, a photo from the album, and submits it. */
	private static void submit(Activity validate, String name, String phone) throws Exception {
		UserSteps.act(validate, "et_validate_name=" + name);
		UserSteps.act(validate, "btn_submit");
		// The checks run in order: the office phone first, then the picture; each alert appears
		// only after the field before it is filled.
		assertEquals("科室办公室电话不能为空！", UserSteps.alert(1000));
		UserSteps.act(validate, "et_validate_phone=" + phone);
		UserSteps.act(validate, "btn_submit");
		assertEquals("请选择图片！", UserSteps.alert(1000));
		UserSteps.act(validate, "btn_pick_image");
		choose(1);
		assertEquals("BYK.ACTION_MULTIPLE_PICK", picked(validate, jpeg("licence.jpg", 0xff999999)));
		UserSteps.act(validate, "btn_submit");
		assertEquals("您的验证资料已经提交，请等待工作人员的审核。", UserSteps.alert(5000));
		// A successful submission closes the verification form.
		assertTrue(validate.isFinishing());
	}
}
