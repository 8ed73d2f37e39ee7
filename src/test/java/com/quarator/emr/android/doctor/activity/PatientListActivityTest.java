/*
 * Tests the typical-case patient list. addPatient stores patients straight through
 * PatientDataManager, and names reads the names shown in the list's rows. drag sends a synthetic
 * vertical touch gesture, used here to pull the list down. The test covers which patients are
 * listed and in what order, keyword search, the pull-down refresh, opening a patient in view, edit
 * or new mode, and deleting through the long-press menu.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.PatientSteps.*;
import static com.quarator.emr.android.doctor.UserSteps.open;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;

@RunWith(RobolectricTestRunner.class)
public class PatientListActivityTest {
	@Rule
	public TestServer server = new TestServer();

	private static void addPatient(Activity home, String name, boolean followed) {
		PatientFull p = new PatientFull();
		p.setFirstName(name);
		// Provider id 0 marks a followed patient; the logged-in user's id marks the user's own
		// typical case.
		p.setProviderID(followed ? 0 : SessionManager.getInstance(home).getSession().getUserId());
		PatientDataManager.getInstance(home).AddPatient(p);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		row(list, 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_patient_name);
			// Rows without a name view, such as a header, are skipped.
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	/**
	 * The first y is ACTION_DOWN, the last ACTION_UP and any between ACTION_MOVE, all at x 100 and
	 * 100 ms apart. For example, 10, 400, 1600, 1600 goes down at 10, moves to 400 and 1600, and
	 * lifts at 1600.
	 */
	private static void drag(View view, int... ys) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action, 100, ys[i], 0));
		}
		// Settles pending work so the list has refreshed before the caller reads it.
		idle();
	}

	@Test
	public void typicalCasesSearchRefreshOpenAddAndDelete() throws Exception {
		Activity home = home(server);
		addPatient(home, "王五", false);
		addPatient(home, "王小明", false);
		addPatient(home, "赵六", false);
		addPatient(home, "王关注", true);
		Activity screen = open(home, "home_group_typicalcase");
		ListView list = (ListView) screen.findViewById(R.id.patient_list);
		assertEquals("典型病历", ((TextView) screen.findViewById(R.id.tvtitle)).getText().toString());
		// a followed patient is not among the typical cases, so it can't be deleted here
		assertEquals("[赵六, 王小明, 王五]", names(list).toString());

		// Typing a keyword filters at once, while the second keyword is searched with the button.
		UserSteps.act(screen, "patient_keyword=王");
		assertEquals("[王小明, 王五]", names(list).toString());
		UserSteps.act(screen, "patient_keyword=赵");
		UserSteps.act(screen, "btn_search");
		assertEquals("[赵六]", names(list).toString());
		// Pulling the list down clears the keyword and shows all three own patients again.
		drag(list, 10, 400, 1600, 1600);
		assertEquals("", ((TextView) screen.findViewById(R.id.patient_keyword)).getText().toString());
		assertEquals(3, names(list).size());

		// Row 1 is the first patient, so rows are counted from 1 after row 0.
		tap(list, 1);
		Intent view = UserSteps.nextStarted(1000);
		assertEquals(PatientActivity.EditMode.VIEW, view.getIntExtra("edit_mode", 0));
		// Row 2 is the second-listed patient, and its edit intent must point at that stored
		// patient.
		row(list, 2).performLongClick();
		choose("修改");
		Intent edit = UserSteps.nextStarted(1000);
		assertEquals(PatientActivity.EditMode.EDIT, edit.getIntExtra("edit_mode", 0));
		assertEquals("王小明", PatientDataManager.getInstance(home)
				.GetPatientEntityById(edit.getIntExtra("patient_id", 0)).getPatient().getFirstName());
		UserSteps.act(screen, "btnaddpatient");
		assertEquals(PatientActivity.EditMode.NEW, UserSteps.nextStarted(1000).getIntExtra("edit_mode", 0));

		// Deleting row 1 asks to confirm with the patient's name and leaves the other two.
		row(list, 1).performLongClick();
		choose("删除");
		assertEquals("确认要删除患者赵六吗？", shown());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[王小明, 王五]", names(list).toString());
	}
}
