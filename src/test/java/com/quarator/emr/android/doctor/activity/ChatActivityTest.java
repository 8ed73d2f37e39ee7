/*
 * Robolectric tests of the chat screen, run with native graphics against a per-test TestServer and
 * the Followed helpers. Those helpers set up the doctor, have patients ask to follow, accept them,
 * write messages as the patient and deliver push commands. Before each test the send-queue
 * singleton is cleared by reflection so it is built again. chatWithZhang produces a followed
 * patient with messages and opens the chat from the card; shown, send and pull read and drive the
 * message list. The tests cover history paging, sending text and images, failed sends and resends,
 * the long-press menu and unread marks.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.Followed.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.data.LastChatMessageDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.entity.InstantMessage;
import com.quarator.emr.android.doctor.Followed;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.android.doctor.service.InstantMessageSendService;
import com.quarator.emr.client.android.R;

/**
 * Native graphics mode gives real bitmap drawing and compression, which the JPEG helper depends
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest {
	@Rule
	public TestServer server = new TestServer();

	/**
	 * The server id of the patient in the current chat, used to write messages and push as that
	 * patient.
	 */
	private long zhang;

	/** Each test is a new run of the app: the send queue, a singleton, must not keep an earlier run's context. */
	@Before
	public void newProcess() throws Exception {
		Field queue = InstantMessageSendService.class.getDeclaredField("INSTANCE");
		queue.setAccessible(true);
		// The field is static, so it is set with a null target.
		queue.set(null, null);
	}

	/** The doctor follows 张三, who writes the messages, and opens the chat from 张三's card. */
	private Activity chatWithZhang(String... messages) throws Exception {
		Activity home = Followed.home(server);
		zhang = Followed.ask(server, "张三");
		Followed.accept(home, "张三");
		for (String m : messages) {
			Followed.write(server, zhang, m);
		}
		Intent card = new Intent(home, AttendedPatientProfileActivity.class).putExtra("patient_id",
				(int) PatientDataManager.getInstance(home).GetLocalPatientIdByServerId(zhang));
		UserSteps.act(UserSteps.start(card), "btn_start_chat");
		Activity chat = UserSteps.start(UserSteps.nextStarted(1000));
		// Lets the chat finish loading its history before the callers check the list.
		Followed.settle();
		return chat;
	}

	/** The messages the chat lists, oldest first. */
	private static List<String> shown(Activity chat) {
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		List<String> shown = new ArrayList<String>();
		// Header rows are skipped because they are not messages; every other item is an
		// InstantMessageEntity.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			shown.add(((InstantMessageEntity) list.getItemAtPosition(i)).getInstantMessage().getContent());
		}
		return shown;
	}

	private static void send(Activity chat, String text) throws InterruptedException {
		UserSteps.act(chat, "et_message=" + text);
		UserSteps.act(chat, "btn_send");
		Followed.settle();
	}

	@Test
	public void theHistoryIsLoadedAndPagedFromTheServer() throws Exception {
		String[] messages = new String[25];
		for (int i = 0; i < 25; i++) {
			messages[i] = "消息" + (i + 1);
		}
		Activity chat = chatWithZhang(messages);
		// Only the newest 20 of the 25 messages are shown at first, namely messages 6 to 25.
		assertEquals(Arrays.asList(messages).subList(5, 25), shown(chat)); // the newest page
		pull((ListView) chat.findViewById(R.id.message_list));
		// The first pull loads the remaining five. The second finds none, keeps 25 and shows the
		// all-loaded toast.
		assertEquals(Arrays.asList(messages), shown(chat));
		pull((ListView) chat.findViewById(R.id.message_list));
		assertEquals(25, shown(chat).size());
		assertEquals("已获取所有聊天记录", ShadowToast.getTextOfLatestToast());
		// a message arriving after the pulls is shown below the history
		Followed.write(server, zhang, "新消息");
		Followed.push("CMD_HAS_NEW_MESSAGE", zhang);
		// The new message is appended after the paged history, as item 25.
		assertEquals(26, shown(chat).size());
		assertEquals("新消息", shown(chat).get(25));
	}

	private static void pull(ListView list) throws InterruptedException {
		// Scrolls to the first row so that the drag below starts at the top of the list.
		list.setSelection(0);
		UserSteps.nextStarted(0);
		long t = SystemClock.uptimeMillis();
		// One down event, three moves and one up make a downward drag from y 0 to 600, all with
		// the same timestamp.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 0, 0));
		for (int y : new int[] { 30, 300, 600 }) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
		Followed.settle();
	}

	@Test
	public void textAndImagesAreSentAndAFailedSendIsShownAndResent() throws Exception {
		Activity chat = chatWithZhang("医生你好");
		// A message of only spaces adds nothing to the list.
		send(chat, "   ");
		assertEquals(Arrays.asList("医生你好"), shown(chat));
		send(chat, "请量血压");
		assertEquals(Arrays.asList("医生你好", "请量血压"), shown(chat));

		UserSteps.act(chat, "btn_camera");
		// Item 1 of the camera dialog starts the multi-pick screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = UserSteps.nextStarted(1000);
		assertEquals("BYK.ACTION_MULTIPLE_PICK", pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("all_path", new String[] { jpeg().getPath() }));
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		Followed.settle();
		// Once uploaded, the image's docUrl points at the test server's files path.
		assertTrue(lastMessage(list).getDocUrl().startsWith("http://127.0.0.1:8089/files/"));

		// a message sent just after the one before it has gone, before the app has handled that, is sent too
		EditText text = (EditText) chat.findViewById(R.id.et_message);
		text.setText("第一条");
		chat.findViewById(R.id.btn_send).performClick();
		Followed.backgroundOnly();
		text.setText("紧接着");
		chat.findViewById(R.id.btn_send).performClick();
		Followed.settle();
		// Once the rapid second send has settled, its sending spinner is hidden.
		assertEquals(View.GONE, row(list, "紧接着").findViewById(R.id.pb_chat_sending).getVisibility());
		assertEquals(1, lastMessage(list).getState());

		// While the outage is on, sends fail and the row shows the failed mark.
		server.call("POST", "sim/outage", "{\"on\":true}");
		send(chat, "第二条");
		View failed = row(list, "第二条");
		assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_chat_failed).getVisibility());
		server.call("POST", "sim/outage", "{\"on\":false}");
		// After the outage ends, resending from the row's menu clears the failed mark.
		assertTrue(Followed.menu(failed, "重发"));
		Followed.settle();
		assertEquals(View.GONE, row(list, "第二条").findViewById(R.id.tv_chat_failed).getVisibility());
	}

	private static InstantMessage lastMessage(ListView list) {
		// The last item is the newest message.
		return ((InstantMessageEntity) list.getItemAtPosition(list.getCount() - 1)).getInstantMessage();
	}

	private static File jpeg() throws Exception {
		// A 300×200 red JPEG in the cache directory; each call overwrites the same file.
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	@Test
	public void messagesAreCopiedImagesSavedAndMessagesDeleted() throws Exception {
		Activity chat = chatWithZhang("我头疼");
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		// A text row's menu offers copy but not save.
		assertFalse(Followed.menu(row(list, "我头疼"), "另存为"));
		assertTrue(Followed.menu(row(list, "我头疼"), "拷贝"));
		assertEquals("我头疼", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText());

		UserSteps.act(chat, "btn_camera");
		// Item 0 of the camera dialog starts a screen whose result is answered the same way as a
		// pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(chat).receiveResult(UserSteps.nextStarted(1000), Activity.RESULT_OK,
				new Intent().putExtra("all_path", new String[] { jpeg().getPath() }));
		Followed.settle();
		// The image just sent is the last child of the list.
		assertTrue(Followed.menu(list.getChildAt(list.getChildCount() - 1), "另存为"));
		Followed.settle();
		String saved = ShadowToast.getTextOfLatestToast().toString();
		// The save prefix in the toast is six characters long, so substring(6) is the saved file's
		// path, and that file must not be empty.
		assertTrue(saved, saved.startsWith("图片已保存至") && new File(saved.substring(6)).length() > 0);

		assertTrue(Followed.menu(row(list, "我头疼"), "删除"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要删除选中的消息吗？", shadowOf(confirm).getMessage());
		// Deleting happens only after the confirm dialog's positive button.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Followed.settle();
		assertNull(row(list, "我头疼"));
	}

	@Test
	public void aNewMessageShowsInTheOpenChatAndLeavingItClearsUnreadMarks() throws Exception {
		server.register(Followed.PHONE, "abc123");
		// A controller is used so Home can be paused and later resumed by hand.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
				UserSteps.login(Followed.PHONE, "abc123")).setup();
		zhang = Followed.ask(server, "张三");
		Followed.accept(home.get(), "张三");
		home.pause();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("patient_id", 1)).setup();
		// Marks the chat as the top screen, which keeps the new message from raising a chat
		// notification.
		UserSteps.onTop(chat.get().getComponentName());
		Followed.settle();

		Followed.write(server, zhang, "我头疼");
		Followed.push("CMD_HAS_NEW_MESSAGE", zhang);
		assertEquals(Arrays.asList("我头疼"), shown(chat.get()));
		assertEquals(Arrays.asList("心e院: 您有新患者关注"), Followed.notifications()); // none for the chat on top
		// A message read in the open chat leaves no unread count.
		assertEquals(0, LastChatMessageDataManager.getInstance(chat.get()).GetUnViewMessageCount(zhang));

		// Leaving the chat and resuming Home must leave no unread indicator.
		chat.pause().stop().destroy();
		UserSteps.onTop(home.get().getComponentName());
		home.resume();
		assertEquals(View.GONE, home.get().findViewById(R.id.image_my_doctor_indicator).getVisibility());
	}
}
