/*
 * Robolectric tests that drive the doctor app through a followed patient's screens against a
 * per-test TestServer. followedPatient logs a doctor in, has the server create a follow request
 * and accepts it on the requests screen, and leaves the Home activity in the static home field;
 * card builds on it to reach the patient card through the contacts tab. waitFor runs pending
 * main-looper work until a condition holds or ten seconds pass, and every asynchronous step relies
 * on it. The chart tests seed readings either on the server or directly into local storage, then
 * check week and month paging, the reading list under the chart and the full-screen chart.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.sync.PatientSyncService;
import com.quarator.emr.android.common.data.sync.SyncManager;
import com.quarator.emr.android.common.entity.BloodPressure;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.PreferenceUtils;
import com.quarator.emr.android.common.widgets.BPChartView;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;

/** D4-D7: a followed patient's card, data, records and full chart. */
@RunWith(RobolectricTestRunner.class)
public class AttendedPatientTest {
	/**
	 * 86,400,000 ms. The long literal makes products such as i * 8 * DAY come out as long, so 32
	 * days (2,764,800,000) does not overflow int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Used both to register and log in and as doctorPhone in the simulated follow request, so the
	 * request is addressed to the doctor who is logged in.
	 */
	static final String DOCTOR = "13800000001";

	/**
	 * A new server for each test; its sim/ endpoints seed follows, readings and records.
	 */
	@Rule
	public TestServer server = new TestServer();

	/**
	 * Set by followedPatient and read by card and the tests. Because it is static, it always holds
	 * the Home of the most recent call.
	 */
	static Activity home;

