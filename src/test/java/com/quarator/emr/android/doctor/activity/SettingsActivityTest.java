/*
 * Robolectric tests cover SettingsActivity's account jobs and HomeActivity's update check and
 * about screen. Each test registers its own phone number with a per-test TestServer. settings()
 * registers, logs in through UserSteps and starts SettingsActivity directly. Steps that reach the
 * server are given a 5000 ms wait through UserSteps.alert or until, and local checks 1000 ms.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;

/** The user centre's jobs: change password, log out, feedback; Home's about us and update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * A new server for each test, so accounts and version records never carry over.
	 */
	@Rule
	public TestServer server = new TestServer();

	/** A new doctor logs in and opens the user centre, as Home's 个人中心 tile does. */
	private Activity settings(String phone, String password) throws Exception {
		server.register(phone, password);
		// The intent that login returns is not used here; the user centre is started directly
		// instead.
		UserSteps.login(phone, password);
		return UserSteps.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
	}

	@Test
	public void changePasswordLogsOutToLogin() throws Exception {
		Activity settings = settings("13800000011", "old111");
		Activity change = UserSteps.open(settings, "settings_row_password");
		// Submitting with nothing typed is refused before any server call.
		UserSteps.act(change, "changepwd_btn_submit");
		assertEquals("请输入原密码", UserSteps.alert(1000));
		// A wrong old password is rejected by the server.
		UserSteps.act(change, "changepwd_edit_old_password=old112");
		UserSteps.act(change, "changepwd_edit_pwd=new222");
		UserSteps.act(change, "changepwd_btn_submit");
		assertEquals("原密码错误", UserSteps.alert(5000));

		UserSteps.act(change, "changepwd_edit_old_password=old111");
		UserSteps.act(change, "changepwd_btn_submit");
		assertEquals("密码修改成功，请重新登录", UserSteps.alert(5000));
		// A successful change logs the doctor out, closes both screens and starts the login
		// screen.
		assertEquals(LoginActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());
		assertFalse(BykApplication.getInstance().isLogin());
		assertTrue(settings.isFinishing() && change.isFinishing());
		// Logging in again with the new password reaches HomeActivity.
		assertEquals(HomeActivity.class.getName(),
				UserSteps.login("13800000011", "new222").getComponent().getClassName());
	}

	@Test
	public void logoutFromSettingsEndsTheSession() throws Exception {
		Activity settings = settings("13800000012", "pass12");
		assertEquals("手机号：13800000012", ((TextView) settings.findViewById(R.id.settings_tv_cellphone)).getText().toString());
		// Logout first asks for confirmation; the login screen then starts and the session is
		// over.
		UserSteps.act(settings, "settings_btn_logout");
		assertEquals("确定要退出当前帐号吗？", UserSteps.alert(1000));
		assertEquals(LoginActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());
		assertFalse(BykApplication.getInstance().isLogin());
	}

	@Test
	public void anExpiredSessionIsShownAsSuch() throws Exception {
		Activity change = UserSteps.open(settings("13800000013", "pass13"), "settings_row_password");
		// the password is reset on another phone, which ends every session of the account
		server.call("POST", "api/pins", "{\"cellphone\":\"13800000013\",\"resetPassword\":true}");
		server.call("PUT", "api/users/password", "{\"cellphone\":\"13800000013\",\"newPassword\":\"other1\",\"pin\":\""
				+ server.smsCode("13800000013") + "\"}");
		// The new, correct password is entered, so the only reason left for refusal is the expired
		// session.
		UserSteps.act(change, "changepwd_edit_old_password=other1");
		UserSteps.act(change, "changepwd_edit_pwd=third3");
		UserSteps.act(change, "changepwd_btn_submit");
		assertEquals("登录已过期，请重新登录", UserSteps.alert(5000));
	}

	@Test
	public void feedbackIsSentAndClosesTheScreen() throws Exception {
		Activity feedback = UserSteps.open(settings("13800000014", "pass14"), "settings_row_feedback");
		// A content of spaces only counts as empty.
		UserSteps.act(feedback, "feedback_edit_content=  ");
		UserSteps.act(feedback, "feedback_btn_submit");
		assertEquals("请输入反馈内容！", UserSteps.alert(1000));
		UserSteps.act(feedback, "feedback_edit_content=病历同步很方便");
		UserSteps.act(feedback, "feedback_btn_submit");
		// The screen finishes once the feedback is accepted, and then a thank-you toast shows.
		assertTrue(UserSteps.until(5000, feedback::isFinishing));
		assertEquals("反馈已提交，谢谢您的意见", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeOffersANewerVersionAndItsBannerOpensAboutUs() throws Exception {
		server.register("13800000015", "pass15");
		// Version code 1 matches the installed app, so no update dialog appears while waiting.
		server.call("POST", "sim/version", "{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"http://127.0.0.1/1.apk\"}");
		Activity home = UserSteps.start(UserSteps.login("13800000015", "pass15"));
		assertNull(updateDialog(2000));
		server.call("POST", "sim/version", "{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"http://127.0.0.1/2.apk\"}");
		// Home is started again so it checks the server's newer version.
		home = UserSteps.start(new Intent(home, HomeActivity.class));
		AlertDialog update = updateDialog(5000);
		assertEquals("发现新版本,建议立即更新应用！", shadowOf(update).getMessage().toString());
		// The positive button opens the new version's URL with an ACTION_VIEW intent.
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent browser = UserSteps.nextStarted(1000);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/2.apk", browser.getDataString());

		// The banner opens the about screen, which shows the app name with its version.
		Activity about = UserSteps.open(home, "pic");
		assertEquals("医生助手1.0", ((TextView) about.findViewById(R.id.about_version_code)).getText().toString());
		assertEquals(AgreementActivity.class.getName(), UserSteps.open(about, "terms_of_privacy_btn").getClass().getName());
	}

	private static AlertDialog updateDialog(long millis) throws InterruptedException {
		// A one-element array lets the lambda store the dialog it finds.
		AlertDialog[] found = new AlertDialog[1];
		UserSteps.until(millis, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only a showing AlertDialog with the upgrade title counts; if several match, the
				// last one in the shown list wins.
				if (d.isShowing() && d instanceof AlertDialog && "软件升级".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		// Returns null if no such dialog showed within the wait.
		return found[0];
	}
}
