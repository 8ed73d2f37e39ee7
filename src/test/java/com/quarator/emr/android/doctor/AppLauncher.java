/*
 * Drives the app under Robolectric from its launcher intent through at most twelve screens, using
 * UserSteps to start each screen and to wait for the one it starts next. Each pass starts the
 * pending intent and waits briefly. It records the screen with show, and only when the screen
 * stayed put does it use up the next group of steps, wait longer, and record an "-after" image if
 * still nothing started. printedToast is static state shared by every show call in the run. The
 * record server is started only when its port is free, and only that instance is stopped at the
 * end.
 */
package com.quarator.emr.android.doctor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import recordserver.RecordServer;

/**
 * Plays the host's part for the README's start command: starts the record server stand-in, then
 * the manifest's launcher activity, lets the app run, and for each screen it reaches prints the
 * activity's name, the texts it shows (a password field's only as its hint), a shown dialog's
 * texts and the latest toast, and writes target/screens/N-Name.png with the dialog drawn beside.
 * -Dlauncher.steps lists what a user does on the way, one step a screen: "id" presses the view
 * with that id name (paging a ViewPager until it is shown), "id=text" types text into it; steps of
 * one screen are joined by '+', screens by ','.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
		// remove(0) below takes one screen's group per use; an empty property gives one empty
		// step, which act ignores.
		List<String> steps = new ArrayList<String>(Arrays.asList(
				System.getProperty("launcher.steps", "btn_go").split(",")));
		RecordServer server = null;
		try {
			// A BindException means the port is already taken, so the run goes on against whatever
			// listens there, and server stays null so nothing is stopped at the end.
			server = RecordServer.start(RecordServer.DEFAULT_PORT);
		} catch (BindException e) {
			System.out.println("a record server already listens on " + RecordServer.DEFAULT_PORT);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
		// and then the loop never runs.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The cap of 12 ends the run even when screens keep starting one another in a cycle.
		for (int screen = 1; intent != null && screen <= 12; screen++) {
			Activity activity = UserSteps.start(intent);
			// The short first wait lets a screen that opens the next one by itself pass on without
			// using up a group of steps meant for a later screen.
			Intent next = UserSteps.nextStarted(2000);
			show(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
			if (next == null && !steps.isEmpty()) {
				for (String step : steps.remove(0).split("\\+")) {
					UserSteps.act(activity, step.trim());
				}
				// A longer wait than the first, since the steps' effect may come only after
				// background work ends.
				next = UserSteps.nextStarted(5000);
				if (next == null) {
					show(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + "-after.png"));
				}
			}
			// A null next ends the loop, so a screen that stays put after its steps, or after all
			// steps are used up, is the last one.
			intent = next;
		}
		if (server != null) {
			server.stop();
		}
	}

	/** The last toast printed, so that each toast is printed once. */
	private static Toast printedToast;

	/**
	 * Prints the screen's texts, its own dialog's texts and a toast not yet printed, then writes
	 * the screen with that dialog as one PNG.
	 */
	private static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName() + " -> " + png);
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may still belong to an earlier screen, and its context can be a
		// ContextWrapper around the activity, so the chain is unwrapped until it reaches this
		// activity or a context that wraps nothing.
		Context owner = dialog != null && dialog.isShowing() ? dialog.getContext() : null;
		while (owner instanceof ContextWrapper && owner != activity) { // its screen's, not an earlier one's
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		// box stays null when no dialog shows or when its chain never reached this activity.
		View box = owner == activity ? dialog.getWindow().getDecorView() : null;
		if (box != null) {
			System.out.println(" dialog:");
			printTexts(box);
		}
		// Compared by identity with printedToast, so a toast still reported as latest on a later
		// screen is not printed again.
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != printedToast) {
			printedToast = ShadowToast.getLatestToast();
			System.out.println(" toast: " + ShadowToast.getTextOfLatestToast());
		}
		int beside = box != null ? box.getWidth() : 0;
		// Width is the screen plus the dialog, and height the taller of the two: a 480x800 screen
		// with a 400x300 dialog gives 880x800; the max with 1 keeps a zero-sized, not yet laid out
		// view from producing a zero-sized bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth() + beside, 1),
				Math.max(Math.max(root.getHeight(), box != null ? box.getHeight() : 0), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (box != null) { // the dialog's window, drawn beside the screen's
			// The shift by the screen's width puts the dialog's origin at the screen's right edge.
			canvas.translate(root.getWidth(), 0);
			box.draw(canvas);
		}
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * isShown also checks the ancestors, so a hidden subtree adds nothing. A TextView (buttons and
	 * edit fields included) is checked before ViewGroup. An empty text or a password field falls
	 * back to the hint, and newlines become spaces so each text prints on one line.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			boolean password = text.getTransformationMethod() instanceof PasswordTransformationMethod;
			CharSequence shown = text.getText().length() > 0 && !password ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown.toString().replace('\n', ' '));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