	/** A doctor logs in (Home) and accepts the follow request of 张三; the patient's server id. */
	static long followedPatient(TestServer server) throws Exception {
		// The doctor must be registered on the server before the login intent can succeed.
		server.register(DOCTOR, "secret1");
		home = UserSteps.start(UserSteps.login(DOCTOR, "secret1"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null // after its sync, Home asks for a profile
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("个人资料"));
		// Dismissing the profile prompt keeps it from covering Home and from being taken as the
		// latest dialog by later checks.
		ShadowDialog.getLatestDialog().dismiss();
		// The reply's entity carries the patient's server id, and that is what this method
		// returns, not a local id.
		long id = server.call("POST", "sim/follow", "{\"doctorPhone\":\"" + DOCTOR
				+ "\",\"firstName\":\"张三\",\"gender\":\"male\",\"birthday\":\"1960-05-01\",\"phonecell\":\"13900000002\"}")
				.getAsJsonObject("entity").get("patientId").getAsLong();
		// The notice group starts the follow-requests screen; nextStarted waits up to 3000 ms for
		// that intent.
		UserSteps.act(home, "home_group_notice");
		final Activity requests = UserSteps.start(UserSteps.nextStarted(3000));
		// The accept button exists only after the request list has loaded, so pressing it earlier
		// would hit a null view.
		waitFor(() -> view(requests, "btn_accept") != null);
		UserSteps.act(requests, "btn_accept");
		// The button text changes only once the acceptance is done. Returning before that would
		// hand callers a patient who is not yet followed.
		waitFor(() -> text(requests, "btn_attend_state").equals("已同意"));
		return id;
	}

	/** The card of the followed patient, opened from 我的患者 → 通讯录 as a doctor does. */
	static Activity card(TestServer server) throws Exception {
		// The returned id is not needed; only the followed patient and the stored home matter
		// here.
		followedPatient(server);
		UserSteps.act(home, "home_group_mypatient");
		Activity contacts = UserSteps.start(UserSteps.nextStarted(3000));
		// The patient is the only contact, so row 0 is that patient's row. performItemClick with a
		// null view still calls the item listener.
		UserSteps.act(contacts, "tab_contact");
		((ListView) view(contacts, "lstcontacts")).performItemClick(null, 0, 0);
		return UserSteps.start(UserSteps.nextStarted(1000));
	}

	/**
	 * Resolves the id by resource name at run time, so no R class is needed. It returns null when
	 * the window holds no such view, which waitFor conditions use to mean "not yet".
	 */
	static View view(Activity a, String id) {
		return a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	static String text(Activity a, String id) {
		// Throws if the view is missing or is not a TextView, so callers must first be sure that
		// it has appeared.
		return ((TextView) view(a, id)).getText().toString();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Between checks it runs queued main-looper tasks and sleeps 50 ms so that background
		// threads can deliver their results.
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The condition is checked once more after the deadline, so a condition that turned true
		// late still passes, and a false one fails with the message.
		assertTrue("waited 10 s", done.call());
	}

	/** Presses a button of the card's reminder menu; the screen it starts. */
	static Intent remindMenu(Activity card, String button) throws Exception {
		// The reminder button opens the menu, which then becomes the latest dialog.
		UserSteps.act(card, "btn_remind");
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(card.getResources().getIdentifier(button, "id", card.getPackageName())).performClick();
		// Every menu button, cancel included, must close the dialog; otherwise the next call would
		// find the old menu.
		assertTrue(!menu.isShowing());
		// Returns null when nothing starts within 1000 ms, as the cancel button expects.
		return UserSteps.nextStarted(1000);
	}

	static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected network, Wi-Fi when on is true and mobile otherwise. It is set
		// before the data screens open so that their network checks find a connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static String day(long t) {
		// Uses the JVM's default time zone, the same yyyy-MM-dd form that tv_date_range is
		// compared against.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(t);
	}

	/** The readings list under the chart, one "sbp/dbp" a reading. */
	private static String readings(Activity info) {
		ListView list = (ListView) view(info, "list_bp_history");
		// Rows come straight from the adapter rather than from visible children, so rows off
		// screen count too.
		StringBuilder sb = new StringBuilder();
		for (int i = 2; i < list.getAdapter().getCount(); i++) { // 0: chart header, 1: column titles
			View row = list.getAdapter().getView(i, null, list);
			// The row ids are taken from same-named views in the activity, because the rows are
			// inflated with the same ids.
			sb.append(((TextView) row.findViewById(view(info, "tv_bp_sbp").getId())).getText()).append('/')
					.append(((TextView) row.findViewById(view(info, "tv_bp_dbp").getId())).getText()).append(' ');
		}
		// trim removes the last space; with no readings the result has no entries.
		return sb.toString().trim();
	}

	private static void tapShownChart(Activity a) {
		// The pager keeps neighbouring pages as children, so the shown page has to be picked out
		// among them.
		ViewPager pager = (ViewPager) view(a, "vp_bpchart");
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages sit side by side, so page n starts at n × width. For example, with item 1
			// shown and a width of 480, the child whose left edge is at 480 is the one tapped.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) { // the page shown
				UserSteps.find(pager.getChildAt(i), BPChartView.class).performClick();
			}
		}
		// Runs the work that the click posted, such as starting the full chart.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cardShowsThePatientAndOpensDataChatAndTheReminderMenu() throws Exception {
		// Opens the card through the same path a doctor uses, so the card gets a real local
		// patient_id.
		Activity card = card(server);
		assertEquals("张三", text(card, "tv_patient_name"));
		assertEquals("男", text(card, "tv_patient_gender"));
		// The age depends on the birthday and today's date, so only the unit suffix is fixed.
		assertTrue(text(card, "tv_patient_age").endsWith("岁"));

		assertEquals(MedicationReminderListActivity.class.getName(),
				remindMenu(card, "btn_send_drugs_remind").getComponent().getClassName());
		assertEquals(VisitReminderActivity.class.getName(),
				remindMenu(card, "btn_send_visit_remind").getComponent().getClassName());
		Intent history = remindMenu(card, "btn_view_reminder_history");
		assertEquals(ReminderHistoryActivity.class.getName(), history.getComponent().getClassName());
		// The history screen must get the same patient_id as the card; the defaults 0 and -1
		// differ, so a missing extra on either side fails.
		assertEquals(card.getIntent().getIntExtra("patient_id", 0), history.getIntExtra("patient_id", -1));
		// Cancel closes the menu and starts nothing.
		assertEquals(null, remindMenu(card, "btn_cancel"));

