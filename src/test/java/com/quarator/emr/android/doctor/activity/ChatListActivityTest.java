/*
 * Robolectric tests of the patient list screen. They cover the contacts tab, grouped by pinyin
 * initial with a letter sidebar; opening a contact's card and unfollowing it by long press; and
 * the conversation tab's last message and unread count. The first test stores patients locally
 * only. The others use TestServer and Followed to follow patients, write messages as them and
 * deliver push commands, and the id, row and texts helpers resolve view ids by name and read list
 * rows by their text.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.Followed.id;
import static com.quarator.emr.android.doctor.Followed.row;
import static com.quarator.emr.android.doctor.Followed.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.sync.PatientSyncService;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.doctor.Followed;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.android.doctor.service.MessageService;

@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {
	/**
	 * A new server for each test; sim/message shows whether a patient still follows the doctor.
	 */
	@Rule
	public TestServer server = new TestServer();

	@Test
	public void contactsAreGroupedByPinyinInitialAndTheSidebarJumpsToALetter() throws Exception {
		// The names include one that starts with a digit and an empty one, and they cover the
		// initials A, B, C, D, F, G, L, W and Z.
		String[] names = { "张三", "阿明", "赵六", "王五", "9床", "李四", "白雪", "陈晨", "邓丽", "冯七", "高山", "刘一", "" };
		for (int i = 0; i < names.length; i++) {
			new PatientSyncService(RuntimeEnvironment.getApplication()).Sync2Local(new Gson().fromJson(
					"{\"id\":" + (100 + i) + ",\"firstName\":\"" + names[i] + "\"}", PatientFull.class));
		}
		Activity list = UserSteps.start(new Intent(RuntimeEnvironment.getApplication(), ChatListActivity.class));
		UserSteps.act(list, "tab_contact");
		ListView contacts = (ListView) list.findViewById(id(list, "lstcontacts"));
		// "#" sorts first. It holds the empty name, shown with the unnamed-patient label, and the
		// name that starts with a digit; A and B follow.
		assertEquals(Arrays.asList("#", "未命名患者", "9床", "A", "阿明", "B"), texts(contacts).subList(0, 6));

		View sidebar = list.findViewById(id(list, "sidebar"));
		float d = sidebar.getHeight() * (4 + 0.5f) / 27; // "#", "A".."Z": D is the 5th letter
		// For example, a 540 px sidebar gives d = 540 × 4.5 / 27 = 90, the middle of the fifth of
		// its 27 equal slots.
		long t = SystemClock.uptimeMillis();
		sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, d, 0));
		UserSteps.nextStarted(0);
		// No name starts with E, so F follows D's single contact.
		assertEquals(Arrays.asList("D", "邓丽", "F"), texts(contacts).subList(0, 3));
	}

	@Test
	public void aContactOpensThePatientCardAndIsUnfollowedByLongPress() throws Exception {
		Activity home = Followed.home(server);
		Followed.ask(server, "张三");
		long li = Followed.ask(server, "李四");
		Followed.accept(home, "张三", "李四");
		UserSteps.onTop(home.getComponentName());
		UserSteps.act(home, "home_group_mypatient");
		Activity list = UserSteps.start(UserSteps.nextStarted(1000));
		UserSteps.act(list, "tab_contact");
		// Sections appear in letter order, with each patient under their own initial.
		assertEquals(Arrays.asList("L", "李四", "Z", "张三"), texts(list.findViewById(id(list, "lstcontacts"))));

		ListView contacts = (ListView) list.findViewById(id(list, "lstcontacts"));
		// The row view found by text is passed at position 1, right after its section header.
		contacts.performItemClick(row(contacts, "张三"), 1, 0);
		Activity card = UserSteps.start(UserSteps.nextStarted(1000));
		assertEquals(AttendedPatientProfileActivity.class, card.getClass());
		assertEquals("张三", ((TextView) card.findViewById(id(card, "tv_patient_name"))).getText().toString());

		// Unfollowing goes through the long-press menu and then a confirmation.
		Followed.menu(row(contacts, "李四"), "删除");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要删除患者李四吗？", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Followed.settle();
		// Once the deletion has settled, the row is gone from the contacts list.
		assertNull(row(contacts, "李四"));
		// the patient no longer follows the doctor on the server
		assertFalse(server.call("POST", "sim/message", "{\"doctorPhone\":\"" + Followed.PHONE + "\",\"patientId\":"
				+ li + ",\"content\":\"?\"}").get("result").getAsBoolean());
	}

	@Test
	public void theChatTabListsConversationsWithTheLastMessageAndUnreadCount() throws Exception {
		Activity home = Followed.home(server);
		long zhang = Followed.ask(server, "张三");
		Followed.ask(server, "王五");
		Followed.accept(home, "张三", "王五");
		UserSteps.onTop(home.getComponentName());
		UserSteps.act(home, "home_group_mypatient");
		Activity list = UserSteps.start(UserSteps.nextStarted(1000));
		// Following a patient alone does not create a conversation.
		assertEquals(0, ((ListView) list.findViewById(id(list, "lstconversation"))).getCount());

		Followed.write(server, zhang, "医生你好");
		Followed.write(server, zhang, "我头疼");
		// A single push brings in both messages. The row then shows the newer message and an
		// unread count of 2.
		Followed.push("CMD_HAS_NEW_MESSAGE", zhang);
		ListView conversations = (ListView) list.findViewById(id(list, "lstconversation"));
		assertEquals(1, conversations.getCount());
		View row = conversations.getChildAt(0);
		assertEquals("张三", ((TextView) row.findViewById(id(list, "tv_conv_name"))).getText().toString());
		assertEquals("我头疼", ((TextView) row.findViewById(id(list, "tv_conv_content"))).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(id(list, "tv_conv_unread"))).getText().toString());
		// Home also marks unread messages.
		assertEquals(View.VISIBLE, home.findViewById(id(home, "image_my_doctor_indicator")).getVisibility());

		conversations.performItemClick(row, 0, 0);
		Intent chat = UserSteps.nextStarted(1000);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(PatientDataManager.getInstance(home).GetLocalPatientIdByServerId(zhang),
				chat.getIntExtra("patient_id", 0));
		// The notification names the unread count and the patient's last message.
		assertTrue(Followed.notifications().contains("您有2条未读消息！: 张三：我头疼"));

		// two more messages whose pushes arrive together count once each
		Followed.write(server, zhang, "还在疼");
		Followed.write(server, zhang, "怎么办");
		for (int i = 0; i < 2; i++) {
			// The handler is called twice with the same arguments, as two pushes arriving
			// together, before any background work has run.
			new MessageService(home).handlePushCommand("CMD_HAS_NEW_MESSAGE",
					new ArrayList<String>(Arrays.asList("1", String.valueOf(zhang), "0")));
		}
		Followed.backgroundOnly();
		Followed.settle();
		row = conversations.getChildAt(0);
		// The count grows from 2 to 4, one for each message rather than two for each push.
		assertEquals("4", ((TextView) row.findViewById(id(list, "tv_conv_unread"))).getText().toString());
	}
}
