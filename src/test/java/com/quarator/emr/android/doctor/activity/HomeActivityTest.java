/*
 * Tests the home screen after a real login against TestServer: its tiles and banner, the
 * unverified mark, the missing-profile prompt, the profile and verification fetched at start, push
 * binding and push commands, chat messages and disconnects, and the exit prompt. logIn registers
 * accounts on the server and returns Home's intent, and settled waits out Home's start-time
 * fetches. Server-side changes such as follows and audit decisions go through server.call on the
 * sim endpoints. Push and chat events are raised directly on PushManager and EMChatManager, so
 * their handlers run inside the test.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.android.pushservice.PushManager;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.DoctorPatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.DoctorPatient;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.entity.UserAudit;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;

import retrofit.mime.TypedFile;

/** Home: tiles, marks and dots, the start-time fetches, push, the chat stand-in's events, exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * The doctor's login phone, also used to address the doctor on the sim endpoints.
	 */
	private static final String PHONE = "13800000001";

	@Rule
	public TestServer server = new TestServer();

	private final Context app = RuntimeEnvironment.getApplication();

	/** Registers and logs in the doctor (after as many other accounts) and returns Home's intent. */
	private Intent logIn(int otherAccounts) throws Exception {
		// Other accounts 13900000000 to 13900000009 are registered before the doctor; more than
		// ten would give twelve-digit numbers.
		for (int i = 0; i < otherAccounts; i++) {
			server.register("1390000000" + i, "abc123");
		}
		server.register(PHONE, "abc123");
		return UserSteps.login(PHONE, "abc123");
	}

	private static Activity settled(Activity home) throws InterruptedException {
		// Used only as a timed wait of up to 1500 ms; its result is ignored.
		UserSteps.nextStarted(1500); // Home's start-time fetches
		return home;
	}

	private long me() {
		// The logged-in doctor's user id from the current session.
		return SessionManager.getInstance(app).getSession().getUserId();
	}

	private static int shown(Activity home, int id) {
		return home.findViewById(id).getVisibility();
	}

	private static void push(Context ctx, String command, long user) {
		// A command message whose only argument is the target user id; command CMD_FOLLOW_CHANGED
		// for user 42 gives {"command":"CMD_FOLLOW_CHANGED","args":["42"]}.
		PushManager.deliverMessage(ctx, "{\"command\":\"" + command + "\",\"args\":[\"" + user + "\"]}", null);
	}

	/** The doctor applies for verification, and staff pass it. */
	private void verified() throws Exception {
		// An 8x8 JPEG is enough for the card photo sent with the application.
		File photo = File.createTempFile("card", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		UserAudit audit = new UserAudit();
		audit.setUserId(me());
		audit.setUserName("张明");
		audit.setPhone("010-12345678");
		assertTrue(RestClient.createUserAuditApplication(audit, new TypedFile("image/jpeg", photo)).getResult());
		// Staff approval is made through sim/audit; the audit state fetched afterwards is 3 in the
		// tests below.
		server.call("POST", "sim/audit", "{\"doctorPhone\":\"" + PHONE + "\",\"pass\":true}");
	}

	@Test
	public void tilesAndTheBannerOpenTheirScreensAndAnUnverifiedAccountIsMarked() throws Exception {
		Activity home = settled(UserSteps.start(logIn(0)));
		assertEquals(View.VISIBLE, shown(home, R.id.image_user_center_mark));
		String[][] tiles = { { "home_group_mypatient", "ChatListActivity" },
				{ "home_group_schedule", "ScheduleActivity" }, { "home_group_kb", "NewsListActivity" },
				{ "home_group_typicalcase", "PatientListActivity" },
				{ "home_group_notice", "AttendedMessageActivity" }, { "home_group_pcenter", "SettingsActivity" } };
		for (String[] tile : tiles) {
			UserSteps.act(home, tile[0]);
			// Keeps the part of the class name after the last dot, such as ChatListActivity.
			assertEquals(tile[1], UserSteps.nextStarted(1000).getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		((ViewGroup) home.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.pic).performClick();
		assertEquals(AboutUsActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void aProfileWithoutNameIsAskedToBeCompleted() throws Exception {
		settled(UserSteps.start(logIn(0)));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// A profile without a name makes Home ask for it at start.
		assertEquals("请到“个人中心”>“个人信息”中去更新您的个人资料（姓名/医院等）！", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button leads to the profile screen.
		assertEquals(UserProfileActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void theProfileAndVerificationAreFetchedOnStartAndTheMarkFollowsOnResume() throws Exception {
		Intent intent = logIn(0);
		User.UserProfileFull profile = (User.UserProfileFull) RestClient.getUserProfileFullById(me()).getRestEntity();
		// The name and the verification are set on the server before Home opens, so Home's
		// start-time fetches must pick up both.
		profile.firstName = "张明";
		assertTrue(RestClient.updateUserProfileFullById(profile).getResult());
		verified();

		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		settled(home.get());
		assertEquals("张明", UserDataManager.getInstance(app).GetUserProfile().firstName);
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be null when none was shown at all.
		assertFalse(latest != null && latest.isShowing()); // a named profile is not prompted
		assertEquals(3, ConfigurationManager.getInstance(app).GetUserAuditResult().getAudit_state());
		// Pausing and resuming updates the mark from the stored audit result, hiding it once
		// verified.
		home.pause().resume();
		assertEquals(View.GONE, shown(home.get(), R.id.image_user_center_mark));
	}

	@Test
	public void pushBindsTheDeviceOnTheServerAndItsCommandsForThisDoctorRefreshFollowsAndVerification() throws Exception {
		Activity home = settled(UserSteps.start(logIn(0)));
		// The push channel Home registered is stored on the server under the doctor's phone.
		JsonObject channel = server.call("GET", "sim/push?phone=" + PHONE, null).getAsJsonObject("entity");
		assertFalse(channel.get("clientId").getAsString().isEmpty());
		assertFalse(channel.get("channelId").getAsString().isEmpty());
		assertEquals("1.0", channel.get("appVersionNumber").getAsString());

		server.call("POST", "sim/follow", "{\"doctorPhone\":\"" + PHONE + "\",\"firstName\":\"李四\",\"phonecell\":\"13912345678\"}");
		// A bare string is not a command object and is ignored.
		PushManager.deliverMessage(home, "CMD_FOLLOW_CHANGED", null); // not a command: ignored
		// A command for another user id must change nothing on this Home.
		push(home, "CMD_FOLLOW_CHANGED", me() + 1); // for another user
		UserSteps.nextStarted(1000);
		assertEquals(View.GONE, shown(home, R.id.image_notice_indicator));
		push(home, "CMD_FOLLOW_CHANGED", me());
		UserSteps.nextStarted(1000);
		// The command for this doctor shows the notice dot and refreshes the stored follows.
		assertEquals(View.VISIBLE, shown(home, R.id.image_notice_indicator));
		assertEquals(1, DoctorPatientDataManager.getInstance(app).GetDoctorPatientListByState(me(), 1).size());

		verified();
		// The audit command makes Home fetch the new audit state.
		push(home, "CMD_AUDIT_STATE_CHANGED", me());
		UserSteps.nextStarted(1000);
		assertEquals(3, ConfigurationManager.getInstance(app).GetUserAuditResult().getAudit_state());
	}

	/**
	 * Home of a doctor whom a patient follows; the patient's chat user name. Another account's
	 * login before makes the chat stand-in start this doctor's conversations afresh.
	 */
	private String followedBy(int otherAccounts, Activity[] home) throws Exception {
		Intent intent = logIn(otherAccounts);
		// A patient follows the doctor on the server, and the doctor confirms the follow by
		// setting its state to 2.
		server.call("POST", "sim/follow", "{\"doctorPhone\":\"" + PHONE + "\",\"firstName\":\"李四\",\"phonecell\":\"13912345678\"}");
		@SuppressWarnings("unchecked")
		DoctorPatient follow = ((List<DoctorPatient>) RestClient.getLatestPatients(0).getRestList()).get(0);
		follow.setState(2);
		assertTrue(RestClient.confirmFollow(follow).getResult());
		home[0] = settled(UserSteps.start(intent));
		// No chat message yet, so the my-patient dot is hidden.
		assertEquals(View.GONE, shown(home[0], R.id.image_my_doctor_indicator));
		// Patients chat as "public" plus their id, the doctor as "doctor" plus the user id.
		return "public" + follow.getPatientId();
	}

	@Test
	public void aPatientsMessageShowsTheMyPatientDotAndItsReceiptMarksIt() throws Exception {
		Activity[] home = new Activity[1];
		String patient = followedBy(1, home);
		// A message from the patient to the doctor shows the dot.
		EMChatManager.getInstance().receiveMessage(home[0], patient, "doctor" + me(), "m1");
		UserSteps.nextStarted(300);
		assertEquals(View.VISIBLE, shown(home[0], R.id.image_my_doctor_indicator));
		EMChatManager.getInstance().ackMessage(home[0], patient, "m1");
		UserSteps.nextStarted(300);
		// Acknowledging the message through Home marks it acked.
		assertTrue(EMChatManager.getInstance().getMessage("m1").isAcked);
	}

	@Test
	public void offlineMessagesShowTheMyPatientDot() throws Exception {
		Activity[] home = new Activity[1];
		String patient = followedBy(2, home);
		// A message delivered while offline also shows the dot.
		EMChatManager.getInstance().receiveOfflineMessage(home[0], patient, "doctor" + me(), "m2");
		UserSteps.nextStarted(300);
		assertEquals(View.VISIBLE, shown(home[0], R.id.image_my_doctor_indicator));
	}

	@Test
	public void aLoginElsewhereLogsOutAfterTheNoticeWhileOtherDisconnectsOnlyToast() throws Exception {
		Activity home = settled(UserSteps.start(logIn(0)));
		// Disconnect code 2 only shows a toast and keeps the doctor logged in.
		EMChatManager.getInstance().raiseDisconnected(2);
		UserSteps.nextStarted(300);
		assertEquals("不能连接到服务器", ShadowToast.getTextOfLatestToast());
		assertTrue(BykApplication.getInstance().isLogin());

		// Code -1014 shows the logout notice instead of a toast.
		EMChatManager.getInstance().raiseDisconnected(-1014);
		UserSteps.nextStarted(300);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下线通知", shadowOf(notice).getTitle());
		assertEquals("您的账号已在其他设备登录", shadowOf(notice).getMessage());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the notice opens the login screen, finishes Home and ends the login.
		assertEquals(LoginActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertFalse(BykApplication.getInstance().isLogin());
	}

	@Test
	public void aRecreatedHomeLeavesTheChatConnectionToTheNewScreen() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, logIn(0)).setup();
		settled(home.get());
		// Toasts from one disconnect are counted on the first Home.
		ShadowToast.reset();
		EMChatManager.getInstance().raiseDisconnected(2);
		UserSteps.nextStarted(300);
		int toasts = ShadowToast.shownToastCount();
		home.recreate();
		settled(home.get());
		// After recreate the same event must give the same number of toasts, so the old and new
		// screens do not both react.
		ShadowToast.reset();
		EMChatManager.getInstance().raiseDisconnected(2);
		UserSteps.nextStarted(300);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		Activity home = settled(UserSteps.start(logIn(0)));
		// Back shows an exit prompt instead of finishing at once.
		home.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs whatever the button posted before finishing is checked; the negative button
		// keeps Home open.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		// The positive button finishes Home.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
