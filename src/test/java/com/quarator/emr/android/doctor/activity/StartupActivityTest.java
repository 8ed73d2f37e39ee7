/*
 * Robolectric tests of where the app's launch intent leads. The first launch goes to
 * GuideActivity, and its btn_go leads on to LoginActivity, or to HomeActivity once a doctor
 * registered on the TestServer rule has logged in through UserSteps. Each test then launches a
 * second time and expects the guide to be skipped. So the first pass must leave state that the
 * second launch reads.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Rule
	public TestServer server = new TestServer();

	/**
	 * Asks the package manager for this package's launcher entry, so the test enters through
	 * whatever activity the manifest marks as the launcher rather than naming one.
	 */
	private static Intent launch() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void firstStartShowsTheGuideThenLoginAndLaterStartsGoToLogin() throws Exception {
		UserSteps.start(launch());
		Intent guide = UserSteps.nextStarted(5000);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

		Activity guideScreen = UserSteps.start(guide);
		UserSteps.act(guideScreen, "btn_go");
		assertEquals(LoginActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());

		// A second launch in the same test goes straight to the login screen, with no guide this
		// time.
		UserSteps.start(launch());
		assertEquals(LoginActivity.class.getName(), UserSteps.nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void aLoggedInDoctorLeavesTheGuideForHomeAndLaterStartsGoHome() throws Exception {
		server.register("13800000001", "abc123");
		UserSteps.login("13800000001", "abc123");
		UserSteps.start(launch());
		Activity guide = UserSteps.start(UserSteps.nextStarted(5000));
		// The guide's ViewPager is found from the window's root view and holds three pages.
		assertEquals(3, UserSteps.find(guide.getWindow().getDecorView(), ViewPager.class).getAdapter().getCount());
		UserSteps.act(guide, "btn_go"); // on the last page
		assertEquals(HomeActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());

		UserSteps.start(launch());
		assertEquals(HomeActivity.class.getName(), UserSteps.nextStarted(5000).getComponent().getClassName());
	}
}
