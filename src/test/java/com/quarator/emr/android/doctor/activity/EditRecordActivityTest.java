/*
 * Tests the record-editing screen: the visit date picker, the indicator input screen and its range
 * checks, documents grouped by category with deletion of a whole category, and the RESULT_OK
 * reported on leaving after a change. Records come from recordScreen(server) and documents are
 * added straight to the database with addDocument. Values are checked both in the views and in the
 * record read back through RecordDataManager.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.PatientSteps.*;
import static com.quarator.emr.android.doctor.UserSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;

@RunWith(RobolectricTestRunner.class)
public class EditRecordActivityTest {
	@Rule
	public TestServer server = new TestServer();

	@Test
	public void visitDateAndIndicatorsAreSavedOnTheRecord() throws Exception {
		Activity screen = recordScreen(server);
		// The visit time the record screen starts with, shown in the screen's own date format.
		assertEquals("2014年03月01日 09:30", text(screen, R.id.etvisittime));
		UserSteps.act(screen, "etvisittime");
		View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2014, 3, 12);
		((TimePicker) picker.findViewById(R.id.time_picker)).setCurrentHour(15);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2014年04月12日 15:30", text(screen, R.id.etvisittime));

		Activity input = open(screen, "btninput");
		UserSteps.act(input, "etv1=130");
		UserSteps.act(input, "etv2=85");
		UserSteps.act(input, "etv3=72");
		UserSteps.act(input, "etv4=1.7");
		UserSteps.act(input, "etv8=5.6");
		UserSteps.act(input, "btndone");
		back(screen, input);
		// Values from the input screen come back into the record screen's fields unchanged.
		assertEquals("130 85 72 1.7 5.6", text(screen, R.id.ethp) + " " + text(screen, R.id.etlp) + " "
				+ text(screen, R.id.ethr) + " " + text(screen, R.id.ettg) + " " + text(screen, R.id.etfpg));
		UserSteps.act(screen, "btnback");
		assertTrue(screen.isFinishing());

		Record r = RecordDataManager.getInstance(screen).GetRecordEntityById(screen.getIntent().getIntExtra("record_id", 0)).getRecord();
		assertEquals("2014-04-12 15:30", Utils.ConvertDateToString(r.getCreateTime(), "yyyy-MM-dd HH:mm"));
		// The indicator never typed reads back as 0.0.
		assertEquals("130 85 72 1.7 5.6 0.0", r.getBPS() + " " + r.getBPD() + " " + r.getPulse() + " " + r.getTg()
				+ " " + r.getBloodSugar() + " " + r.getHdl_c());
		// Reopening from the same intent reloads the saved record, and the input screen shows 1.7
		// again.
		screen = UserSteps.start(screen.getIntent());
		input = open(screen, "btninput");
		assertEquals("1.7", text(input, R.id.etv4));
	}

	@Test
	public void indicatorRanges() throws Exception {
		// The input screen on its own with an empty intent, so no values are preset.
		Activity input = Robolectric.buildActivity(InputActivity.class, new Intent()).setup().get();
		String[][] cases = { { "etv1=250", "收缩压的允许输入范围为60 -- 220。" },
				{ "etv1=99999999999", "收缩压的允许输入范围为60 -- 220。" },
				{ "etv1=59", "收缩压的允许输入范围为60 -- 220。" }, { "etv1=140,etv2=130", "舒张压的允许输入范围为40 -- 120。" },
				{ "etv1=100,etv2=110", "舒张压不应当大于收缩压，请检查输入内容。" },
				{ "etv4=35.5", "血甘油三酯的允许输入范围为0 -- 30。" }, { "etv7=31", "血高密度脂蛋白胆固醇的允许输入范围为0 -- 30。" },
				{ "etv8=27.8", "空腹血糖的允许输入范围为0.5 -- 27.7。" } };
		for (String[] c : cases) {
			// All eight fields are cleared before each case so a value left over from the case
			// before cannot trigger a different message.
			for (int i = 1; i <= 8; i++) {
				UserSteps.act(input, "etv" + i + "=");
			}
			for (String step : c[0].split(",")) {
				UserSteps.act(input, step);
			}
			// Reset so the latest toast comes from this press of done.
			ShadowToast.reset();
			UserSteps.act(input, "btndone");
			// The case's input is used as the failure message to show which case failed.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast().trim());
			assertFalse(input.isFinishing());
		}
		// 27.7 is the upper bound for fasting glucose and is accepted; " 130 " with spaces is
		// accepted as 130.
		UserSteps.act(input, "etv8=27.7");
		UserSteps.act(input, "etv1= 130 ");
		UserSteps.act(input, "btndone");
		// A valid entry finishes with result code 5 and hands the values back as extras, such as
		// fpg.
		assertEquals(5, shadowOf(input).getResultCode());
		assertEquals("27.7", shadowOf(input).getResultIntent().getStringExtra("fpg"));
		// 收缩压, 舒张压 and 心率 are whole numbers: the keyboard types no decimal point there
		((TextView) input.findViewById(R.id.etv3)).onCreateInputConnection(new EditorInfo()).commitText("72.5", 1);
		assertEquals("725", text(input, R.id.etv3));
	}

	@Test
	public void documentsAreGroupedByCategoryAndACategoryIsDeleted() throws Exception {
		Activity screen = recordScreen(server);
		addDocument(screen, Document.MimeType.PLAIN_TEXT, "主诉", "胸痛三天", "");
		addDocument(screen, Document.MimeType.PLAIN_TEXT, "诊断", "冠心病", "");
		addDocument(screen, Document.MimeType.PLAIN_TEXT, "主诉", "气短", "");
		resume(screen);
		ListView groups = (ListView) screen.findViewById(R.id.lstdocs);
		// The header plus one row for each of the two categories gives three rows.
		assertEquals(3, groups.getAdapter().getCount());
		tap(groups, 0); // the header with the visit date and indicators opens nothing
		assertNull(UserSteps.nextStarted(0));
		// The order of the two categories is not fixed, so the 主诉 row is found by its tag.
		int chief = ((EditRecordActivity.DocGroup) groups.getAdapter().getItem(1)).getTag().equals("主诉") ? 1 : 2;
		tap(groups, chief);
		// Tapping a category opens its screen with the category name as an extra.
		assertEquals("主诉", UserSteps.nextStarted(1000).getStringExtra("category"));

		row(groups, chief).performLongClick();
		idle();
		// With the category ticked by the long click, delete asks once for the whole category.
		UserSteps.act(screen, "btndel");
		assertEquals("确认要删除此分类的文档吗？", shown());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, groups.getAdapter().getCount());
		assertEquals("诊断", ((EditRecordActivity.DocGroup) groups.getAdapter().getItem(1)).getTag());
		// Both 主诉 notes are gone from the database; only the 诊断 note remains.
		assertEquals(1, DocumentDataManager.getInstance(screen)
				.GetDocumentListByRecordId(screen.getIntent().getIntExtra("record_id", 0)).size());
		network(false); // the back key off WiFi closes the screen and tells the patient's screen
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void aTextWrittenHereIsReportedOnLeaving() throws Exception {
		Activity screen = recordScreen(server);
		network(false);
		Activity catalog = open(screen, "btntext");
		UserSteps.act(catalog, "ettext=胸痛三天");
		tap((GridView) catalog.findViewById(R.id.grdtags), 0);
		UserSteps.act(catalog, "btnsave");
		back(screen, catalog);
		// Two rows: the header and the new note's category.
		until(() -> ((ListView) screen.findViewById(R.id.lstdocs)).getAdapter().getCount() == 2, 5000);
		UserSteps.act(screen, "btnback");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
