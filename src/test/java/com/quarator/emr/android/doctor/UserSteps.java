/*
 * Acts as a user under Robolectric. start marks a screen as top of the task and runs its activity
 * up to shown. act resolves an id name at runtime, then presses or types. nextStarted is the wait
 * the other helpers build on: it runs the main looper and polls the application's queue of started
 * activities, and reading an intent from that queue removes it, so whoever waits first gets it.
 * until and alert wait the same way for a condition or a shown alert.
 */
package com.quarator.emr.android.doctor;

import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quarator.emr.android.doctor.activity.LoginActivity;

/** What a user does with the app under Robolectric: start screens, press and type, follow. */
public final class UserSteps {

	private UserSteps() {
	}

	/** Starts the activity that the intent names, as the system would, and shows it. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		onTop(intent.getComponent());
		// setup runs the activity through create, start, resume and visible; a class missing from
		// the classpath or not an Activity throws.
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
	}

	/** Makes the system report the activity as the top of the task, as once it is started or returned to. */
	public static void onTop(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		// Replaces any task list set before with this single task.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * Logs in on the login screen as a doctor would, and returns the intent of the screen the app
	 * goes to next (Home), or null when it stays on the login screen.
	 */
	public static Intent login(String account, String password) throws Exception {
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		act(login, "login_edit_account=" + account);
		act(login, "login_edit_pwd=" + password);
		act(login, "login_btn_login");
		// Up to 10 s, since the login waits on the server before Home opens.
		return nextStarted(10000);
	}

	/** Presses a view and starts the screen it opens. */
	public static Activity open(Activity from, String id) throws Exception {
		UserSteps.act(from, id);
		return UserSteps.start(UserSteps.nextStarted(3000));
	}

	/** Lets the app run until it starts another activity, for at most millis; null if none. */
	public static Intent nextStarted(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Runs the looper before polling, so an activity started by a queued handler is seen;
			// a wait of 0 still makes this one pass.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null || System.currentTimeMillis() > end) {
				return next;
			}
			Thread.sleep(50);
		}
	}

	/** Lets the app run until done says so, for at most millis; returns whether it did. */
	public static boolean until(long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				// done is evaluated again, so a timeout reports false unless it became true on the
				// last pass.
				return done.getAsBoolean();
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Lets the app run until it shows an alert (not a progress dialog), for at most millis; reads its
	 * message, presses its positive button as the user would and returns the message (null if none).
	 */
	public static String alert(long millis) throws InterruptedException {
		if (!until(millis, () -> shownAlert() != null)) {
			return null;
		}
		AlertDialog dialog = shownAlert();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static AlertDialog shownAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded by type.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	/** "id" presses the view with that id name, paging a ViewPager until it shows; "id=text" types. */
	public static void act(Activity activity, String step) {
		if (step.isEmpty()) {
			return;
		}
		// The limit of 2 keeps any '=' in the typed text: "tvname=a=b" gives id "tvname" and text
		// "a=b".
		String[] parts = step.split("=", 2);
		// getIdentifier gives 0 for an unknown name, so view stays null and the error below names
		// the step.
		int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
		View root = activity.getWindow().getDecorView();
		View view = root.findViewById(id);
		ViewPager pager = find(root, ViewPager.class);
		// Pages forward only, one page at a time, stopping on the last page; a view on an earlier
		// page than the current one is not reached.
		while ((view == null || !view.isShown()) && pager != null && pager.getAdapter() != null
				&& pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
			shadowOf(Looper.getMainLooper()).idle();
			view = root.findViewById(id);
		}
		if (view == null) {
			throw new IllegalStateException("no view " + parts[0] + " on " + activity.getClass().getSimpleName());
		}
		System.out.println("  > " + step);
		// Typing needs an EditText; any other view type throws ClassCastException.
		if (parts.length > 1) {
			((EditText) view).setText(parts[1]);
		} else {
			view.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first, and the view itself is checked first, so the first match in that order is
	 * returned, or null.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
