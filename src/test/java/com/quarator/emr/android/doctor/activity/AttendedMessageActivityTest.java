/*
 * Tests of the follow-request screen, each with its own TestServer and doctor from Followed.
 * Patients ask or write through the server's sim routes, pushes go through Followed.push, and each
 * click is followed by Followed.settle so background calls and their results are done before
 * asserting. They cover accepting, refusing and deleting requests, a request that arrives while
 * the screen is open, failures while the server has an outage, and a checked row that scrolls off.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.Followed.id;
import static com.quarator.emr.android.doctor.Followed.row;
import static com.quarator.emr.android.doctor.Followed.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.doctor.Followed;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;

@RunWith(RobolectricTestRunner.class)
public class AttendedMessageActivityTest {
	@Rule
	public TestServer server = new TestServer();

	@Test
	public void followRequestsAreAcceptedRefusedAndDeleted() throws Exception {
		Activity home = Followed.home(server);
		long zhang = Followed.ask(server, "张三");
		Followed.ask(server, "李四");
		UserSteps.act(home, "home_group_notice");
		Activity notice = UserSteps.start(UserSteps.nextStarted(1000));
		Followed.settle();
		// Both requests are expected to give one notification, read before any answer is made.
		assertEquals(Arrays.asList("心e院: 您有新患者关注"), Followed.notifications());
		assertEquals(View.VISIBLE, home.findViewById(id(home, "image_notice_indicator")).getVisibility());

		row(notice, "list_attended_message", "张三").findViewById(id(notice, "btn_accept")).performClick();
		Followed.settle();
		row(notice, "list_attended_message", "李四").findViewById(id(notice, "btn_reject")).performClick();
		Followed.settle();
		View list = notice.findViewById(id(notice, "list_attended_message"));
		// Each row is expected to show four texts, status then name first, so the second row's
		// status and name are at indexes 4 and 5.
		assertEquals(Arrays.asList("已同意", "张三"), texts(list).subList(0, 2));
		assertEquals(Arrays.asList("已拒绝", "李四"), texts(list).subList(4, 6));
		assertEquals("张三", PatientDataManager.getInstance(notice).GetPatientEntityByServerId(zhang).getPatient()
				.getFirstName());
		ListView requests = (ListView) list; // a refused patient is not stored: a tap opens nothing
		// Clicks by the refused row's position with no view.
		requests.performItemClick(null, requests.getPositionForView(row(notice, "list_attended_message", "李四")), 0);
		// 300 ms with no started activity counts as nothing opened.
		assertNull(UserSteps.nextStarted(300));

		Followed.write(server, zhang, "我头疼"); // its push comes after the delete below
		UserSteps.act(notice, "btn_edit");
		UserSteps.act(notice, "btn_delete");
		// Delete with no row checked only gives this toast.
		assertEquals("请选择要删除的患者！", ShadowToast.getTextOfLatestToast());
		row(notice, "list_attended_message", "张三").findViewById(id(notice, "rb_select")).performClick();
		UserSteps.act(notice, "btn_delete");
		Followed.settle();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertNull(row(notice, "list_attended_message", "张三"));
		assertNull(PatientDataManager.getInstance(notice).GetPatientEntityByServerId(zhang));
		Followed.push("CMD_HAS_NEW_MESSAGE", zhang);
		// A message for a patient deleted locally still produces a notification.
		assertTrue(Followed.notifications().contains("您有1条未读消息！: 我头疼"));
		// the server no longer has the follow: a new screen's follow sync does not bring it back
		Activity again = UserSteps.start(notice.getIntent());
		Followed.settle();
		assertNull(row(again, "list_attended_message", "张三"));
		assertNotNull(row(again, "list_attended_message", "李四"));
	}

	@Test
	public void aRequestArrivingWhileOpenIsListedAndAFailedAnswerIsShown() throws Exception {
		// accept with no names only opens the notice screen.
		Activity notice = Followed.accept(Followed.home(server));
		Followed.ask(server, "王五");
		// The patient id does not matter for this command; only the list refresh is checked.
		Followed.push("CMD_FOLLOW_CHANGED", 0);
		assertTrue(texts(notice.findViewById(id(notice, "list_attended_message"))).contains("王五"));

		// While the outage is on, the server fails the app's calls, so the accept and delete below
		// both fail.
		server.call("POST", "sim/outage", "{\"on\":true}");
		row(notice, "list_attended_message", "王五").findViewById(id(notice, "btn_accept")).performClick();
		Followed.settle();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("操作失败"));
		// The accept button stays visible, so the request is still open after the failure.
		assertEquals(View.VISIBLE, row(notice, "list_attended_message", "王五").findViewById(id(notice, "btn_accept"))
				.getVisibility());

		UserSteps.act(notice, "btn_edit");
		row(notice, "list_attended_message", "王五").findViewById(id(notice, "rb_select")).performClick();
		UserSteps.act(notice, "btn_delete");
		Followed.settle();
		// The failed delete shows an alert, which alert reads and closes with its positive button.
		assertEquals("删除患者失败", UserSteps.alert(1000));
		assertNotNull(row(notice, "list_attended_message", "王五"));
	}

	@Test
	public void aCheckedRequestStaysCheckedWhileTheListScrolls() throws Exception {
		Activity home = Followed.home(server);
		// Twelve requests, so the list is taller than its view and rows get reused on scrolling.
		for (int i = 1; i <= 12; i++) {
			Followed.ask(server, "患者" + i);
		}
		Activity notice = Followed.accept(home);
		ListView list = (ListView) notice.findViewById(id(notice, "list_attended_message"));
		UserSteps.act(notice, "btn_edit");
		row(list, "患者12").findViewById(id(notice, "rb_select")).performClick(); // the newest, on top
		for (int i = 0; i < 4; i++) { // the doctor scrolls down: the row is used for later requests
			// Four half-height scrolls move the checked top row out of view, so its view is reused
			// for other rows.
			list.scrollListBy(list.getHeight() / 2);
			UserSteps.nextStarted(0);
		}
		assertNull(row(list, "患者12"));
		UserSteps.act(notice, "btn_delete");
		Followed.settle();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// Only the checked request is deleted: 12 minus 1 leaves 11.
		assertEquals(11, list.getCount());
		assertFalse(texts(list).contains("患者12"));
	}
}
