/*
 * Helpers for the followed-patient tests. home registers a fixed doctor on the TestServer and logs
 * in. Patients act through the server's sim routes (ask, write) and through MessageService's push
 * handler (push), and the doctor acts through list rows found by the text they show (row, accept,
 * menu). settle and backgroundOnly wait on AsyncTask's shared pool, and settle also runs the main
 * looper, so a test calls one after each action that starts background work and before it asserts.
 * texts and notifications read back what a user would see.
 */
package com.quarator.emr.android.doctor;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.quarator.emr.android.doctor.service.MessageService;

/** A doctor with patients who follow them, and what those patients do, for the tests of followed patients. */
public final class Followed {
	public static final String PHONE = "13800000001";

	private Followed() {
	}

	/** Registers and logs in the doctor PHONE, and returns the Home screen. */
	public static Activity home(TestServer server) throws Exception {
		// Registration must come first: otherwise the login stays on its screen, login returns
		// null, and start fails on the null intent.
		server.register(PHONE, "abc123");
		return UserSteps.start(UserSteps.login(PHONE, "abc123"));
	}

	/** A new patient asks to follow the doctor; returns the patient's server id. */
	public static long ask(TestServer server, String name) throws Exception {
		// The JSON is built by concatenation, so a name holding a quote or backslash would break
		// the body.
		return server.call("POST", "sim/follow", "{\"doctorPhone\":\"" + PHONE + "\",\"firstName\":\"" + name + "\"}")
				.getAsJsonObject("entity").get("patientId").getAsLong();
	}

	/** The doctor accepts the patients' requests on Home's 通知 screen, which is returned. */
	public static Activity accept(Activity home, String... names) throws Exception {
		// Marks Home as the top activity again, as after returning to it from another screen.
		UserSteps.onTop(home.getComponentName());
		UserSteps.act(home, "home_group_notice");
		Activity notice = UserSteps.start(UserSteps.nextStarted(1000));
		settle();
		for (String name : names) {
			// The row must already be listed after the settle above; a name not shown makes row
			// return null and this line throw.
			row(notice, "list_attended_message", name).findViewById(id(notice, "btn_accept")).performClick();
			settle();
		}
		return notice;
	}

	/** The patient writes to the doctor: the server keeps the message, the chat SDK announces it. */
	public static void write(TestServer server, long patientId, String text) throws Exception {
		// The server stores the message and returns its id, and the chat event is built from the
		// same patient id and that message id.
		long id = server.call("POST", "sim/message", "{\"doctorPhone\":\"" + PHONE + "\",\"patientId\":" + patientId
				+ ",\"content\":\"" + text + "\"}").getAsJsonObject("entity").get("id").getAsLong();
		EMChatManager.getInstance().receiveMessage(RuntimeEnvironment.getApplication(), "public" + patientId,
				"doctor1", "m" + id);
		// A zero wait still runs the main looper once, so handlers posted by receiveMessage run
		// before this returns.
		UserSteps.nextStarted(0);
	}

	/** The push service sends the app a command about the patient (the doctor's user id comes first). */
	public static void push(String command, long patientId) throws InterruptedException {
		new MessageService(RuntimeEnvironment.getApplication()).handlePushCommand(command,
				new ArrayList<String>(Arrays.asList("1", String.valueOf(patientId), "0")));
		settle();
	}

	/** Lets the app run until its background tasks are done and the main thread is idle (at most 10 s). */
	public static void settle() throws InterruptedException {
		// The cast relies on AsyncTask's THREAD_POOL_EXECUTOR being a ThreadPoolExecutor, which
		// exposes the active count and queue.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		// do-while so the looper runs at least once even when all is idle. Each pass runs the main
		// looper and sleeps 20 ms so pool threads progress. A timeout ends without failing,
		// leaving the caller's assertions to show what did not finish.
		do {
			UserSteps.nextStarted(0);
			Thread.sleep(20);
		} while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
				|| !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
	}

	/**
	 * Lets the background tasks finish while the main thread waits, so their results are not yet
	 * handled, as when the main thread is busy (at most 10 s).
	 */
	public static void backgroundOnly() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		// Needs three idle checks in a row, about 150 ms, so a task queued as another finishes is
		// not missed. The main looper is never run here, so results posted back to it stay queued.
		for (int idle = 0; idle < 3 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? idle + 1 : 0;
		}
	}

	/**
	 * Returns 0 when no id has this name.
	 */
	public static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/** The row of the list (by id name) that shows the text, or null. */
	public static View row(Activity activity, String list, String text) {
		return row((ListView) activity.findViewById(id(activity, list)), text);
	}

	/**
	 * Only the rows laid out as children are searched, so a row scrolled out of view gives null. A
	 * text must equal a whole TextView text, since List.contains compares whole strings.
	 */
	public static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Long-presses the row and picks the item of its context menu; false when not offered. */
	public static boolean menu(View row, String item) throws InterruptedException {
		// The long press is expected to open the context menu as the latest dialog; if no dialog
		// opened, the next line throws.
		row.performLongClick();
		UserSteps.nextStarted(0);
		ListView menu = UserSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		View choice = row(menu, item);
		if (choice != null) {
			// Clicks through the ListView with the row's own position, as a tap on that menu item
			// would.
			menu.performItemClick(choice, menu.getPositionForView(choice), 0);
			UserSteps.nextStarted(0);
		}
		return choice != null;
	}

	/** The texts shown in the view and below it, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** "title: text" of each notification shown. */
	public static List<String> notifications() {
		List<String> shown = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// A missing title or text shows as "null" in the string.
			shown.add(n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
		}
		return shown;
	}
}
