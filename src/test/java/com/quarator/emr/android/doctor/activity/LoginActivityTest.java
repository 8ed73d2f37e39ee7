/*
 * Exercises the login screen's flows against the test server: registering with an SMS code,
 * logging in, and resetting a forgotten password. Widgets are driven by id through UserSteps.act,
 * and the alerts and next started intents are read with timeouts. When a child screen finishes,
 * its result is handed back to the login activity with receiveResult, and that result fills the
 * account field. server.smsCode supplies the code the server issued for a number, so a test can
 * submit the right one.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;

/** Register with an SMS code, log in, find a forgotten password: the login screen's jobs. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public TestServer server = new TestServer();

	/**
	 * Each call starts a new LoginActivity from the application context, which is how the last
	 * test sees what a fresh screen prefills.
	 */
	private static Activity loginScreen() throws Exception {
		return UserSteps.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	/**
	 * The view must be a TextView, or the cast throws.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void registerWithTheSmsCodeThenTheAccountIsFilledInOnLogin() throws Exception {
		Activity login = loginScreen();
		UserSteps.act(login, "login_btn_register");
		// The intent is kept because receiveResult must be given the same intent that started the
		// register screen.
		Intent toRegister = UserSteps.nextStarted(1000);
		Activity register = UserSteps.start(toRegister);
		UserSteps.act(register, "register_btn_agreement");
		Activity agreement = UserSteps.start(UserSteps.nextStarted(1000));
		assertTrue(text(agreement, R.id.agreement_text).startsWith("用户协议"));
		// A seven-digit number is rejected before any code is sent.
		UserSteps.act(register, "register_edit_cellphone=1380000");
		UserSteps.act(register, "register_btn_send_code");
		assertEquals("手机号格式不正确", UserSteps.alert(1000));

		UserSteps.act(register, "register_edit_cellphone=13800000001");
		UserSteps.act(register, "register_btn_send_code");
		TextView codeButton = (TextView) register.findViewById(R.id.register_btn_send_code);
		// The pattern accepts "50秒" to "59秒" or a single digit such as "7秒", but not "60秒", so the
		// wait lasts until the countdown has ticked at least once.
		assertTrue(UserSteps.until(3000, () -> codeButton.getText().toString().matches("5?\\d秒")));
		// The send button stays disabled while the countdown runs.
		assertFalse(codeButton.isEnabled());
		assertEquals("验证码已发送，请注意查收短信", ShadowToast.getTextOfLatestToast());

		// Five characters fail the 6-to-12 length rule, while "abc123" below passes.
		UserSteps.act(register, "register_edit_pwd=abc12");
		UserSteps.act(register, "register_btn_submit");
		assertEquals("密码须为6到12位字母或数字", UserSteps.alert(1000));
		UserSteps.act(register, "register_edit_pwd=abc123");
		// A wrong code is rejected by the server, not by the screen.
		UserSteps.act(register, "register_edit_verify_code=000000");
		UserSteps.act(register, "register_btn_submit");
		assertEquals("验证码错误或已过期", UserSteps.alert(5000));
		UserSteps.act(register, "register_edit_verify_code=" + server.smsCode("13800000001"));
		UserSteps.act(register, "register_btn_submit");
		assertEquals("注册成功", UserSteps.alert(5000));
		// The register screen finishes with RESULT_OK, and its result intent carries the phone
		// number back.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// Handing back the register result is what fills the registered number into the account
		// field.
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals("13800000001", text(login, R.id.login_edit_account));
		UserSteps.act(login, "login_edit_pwd=abc123");
		UserSteps.act(login, "login_btn_login");
		assertEquals(HomeActivity.class.getName(), UserSteps.nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void leavingRegisterDuringTheCodesCountdownLetsTheNextLoginThrough() throws Exception {
		// This account is ready on the server, and it is not the number whose code is counted down
		// below.
		server.register("13600000005", "abc123");
		ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
		UserSteps.act(register.get(), "register_edit_cellphone=13600000006");
		UserSteps.act(register.get(), "register_btn_send_code");
		assertTrue(UserSteps.until(3000, () -> text(register.get(), R.id.register_btn_send_code).matches("5?\\d秒")));
		// Leaving and destroying the register screen while the countdown runs must not block the
		// later login.
		register.get().onBackPressed();
		register.pause().stop().destroy();
		assertEquals(HomeActivity.class.getName(), UserSteps.login("13600000005", "abc123").getComponent().getClassName());
	}

	@Test
	public void loginKeepsTheSessionAndFetchesTheProfileAndVerificationState() throws Exception {
		server.register("13900000002", "pass12");
		Activity login = loginScreen();
		UserSteps.act(login, "login_edit_account=13900000002");
		UserSteps.act(login, "login_btn_login");
		// An empty password is rejected on the screen before any request.
		assertEquals("请输入密码", UserSteps.alert(1000));
		UserSteps.act(login, "login_edit_pwd=pass21");
		UserSteps.act(login, "login_btn_login");
		assertEquals("密码错误", UserSteps.alert(5000));

		UserSteps.act(login, "login_edit_pwd=pass12");
		UserSteps.act(login, "login_btn_login");
		assertEquals(HomeActivity.class.getName(), UserSteps.nextStarted(5000).getComponent().getClassName());
		// A successful login finishes the login screen behind the home screen.
		assertTrue(login.isFinishing());
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(BykApplication.getInstance().isLogin());
		// The session's user id must match the profile fetched at login.
		long id = SessionManager.getInstance(app).getSession().getUserId();
		assertEquals(id, UserDataManager.getInstance(app).GetUserProfile().id);
		assertEquals("13900000002", UserDataManager.getInstance(app).GetUserProfile().phonecell);
		// A newly registered account has audit state 0.
		assertEquals(0, ConfigurationManager.getInstance(app).GetUserAuditResult().getAudit_state());
		// A new login screen prefills the account that last logged in.
		assertEquals("13900000002", text(loginScreen(), R.id.login_edit_account));
	}

	@Test
	public void findPasswordResetsItWithAnSmsCodeAndHandsThePhoneBack() throws Exception {
		server.register("13700000003", "first1");
		Activity login = loginScreen();
		UserSteps.act(login, "login_btn_find_password");
		Intent toFind = UserSteps.nextStarted(1000);
		Activity find = UserSteps.start(toFind);
		UserSteps.act(find, "findpwd_edit_cellphone=13700000004");
		UserSteps.act(find, "findpwd_btn_send_code");
		// An unknown account gets a toast and no countdown.
		assertTrue(UserSteps.until(3000, () -> "账号不存在".equals(ShadowToast.getTextOfLatestToast())));

		UserSteps.act(find, "findpwd_edit_cellphone=13700000003");
		UserSteps.act(find, "findpwd_btn_send_code");
		// Unlike the register check, the label must still read exactly "60秒" right after the send.
		assertTrue(UserSteps.until(3000, () -> text(find, R.id.findpwd_btn_send_code).equals("60秒")));
		UserSteps.act(find, "findpwd_edit_pwd=second2");
		UserSteps.act(find, "findpwd_edit_verify_code=" + server.smsCode("13700000003"));
		UserSteps.act(find, "findpwd_btn_submit");
		assertEquals("密码已重置，请使用新密码登录", UserSteps.alert(5000));

		// The reset result fills the phone number in on the login screen, the same way the
		// register result does.
		shadowOf(login).receiveResult(toFind, Activity.RESULT_OK, shadowOf(find).getResultIntent());
		assertEquals("13700000003", text(login, R.id.login_edit_account));
		UserSteps.act(login, "login_edit_pwd=first1");
		UserSteps.act(login, "login_btn_login");
		// The old password no longer works after the reset.
		assertEquals("密码错误", UserSteps.alert(5000));
		UserSteps.act(login, "login_edit_pwd=second2");
		UserSteps.act(login, "login_btn_login");
		assertEquals(HomeActivity.class.getName(), UserSteps.nextStarted(5000).getComponent().getClassName());
	}
}