		UserSteps.act(card, "rl_patient_info");
		assertEquals(AttendedPatientInfoActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());
		UserSteps.act(card, "btn_start_chat");
		assertEquals(ChatActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());

		// No patient with local id 99 is stored in this test, so the card shows its load-failure
		// alert.
		UserSteps.start(new Intent(card, AttendedPatientProfileActivity.class).putExtra("patient_id", 99));
		assertEquals("获取患者信息失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void patientDataShowsBloodPressureByWeekAndMonthWithHelpAndTheFullChart() throws Exception {
		long id = followedPatient(server);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 5; i++) { // today, 8, 16, 24 and 32 days ago
			// Reading i is (130+i)/(80+i), so each value tells its day: 130/80 is today, and so on
			// down to 134/84 at 32 days ago.
			server.call("POST", "sim/bp", "{\"patientId\":" + id + ",\"bps\":" + (130 + i) + ",\"bpd\":" + (80 + i)
					+ ",\"pulse\":70,\"createTime\":" + (now - i * 8 * DAY) + "}");
		}
		wifi(true);
		Activity requests = UserSteps.start(new Intent(RuntimeEnvironment.getApplication(), AttendedMessageActivity.class));
		((ListView) view(requests, "list_attended_message")).performItemClick(null, 0, 0);
		final Activity info = UserSteps.start(UserSteps.nextStarted(1000));
		// The title shows the patient's name only after the data has loaded.
		waitFor(() -> text(info, "tvtitle").equals("张三"));

		assertEquals(View.VISIBLE, view(info, "iv_help").getVisibility()); // the help, three pictures
		// Each tap moves to the next picture. The third tap hides the help and sets the stored
		// help flag.
		UserSteps.act(info, "iv_help");
		UserSteps.act(info, "iv_help");
		assertEquals(View.VISIBLE, view(info, "iv_help").getVisibility());
		UserSteps.act(info, "iv_help");
		assertEquals(View.GONE, view(info, "iv_help").getVisibility());
		assertTrue(PreferenceUtils.getInstance(info).getBPChartHelpFlag());

		// The week view starts on today and the six days before it. Only today's reading is in
		// that range, and there is no later week, so next is disabled.
		assertEquals(day(now - 6 * DAY) + " ~" + day(now) + " ", text(info, "tv_date_range"));
		assertEquals("130/80", readings(info));
		assertTrue(!view(info, "btn_next").isEnabled());
		UserSteps.act(info, "btn_previous");
		// One week back covers 13 to 7 days ago, which holds only the reading from 8 days ago.
		assertEquals(day(now - 13 * DAY) + " ~" + day(now - 7 * DAY) + " ", text(info, "tv_date_range"));
		assertEquals("131/81", readings(info));
		UserSteps.act(info, "tab_month");
		// The month view spans 30 days ago to today and holds the readings at 0, 8, 16 and 24
		// days; the one at 32 days falls on the previous page.
		assertEquals(day(now - 30 * DAY) + " ~" + day(now) + " ", text(info, "tv_date_range"));
		assertEquals("130/80 131/81 132/82 133/83", readings(info));
		UserSteps.act(info, "btn_previous");
		assertEquals("134/84", readings(info));

