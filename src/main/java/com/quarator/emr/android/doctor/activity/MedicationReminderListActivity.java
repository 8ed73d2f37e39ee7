/*
 * Lets a doctor build a list of medication reminders for one patient and send them to the server
 * as a single SMS notification task. The list is seeded from a notification task passed in the
 * launching intent. Entries are added or edited through MedicationReminderEditActivity, whose
 * results come back through onActivityResult and are written into mPrescriptionList by position.
 * Every change to the list is followed by refreshList, which keeps the adapter and the empty hint
 * in step. Sending runs SendReminderTask off the UI thread, and the activity finishes with
 * RESULT_OK only when the server accepts the new task.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.entity.NotificationTask;
import com.quarator.emr.android.common.entity.Prescription;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.MedicationReminderListAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class MedicationReminderListActivity extends BaseActivity {
	/**
	 * Local patient id from the intent, 0 when absent; it is converted to the server id through
	 * PatientDataManager before being stored on prescriptions or used as the recipient.
	 */
	private int mPatientId;
	/**
	 * Shared with the adapter by reference, so it is changed in place and never reassigned;
	 * changes only appear on screen after refreshList.
	 */
	private List<Prescription> mPrescriptionList = new ArrayList<Prescription>();
	private ListView mlstPrescription;
	/**
	 * Task supplied by the caller, if any; its prescriptions seed the list, and it is cancelled on
	 * the server before a new task is created.
	 */
	private NotificationTask mNotificationTask = null;
	private RelativeLayout mEmptyDataHint;

	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private final static int ACTION_DELETE = 1;
	private final static int ACTION_VIEW = 2;

	/**
	 * Request codes that tell onActivityResult whether to append a new entry or replace the entry
	 * at mCurrentListIndex.
	 */
	private final int REQUEST_CODE_NEW_REMINDER = 1;
	private final int REQUEST_CODE_EDIT_REMINDER = 2;
	/**
	 * Row being edited; it is set just before the edit screen starts and read when its result
	 * returns, so it must still point at the same row then.
	 */
	private int mCurrentListIndex = 0;
	private MedicationReminderListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medreminder_list);

		mPatientId = getIntent().getIntExtra("patient_id", 0);
		mNotificationTask = getIntent().getParcelableExtra("notification_task");

		initControls();
	}

	private void initControls() {
		Button btnBack = (Button) findViewById(R.id.btnback);
		mEmptyDataHint = (RelativeLayout) findViewById(R.id.rl_empty_data_hint);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Button btnAddReminder = (Button) findViewById(R.id.btnaddreminder);
		btnAddReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				i.setClass(MedicationReminderListActivity.this,
						MedicationReminderEditActivity.class);
				i.putExtra("edit_mode", MedicationReminderEditActivity.EditMode.NEW);
				i.putExtra("selectedDrugsId", getSelectedDrugsId());
				startActivityForResult(i, REQUEST_CODE_NEW_REMINDER);
			}
		});

		Button buttonSendReminder = (Button) findViewById(R.id.btn_send_minder);
		buttonSendReminder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendReminder();
			}
		});

		// init list view data source
		if (mNotificationTask != null
				&& mNotificationTask.getPrescription() != null) {
			// Seeded entries keep their array order; with no task or no prescriptions the list
			// starts empty and refreshList shows the hint.
			Prescription[] drugList = mNotificationTask.getPrescription();
			for (int w = 0; w < drugList.length; w++) {
				mPrescriptionList.add(drugList[w]);
			}
		}

		mlstPrescription = (ListView) findViewById(R.id.lstreminder);
		
		// The adapter must exist before refreshList runs, because refreshList calls
		// notifyDataSetChanged on it.
		mAdapter = new MedicationReminderListAdapter(this, mPrescriptionList);
		mlstPrescription.setAdapter(mAdapter);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mlstPrescription);
		refreshList();
		mlstPrescription.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Recorded so the edit result replaces this row instead of being appended.
				mCurrentListIndex = position;
				Prescription p = mPrescriptionList.get(position);
				Intent i = new Intent();
				i.putExtra("edit_mode", MedicationReminderEditActivity.EditMode.EDIT);
				i.putExtra("prescription", p);
				i.putExtra("selectedDrugsId", getSelectedDrugsId());
				i.setClass(MedicationReminderListActivity.this,
						MedicationReminderEditActivity.class);
				startActivityForResult(i, REQUEST_CODE_EDIT_REMINDER);
			}
		});
	}

	/**
	 * Joins the drug ids in list order, each followed by a semicolon; drugs 12 and 40 give
	 * "12;40;".
	 */
	private String getSelectedDrugsId() {
		String ret = "";
		for(int w = 0; w < mPrescriptionList.size(); w++) {
			ret += mPrescriptionList.get(w).getDrugID() + ";";
		}
		return ret;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed edit screens leave the list untouched.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_NEW_REMINDER) {
				Prescription prescription = data
						.getParcelableExtra("prescription");
				if (prescription != null) {
					// New entries get the patient's server id and the signed-in user as provider.
					// SendReminderTask later overwrites both fields on every entry.
					prescription.setPatientId(PatientDataManager.getInstance(this).GetServerPatientIdById(mPatientId));
					prescription.setProviderId(SessionManager.getInstance(this).getSession().getUserId());
					
					mPrescriptionList.add(prescription);
					refreshList();
				}
			}

			if (requestCode == REQUEST_CODE_EDIT_REMINDER) {
				Prescription prescription = data
						.getParcelableExtra("prescription");
				if (prescription != null) {
					// Remove then insert at the same index keeps the order. With three rows and
					// index 1, the remove shifts the last row to 1, and the insert puts the edited
					// row back at 1.
					mPrescriptionList.remove(mCurrentListIndex);
					mPrescriptionList.add(mCurrentListIndex, prescription);
					refreshList();
				}
			}
		}
	}
	
	private void refreshList() {
		mAdapter.notifyDataSetChanged();
		// An empty list hides the ListView and shows the hint; any entry reverses this.
		if(mPrescriptionList.size() == 0) {
			mEmptyDataHint.setVisibility(View.VISIBLE);
			mlstPrescription.setVisibility(View.GONE);
		} else {
			mEmptyDataHint.setVisibility(View.GONE);
			mlstPrescription.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle("请选择您的操作");
		menu.add(0, ACTION_VIEW, 0, "编辑");
		menu.add(0, ACTION_DELETE, 0, "删除");
	}

	private void sendReminder() {
		// Nothing is sent for an empty list, and no request is made without a connection. The
		// progress dialog started here is stopped in onPostExecute.
		if (mPrescriptionList.size() == 0) {
			ShowMessage("请添加用药提醒");
		} else if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
            showNetSettingDialog();
        } else {
			startProgressDialog(getString(R.string.process_loading_msg));
			new SendReminderTask().execute();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Position of the long-pressed row in the list, used as the index into mPrescriptionList.
		int position = info.position;
		boolean b = false;
		switch (item.getItemId()) {
		case ACTION_DELETE:
			b = true;
			deletePrescription(position);
			break;
		case ACTION_VIEW:
			b = true;

			// Same edit flow as a row tap, so the result replaces this row.
			mCurrentListIndex = position;
			Prescription p = mPrescriptionList.get(position);
			Intent i = new Intent();
			i.putExtra("edit_mode", MedicationReminderEditActivity.EditMode.EDIT);
			i.putExtra("prescription", p);
			i.putExtra("selectedDrugsId", getSelectedDrugsId());
			i.setClass(this, MedicationReminderEditActivity.class);
			startActivityForResult(i, REQUEST_CODE_EDIT_REMINDER);
			break;
		default:
			// Ids not added by this activity are passed to the base class.
			b = super.onContextItemSelected(item);
			break;
		}
		return b;
	}

	/**
	 * The index is fixed when the menu item is chosen. The row is removed only when the positive
	 * button is pressed; the negative button just closes the dialog.
	 */
	private void deletePrescription(final int index) {
		new AlertDialog.Builder(this)
				.setMessage("确认要删除此记录吗？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPrescriptionList.remove(index);
						refreshList();
					}
				}).show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 启动 flurry 服务分析应用使用情况.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动用药提醒");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Ends the analytics session opened in onStart, so each session matches the time the
		// activity is visible.
		FlurryAgent.onEndSession(this);
	}

	private class SendReminderTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Stays true unless the cancel or the create fails.
			boolean ret = true;

			// prepare notification task
			NotificationTask task = new NotificationTask();
			// The sender is "doctor" plus the user id, and the recipient below is "public" plus
			// the patient's server id, both built with Utils.long2str.
			task.setFrom("doctor"
					+ Utils.long2str(SessionManager.getInstance(
							getApplicationContext()).getSession().getUserId()));

			Long patientServerId = PatientDataManager.getInstance(
					getApplicationContext()).GetServerPatientIdById(
					mPatientId);

			task.setTo("public" + Utils.long2str(patientServerId));
			task.setType("TYPE_DRUG_USE");
			task.setChannel("CHANNEL_SMS");
			Prescription[] prescriptionList = new Prescription[mPrescriptionList
					.size()];
			for (int w = 0; w < mPrescriptionList.size(); w++) {
				// The list's own objects are updated in place, from the background thread, with
				// the provider and patient server ids before being copied into the array.
				Prescription p = mPrescriptionList.get(w);
				p.setProviderId(SessionManager.getInstance(
						getApplicationContext()).getSession().getUserId());
				p.setPatientId(patientServerId);
				prescriptionList[w] = p;
			}
			task.setPrescription(prescriptionList);

			RestResult result;
			// an existing task is cancelled before the new one is created, and then forgotten, so a
			// retry after a failed create only creates
			if (mNotificationTask != null) {
				result = RestClient.cancelNotificationTask(mNotificationTask
						.getId());

				// A null or false cancel result skips the create, so mNotificationTask is kept and
				// the next attempt cancels it again.
				if (result == null || result.getResult() != true) {
					ret = false;
				} else {
					mNotificationTask = null;
				}
			}

			if (ret) {
				result = RestClient.createNotificationTask(task);

				// A null result counts as failure.
				if (result != null && result.getResult() == true) {
					ret = true;
				} else {
					ret = false;
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			stopProgressDialog();
			// On success the activity closes with RESULT_OK. On failure it stays open with the
			// list intact, so the user can send again.
			if (result) {
				ShowMessage("用药提醒发送成功");
				setResult(RESULT_OK);
				finish();
			} else {
				ShowMessage("用药提醒发送失败");
			}
		}
	}
}
