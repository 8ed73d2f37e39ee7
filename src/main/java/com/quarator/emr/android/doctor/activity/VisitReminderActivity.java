/*
 * Creates, or replaces, an SMS reminder for a patient's follow-up visit or re-examination. The
 * patient id and an optional existing NotificationTask arrive in the intent. An existing task puts
 * the screen in edit mode and prefills the date, half-day and type. The date TextView is the only
 * store of the chosen date: the picker writes it, and sendReminder, onCreateDialog and
 * SendReminderTask parse it back. On success the activity returns RESULT_OK and closes.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.entity.NotificationTask;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;

import java.util.Calendar;
import java.util.Date;

public class VisitReminderActivity extends BaseActivity {
	/**
	 * Local patient id from the intent, defaulting to 0. SendReminderTask maps it to the server
	 * id.
	 */
	private int mPatientId;
	/**
	 * Non-null means edit mode. It is cleared once the server confirms the old task was cancelled.
	 */
	private NotificationTask mNotificationTask = null;

	private TextView mTextPatientName;
	private TextView mTextViewVisitDate;
	public RadioButton mBtnMorning;
	public RadioButton mBtnAfternoon;
	public CheckBox mBtnVisit;
	public CheckBox mBtnReExam;

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				VisitReminderActivity.this.finish();
				break;
			case R.id.tv_visit_date:
				showDialog(1);
				break;
			// A CheckBox toggles itself before this listener runs, so the two boxes act as one
			// exclusive choice. For example, with visit checked, tapping re-exam checks it and
			// this code then unchecks visit. Tapping the box that is already checked unchecks it,
			// and the else branch checks it again, so one of the two always stays selected.
			case R.id.tab_visit:
				if (mBtnReExam.isChecked()) {
					mBtnReExam.setChecked(false);
				} else {
					mBtnVisit.setChecked(true);
				}
				break;
			case R.id.tab_re_exam:
				if (mBtnVisit.isChecked()) {
					mBtnVisit.setChecked(false);
				} else {
					mBtnReExam.setChecked(true);
				}
				break;
			case R.id.btn_send_reminder:
				VisitReminderActivity.this.sendReminder();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_visit_reminder_list);

		mPatientId = getIntent().getIntExtra("patient_id", 0);
		mNotificationTask = (NotificationTask) getIntent().getParcelableExtra(
				"notification_task");

		initControls();
	}

	private void initControls() {
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(mListener);

		mTextViewVisitDate = (TextView) findViewById(R.id.tv_visit_date);
		mTextViewVisitDate.setOnClickListener(mListener);
		// The default visit date is one month from now; edit mode overwrites it below.
		mTextViewVisitDate.setText(Utils.ConvertDateToString(getNextMonth(),
				Constants.CHN_DATE_FORMATER));

		mTextPatientName = (TextView) findViewById(R.id.tvtitle);

		mBtnMorning = (RadioButton) findViewById(R.id.tab_morning);
		mBtnAfternoon = (RadioButton) findViewById(R.id.tab_afternoon);
		mBtnVisit = (CheckBox) findViewById(R.id.tab_visit);
		mBtnReExam = (CheckBox) findViewById(R.id.tab_re_exam);

		mBtnVisit.setOnClickListener(mListener);
		mBtnReExam.setOnClickListener(mListener);

		Button buttonSendReminder = (Button) findViewById(R.id.btn_send_reminder);
		buttonSendReminder.setOnClickListener(mListener);

		PatientEntity patient = PatientDataManager
				.getInstance(getApplicationContext()).GetPatientEntityById(
						mPatientId);
		if (patient == null) {
			finish();
		}

		if (mNotificationTask != null) {
			mTextViewVisitDate.setText(Utils.ConvertDateToString(
					mNotificationTask.getEndTime(),
					Constants.CHN_DATE_FORMATER));
			// The hour is formatted as "HH". For example, a task ending at 00:00 gives "00", which
			// parses to 0 and selects morning; one ending at 12:00 gives "12" and selects
			// afternoon.
			String hour = Utils.ConvertDateToString(
					mNotificationTask.getEndTime(), "HH");
			mBtnMorning.setChecked(Utils.str2long(hour) == 0);
			mBtnAfternoon.setChecked(Utils.str2long(hour) != 0);

			if (mNotificationTask.getType().equals("TYPE_RE_EXAM")) {
				mBtnReExam.setChecked(true);
				mBtnVisit.setChecked(false);
			} else {
				mBtnVisit.setChecked(true);
				mBtnReExam.setChecked(false);
			}
		}
	}

	private long getNextMonth() {
		Calendar c1 = Calendar.getInstance();
		c1.add(Calendar.MONTH, 1);// 加一个月
		return c1.getTimeInMillis();
	}

	private void sendReminder() {
		// The date is parsed back from the displayed text, so it is a day value compared against
		// Utils.GetToday.
		long visitDate = Utils.ConvertDatetimeLong(mTextViewVisitDate.getText()
				.toString(), Constants.CHN_DATE_FORMATER);

		if (visitDate < Utils.GetToday()) {
			ShowMessage("随访或复诊时间不能小于今天");
		} else if (!NetworkHelper.isNetworkConnected(getApplicationContext())) // Network
																				// not
																				// connected
			showNetSettingDialog();
		else {
			startProgressDialog(getString(R.string.process_loading_msg));
			new SendReminderTask().execute();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar cal = Calendar.getInstance();

		Date dd = Utils.ConvertDatetime(mTextViewVisitDate.getText()
				.toString(), Constants.CHN_DATE_FORMATER);
		cal.setTime(dd);

		int mYear = cal.get(Calendar.YEAR);
		int mMonth = cal.get(Calendar.MONTH);
		int mDay = cal.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);

	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear is zero-based, so it is padded while below 9. For example, 2 gives "03"
			// and 11 gives "12"; a day of 5 gives "05".
			String mm;
			if (monthOfYear < 9)
				mm = "0" + (monthOfYear + 1);
			else
				mm = String.valueOf(monthOfYear + 1);
			String dd;
			if (dayOfMonth <= 9)
				dd = "0" + dayOfMonth;
			else
				dd = String.valueOf(dayOfMonth);
			// The text written here is later parsed with CHN_DATE_FORMATER, so its layout must
			// match that pattern.
			mTextViewVisitDate.setText(new StringBuilder().append(year)
					.append("年").append(mm).append("月").append(dd).append("日"));
		}
	};

	private class SendReminderTask extends AsyncTask<String, String, Boolean> {
		protected Boolean doInBackground(String... args) {
			NotificationTask task = new NotificationTask();
			// The sender and recipient are encoded as prefixed ids: "doctor" plus the session user
			// id, and "public" plus the patient's server id.
			task.setFrom("doctor"
					+ Utils.long2str(SessionManager
							.getInstance(getApplicationContext()).getSession()
							.getUserId()));
			Long patientServerId = PatientDataManager.getInstance(
					getApplicationContext()).GetServerPatientIdById(mPatientId);
			task.setTo("public" + Utils.long2str(patientServerId));
			task.setType(mBtnVisit.isChecked() ? "TYPE_FOLLOW_UP"
					: "TYPE_RE_EXAM");
			task.setChannel("CHANNEL_SMS");

			// Morning uses the parsed date alone. Afternoon appends 12:00 and parses with the time
			// pattern, which matches the "HH" check used when prefilling.
			long endTime;
			if (mBtnMorning.isChecked()) {
				endTime = Utils.ConvertDatetimeLong(
						mTextViewVisitDate.getText().toString(),
						Constants.CHN_DATE_FORMATER);
			} else {
				endTime = Utils.ConvertDatetimeLong(mTextViewVisitDate
						.getText().toString() + " 12时00分",
						Constants.CHN_TIME_FORMATER);
			}
			task.setEndTime(endTime);
			// When editing, a failed cancel returns false before anything is created. Once the old
			// task is cancelled it is forgotten, so a retry after a failed create only creates.
			if(mNotificationTask!=null)
			{
			    RestResult result = RestClient.cancelNotificationTask(mNotificationTask.getId());
			    if(result==null||!result.getResult())
			        return false;
			    mNotificationTask = null;
			}

			RestResult result = RestClient.createNotificationTask(task);
			if (result != null && result.getResult())
				return true;
			else
				return false;
		}

		/**
		 * Runs on the UI thread. On success it sets RESULT_OK so the caller can refresh, then
		 * closes; on failure the screen stays open for a retry.
		 */
		protected void onPostExecute(Boolean result) {
			stopProgressDialog();
			if (result) {
				ShowMessage("提醒发送成功");
				setResult(RESULT_OK);
				finish();
			} else
				ShowMessage("提醒发送失败");
			return;
		}
	}
}