		// The extras show that positions count from the oldest page, so the earlier month is 0.
		tapShownChart(info);
		Intent full = UserSteps.nextStarted(1000);
		assertEquals(false, full.getBooleanExtra("IsWeekMode", true));
		assertEquals(0, full.getIntExtra("Position", -1));
		Activity chart = UserSteps.start(full);
		ViewPager pager = (ViewPager) view(chart, "vp_bpchart");
		assertEquals(0, pager.getCurrentItem());
		// Switching to weeks on the full chart rebuilds the pages and shows the newest week.
		UserSteps.act(chart, "tab_week");
		assertEquals(5, pager.getAdapter().getCount()); // weeks back to the reading 32 days ago
		assertEquals(4, pager.getCurrentItem());
		UserSteps.find(pager, BPChartView.class).performClick(); // any page's tap closes
		// The chart closes itself by finishing.
		assertTrue(chart.isFinishing());
	}

	@Test
	public void recordShowsItsFieldsImagesAndVoiceNotes() throws Exception {
		long id = followedPatient(server);
		// A small JPEG that becomes the record's image document, base64-encoded in the request
		// below.
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ServerSocket cut = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()); // a voice note's host
		// The port is whatever the system picked, so the app's download reaches the thread below.
		String url = "http://127.0.0.1:" + cut.getLocalPort() + "/v.mp3";
		new Thread(() -> {
			for (int i = 0; i < 2; i++) { // the first connection drops halfway
				try (Socket s = cut.accept()) {
					// Reads and discards request lines up to the blank line that ends the headers.
					for (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); !in.readLine().isEmpty();) {
					}
					OutputStream out = s.getOutputStream();
					// Both replies announce 6000 bytes; the first sends only 3000 of them.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 6000\r\n\r\n".getBytes());
					out.write(new byte[i == 0 ? 3000 : 6000]);
					out.flush();
					if (i == 0) {
						Thread.sleep(300);
						// A zero linger timeout makes the close send a reset, so the client sees
						// the connection fail partway through the body rather than a clean end.
						s.setSoLinger(true, 0);
					}
				} catch (Exception e) {
					// A failure on one connection is printed and the loop moves on to the next
					// accept.
					e.printStackTrace();
				}
			}
		}).start();
		// There are four documents, in this order: text, image, an inline voice note of 3 s and a
		// 6 s note fetched from the URL. In the record's list they become rows 1 to 4.
		server.call("POST", "sim/record", "{\"patientId\":" + id + ",\"title\":\"复诊\",\"diagnosis\":\"高血压\",\"recordType\":2,"
				+ "\"providerName\":\"李医生\",\"bps\":140,\"bpd\":90,\"documents\":[{\"mimetype\":\"text/plain\",\"content\":\"低盐饮食\"},"
				+ "{\"mimetype\":\"image/jpeg\",\"data\":\"" + java.util.Base64.getEncoder().encodeToString(jpeg.toByteArray())
				+ "\"},{\"mimetype\":\"audio/mpeg\",\"duration\":3,\"data\":\"AAECAwQF\"},"
				+ "{\"mimetype\":\"audio/mpeg\",\"duration\":6,\"docUrl\":\"" + url + "\"}]}");
		wifi(true);
		Activity requests = UserSteps.start(new Intent(RuntimeEnvironment.getApplication(), AttendedMessageActivity.class));
		((ListView) view(requests, "list_attended_message")).performItemClick(null, 0, 0);
		final Activity info = UserSteps.start(UserSteps.nextStarted(1000));
		waitFor(() -> text(info, "tvtitle").equals("张三"));
		UserSteps.act(info, "tab_patient_record_List");
		// The summary line joins the record type, the diagnosis and the doctor.
		assertEquals("复诊记录  诊断：高血压  医生：李医生", text(info, "tv_record_desc"));
		((ListView) view(info, "lstdocs")).performItemClick(null, 1, 0);

		// Opened from the row tapped in the patient's record list.
		Activity record = UserSteps.start(UserSteps.nextStarted(1000));
		assertEquals("张三", text(record, "tvtitle"));
		assertEquals("李医生", text(record, "tvdrname"));
		assertEquals("复诊记录", text(record, "tvtype"));
		assertEquals("高血压", text(record, "etopinion"));
		assertEquals("140", text(record, "etv1"));
		ListView docs = (ListView) view(record, "lstdocs");
		assertEquals(5, docs.getAdapter().getCount()); // the record's fields, then its 4 documents
		// The tvcontent id is resolved by name. Row 1 is the text document.
		assertEquals("低盐饮食", ((TextView) docs.getAdapter().getView(1, null, docs)
				.findViewById(view(info, "tv_record_desc").getResources().getIdentifier("tvcontent", "id", record.getPackageName()))).getText());

		docs.performItemClick(null, 2, 0);
		Intent image = UserSteps.nextStarted(1000);
		assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
		// The record holds one image, so the viewer gets a one-item list.
		assertEquals(1, image.getIntegerArrayListExtra("list").size());

		// Every media source reports 3000 ms, which the player shows as 00:03.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		docs.performItemClick(null, 3, 0); // downloaded from the server, then played
		waitFor(() -> view(record, "play_rl").getVisibility() == View.VISIBLE);
		assertEquals("00:03", text(record, "record_leng_time"));

		// The first download of the URL note breaks after 3000 of its 6000 bytes, and the screen
		// reports it as failed.
		docs.performItemClick(null, 4, 0);
		assertEquals("声音文件下载失败！", UserSteps.alert(10000));
		docs.performItemClick(null, 3, 0);
		docs.performItemClick(null, 4, 0); // fetched again, whole
		// The wait ends only when the cached file for the URL holds all 6000 bytes from the
		// second, complete reply.
		waitFor(() -> FileCache.getInstance().getFileFromTemp(url).length() == 6000);
		// Closing the socket ends the server thread if it is still waiting in accept.
		cut.close();
	}

	@Test
	public void chartPagesGoBackFromTodayByWeeksOrMonthsToTheFirstReading() throws Exception {
		// Seeds local storage directly, with no server data: a patient with server id 7 and four
		// readings.
		Context app = RuntimeEnvironment.getApplication();
		Gson gson = new Gson();
		new PatientSyncService(app).Sync2Local(gson.fromJson("{\"id\":7,\"firstName\":\"李四\"}", PatientFull.class));
		Calendar c = Calendar.getInstance();
		// Fixing the hour keeps each whole-day offset on its intended calendar day, whatever the
		// time of day the test runs.
		c.set(Calendar.HOUR_OF_DAY, 1);
		int[] daysAgo = { 0, 6, 7, 20 }; // the week's first day, the previous week's last, three weeks back
		for (int i = 0; i < daysAgo.length; i++) {
			// The ids run 100–103 and the systolic values 120–123, so each reading can be told
			// apart by its first number.
			new SyncManager(app).Sync2Local(gson.fromJson("{\"id\":" + (100 + i) + ",\"patientId\":7,\"bps\":" + (120 + i)
					+ ",\"bpd\":80,\"createTime\":" + (c.getTimeInMillis() - daysAgo[i] * DAY) + "}", BloodPressure.class));
		}
		long now = System.currentTimeMillis();
		wifi(true); // no server: the fetch fails, the stored readings show
		// The screen is given the local id that the sync assigned to server id 7.
		Activity info = UserSteps.start(new Intent(app, AttendedPatientInfoActivity.class).putExtra("patient_id",
				(int) PatientDataManager.getInstance(app).GetLocalPatientIdByServerId(7)));
		// The intent is ignored; the call only gives the screen a short time to start its fetch.
		UserSteps.nextStarted(500);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("获取患者数据失败，请检查网络是否正常连接！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ViewPager pager = (ViewPager) view(info, "vp_bpchart");

		// There are three weekly pages: 0–6 days ago holds the readings at 0 and 6, 7–13 holds the
		// one at 7, and 14–20 holds the one at 20.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("120/80 121/80", readings(info));
		UserSteps.act(info, "btn_previous");
		assertEquals("122/80", readings(info));
		UserSteps.act(info, "btn_previous");
		// The third page is the oldest, since no reading is older than 20 days, so previous is
		// disabled.
		assertEquals(day(now - 20 * DAY) + " ~" + day(now - 14 * DAY) + " ", text(info, "tv_date_range"));
		assertEquals("123/80", readings(info));
		assertTrue(!view(info, "btn_previous").isEnabled());

		UserSteps.act(info, "tab_month");
		// All readings fall within 30 days, so one month page holds them and both arrows are
		// disabled.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("120/80 121/80 122/80 123/80", readings(info));
		assertTrue(!view(info, "btn_previous").isEnabled() && !view(info, "btn_next").isEnabled());

		// A separate controller with the same intent is recreated as on a rotation, and the
		// patient id must survive it.
		ActivityController<AttendedPatientInfoActivity> turned = Robolectric.buildActivity(
				AttendedPatientInfoActivity.class, info.getIntent()).setup();
		turned.recreate(); // a rotation
		assertEquals(info.getIntent().getIntExtra("patient_id", 0), turned.get().getPatientId());
	}
}
