/*
 * Shows one patient's reminder tasks from the server as a paged list with pull-to-refresh and a
 * "more" footer. Every load goes through searchReminder, which reads mListRefreshMode to pick the
 * offset and the spinner to show. When the reply arrives, handleSearchReminder reads the same
 * field again to decide whether to replace or append rows. Only tasks in the ACTIVE state can be
 * edited or cancelled, by a tap or from the context menu. Editing opens another screen for a
 * result, and an OK result or a successful cancel reloads the list from the first row.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.entity.NotificationTask;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.ReminderAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.android.doctor.common.RTPullListView;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class ReminderHistoryActivity extends BaseActivity {

	private Button mBackButton;
	private RTPullListView mListViewReminder;
	private RelativeLayout mFooterView;
	private ProgressBar moreProgressBar;
	/**
	 * Backs the adapter directly, so changes appear only after notifyDataSetChanged.
	 */
	private List<NotificationTask> mReminderList = new ArrayList<NotificationTask>();
	private ReminderAdapter mReminderAdapter;
	/**
	 * Chooses how the next search starts and how its reply is merged. Each caller sets it
	 * immediately before calling searchReminder.
	 */
	private ListRefreshMode mListRefreshMode = ListRefreshMode.None;
	private int mPatientId;
	/**
	 * Context menu item ids, starting at Menu.FIRST.
	 */
	private final int ACTION_CANCEL = Menu.FIRST;
	private final int ACTION_EDIT = Menu.FIRST + 1;
	private int mCurrentListIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_history);

		// Local patient id, or 0 when the extra is absent. searchReminder maps it to the server id
		// on each request.
		mPatientId = getIntent().getIntExtra("patient_id", 0);

		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		mListViewReminder = (RTPullListView) findViewById(R.id.list_reminder);
		mReminderAdapter = new ReminderAdapter(this, mReminderList);
		mListViewReminder.setAdapter(mReminderAdapter);
		mListViewReminder.setonRefreshListener(mRefreshListener);
		mListViewReminder.setOnItemClickListener(mListItemListener);
		this.registerForContextMenu(mListViewReminder);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.list_footview, null);
		mFooterView = (RelativeLayout) view.findViewById(R.id.list_footview);
		moreProgressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
		// The "more" footer is no reminder: it takes its own click but no item click or menu.
		mListViewReminder.addFooterView(mFooterView, null, false);

		mFooterView.setOnClickListener(mListener);
		// The footer stays hidden until a full page arrives.
		mFooterView.setVisibility(View.GONE);

		// The first load fills the empty list from offset 0.
		mListRefreshMode = ListRefreshMode.Manual;
		searchReminder();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// List positions are one row ahead of mReminderList, so position 1 maps to index 0. Tasks
		// that are not ACTIVE get no header and no items.
		NotificationTask task = mReminderList.get(aInfo.position - 1);
		if (task.getState().equals("ACTIVE")) {
			menu.setHeaderTitle("请选择您的操作");
			menu.add(0, ACTION_CANCEL, 0, "撤销提醒");
			menu.add(0, ACTION_EDIT, 0, "编辑");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = aInfo.position;
		NotificationTask task = mReminderList.get(position - 1);
		mCurrentListIndex = position - 1;
		switch (item.getItemId()) {
		case ACTION_CANCEL:
			cancelReminder(task);
			break;

		case ACTION_EDIT:
			editReminder(task);
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void editReminder(NotificationTask task) {
	
		Intent intent = null;
		// Drug-use tasks open MedicationReminderListActivity, and every other type opens
		// VisitReminderActivity. Both receive the patient id and the task itself.
		if(task.getType().equals("TYPE_DRUG_USE"))
			intent = new Intent(this, MedicationReminderListActivity.class);
		else
			intent = new Intent(this, VisitReminderActivity.class);
	
		intent.putExtra("patient_id", mPatientId);
		intent.putExtra("notification_task", task);
		this.startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. Only RESULT_OK reloads; any other result leaves the list
		// as it is.
		if (resultCode == Activity.RESULT_OK) {
			this.mListRefreshMode = ListRefreshMode.Manual;
			searchReminder();	
		}
	}

	private void cancelReminder(NotificationTask task) {
		if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
			showNetSettingDialog();
		} else {
			startProgressDialog(getString(R.string.process_loading_msg));
			new CancelReminderTask().execute(task.getId());
		}
	}

	private class CancelReminderTask extends AsyncTask<Long, String, Boolean> {

		@Override
		protected Boolean doInBackground(Long... params) {

			RestResult restResult = RestClient.cancelNotificationTask(params[0]);
			// A null reply and a failed reply are both reported as false.
			if (restResult == null || !restResult.getResult()) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ReminderHistoryActivity.this.stopProgressDialog();
			if (result.booleanValue()) {
				ReminderHistoryActivity.this.ShowMessage("提醒取消成功");
				// Reloads from offset 0 so the cancelled task's new state replaces its old row.
				mListRefreshMode = ListRefreshMode.Manual;
				searchReminder();
			} else {
				ReminderHistoryActivity.this.ShowMessage("提醒取消失败");
			}
		}
	}

	public void searchReminder() {

		if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
			// The list started a pull itself through onRefresh, so its refreshing state is closed
			// here before the network dialog. The other modes have shown no spinner yet.
			if (mListRefreshMode == ListRefreshMode.ListPull)
				mListViewReminder.onRefreshComplete();
			showNetSettingDialog();
		} else {
			if (mListRefreshMode == ListRefreshMode.MoreClick)
				moreProgressBar.setVisibility(View.VISIBLE);
			if (mListRefreshMode == ListRefreshMode.Manual)
				mListViewReminder.clickToRefresh();

			// A fresh load asks for rows from offset 0, and a "more" click starts at the current
			// list size. Example: with a page size of 20 and 20 rows loaded, a click requests 20
			// rows from offset 20.
			Long rows = Constants.SEARCH_REMINDER_PAGE_COUNT;
			int from = 0;
			if (mListRefreshMode == ListRefreshMode.MoreClick)
				from = mReminderList.size();

			// The request needs the server's patient id, looked up from the local id.
			Long patientServerId = PatientDataManager.getInstance(getApplicationContext()).GetServerPatientIdById(mPatientId);
			new searchReminderTask().execute(patientServerId, Utils.str2long(Utils.int2str(from)), rows);
		}
	}

	RTPullListView.OnRefreshListener mRefreshListener = new RTPullListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			mListRefreshMode = ListRefreshMode.ListPull;
			searchReminder();
		}
	};

	private class searchReminderTask extends AsyncTask<Long, String, RestResult> {

		@Override
		protected RestResult doInBackground(Long... params) {
			// The server id is sent as text with a "public" prefix, followed by the offset and the
			// row count.
			return RestClient.getNotificationTaskList("public" + Utils.long2str(params[0]), params[1], params[2]);
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleSearchReminder(restResult);
		}
	}

	private void handleSearchReminder(RestResult restResult) {
		// Turns off whichever indicator searchReminder turned on: the footer spinner for "more",
		// or the list's refresh state for every other mode.
		if (mListRefreshMode == ListRefreshMode.MoreClick)
			moreProgressBar.setVisibility(View.GONE);
		else
			mListViewReminder.onRefreshComplete();

		if (restResult.getResult()) {
			// Pull and Manual loads replace the rows, and a "more" click appends to them.
			if (mListRefreshMode == ListRefreshMode.ListPull || mListRefreshMode == ListRefreshMode.Manual)
				mReminderList.clear();
			List<?> taskList = restResult.getRestList();
			// A null list ends handling here without touching the adapter or the footer.
			if (taskList != null) {
				for (int i = 0; i < taskList.size(); i++) {
					NotificationTask task = (NotificationTask) taskList.get(i);
					mReminderList.add(task);
				}
			} else
				return;
			mReminderAdapter.notifyDataSetChanged();
			// A full page means more rows may exist, so the footer is offered; a short page hides
			// it. Example: with a page size of 20, a reply of 7 rows hides the footer.
			if (taskList.size() >= Constants.SEARCH_REMINDER_PAGE_COUNT)
				mFooterView.setVisibility(View.VISIBLE);
			else
				mFooterView.setVisibility(View.GONE);
			// Loads that replace the rows scroll back to the top, and appended pages keep the
			// scroll position.
			if (mListRefreshMode != ListRefreshMode.MoreClick) {
				mListViewReminder.requestFocusFromTouch();
				mListViewReminder.setSelection(0);
			}
		} else
			showAlert(restResult.getMsgID());
	}

	public enum ListRefreshMode {
		ListPull, MoreClick, Manual, None
	}

	View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnback:
				finish();
				break;
			// The footer has this listener set directly, which is how a "more" tap reaches this
			// switch.
			case R.id.list_footview:
				mListRefreshMode = ListRefreshMode.MoreClick;
				searchReminder();
				break;
			default:
				break;
			}
		}
	};

	AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Uses the same one-row shift as the context menu. Taps on tasks that are not ACTIVE
			// do nothing.
			NotificationTask task = mReminderList.get(position - 1);
			mCurrentListIndex = position - 1;
			if (task.getState().equals("ACTIVE")) {
				editReminder(task);
			}
		}
	};
	@Override
	protected void onStart(){
		super.onStart();
		// Each visit opens an analytics session here and closes it in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动提醒通知页面");
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
