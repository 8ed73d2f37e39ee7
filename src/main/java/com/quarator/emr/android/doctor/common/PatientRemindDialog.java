/*
 * Bottom-styled dialog of patient reminder actions. Each of three buttons dismisses the dialog and
 * opens a reminder screen, passing the patient id as the int extra "patient_id". A cancel button
 * only dismisses. The dialog closes on an outside touch.
 */
package com.quarator.emr.android.doctor.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quarator.emr.android.doctor.activity.MedicationReminderListActivity;
import com.quarator.emr.android.doctor.activity.ReminderHistoryActivity;
import com.quarator.emr.android.doctor.activity.VisitReminderActivity;
import com.quarator.emr.client.android.R;

public class PatientRemindDialog extends Dialog implements View.OnClickListener {

	/**
	 * Used to start the target activities, so it must be able to launch activities.
	 */
	Context mContext;
	private Button mButtonDrugsRemind;
	private Button mButtonVisitRemind;
	private Button mButtonReminderHistory;
	private Button mButtonCancel;
	/**
	 * Left at 0 by the one-argument constructor, so the screens then receive 0 as the patient id.
	 */
	private int mPatientId;

	public PatientRemindDialog(Context context) {
		super(context, R.style.MyDialogStyleBottom);
		mContext = context;
	}

	public PatientRemindDialog(Context context, int patientId) {
		super(context, R.style.MyDialogStyleBottom);
		mContext = context;
		mPatientId = patientId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain all four button ids. A missing one makes findViewById return
		// null and the setOnClickListener call fail.
		setContentView(R.layout.dialog_patient_profile_context_menu);

		mButtonDrugsRemind = (Button) findViewById(R.id.btn_send_drugs_remind);
		mButtonDrugsRemind.setOnClickListener(this);

		mButtonVisitRemind = (Button) findViewById(R.id.btn_send_visit_remind);
		mButtonVisitRemind.setOnClickListener(this);

		mButtonReminderHistory = (Button) findViewById(R.id.btn_view_reminder_history);
		mButtonReminderHistory.setOnClickListener(this);

		mButtonCancel = (Button) findViewById(R.id.btn_cancel);
		mButtonCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_send_drugs_remind: {
			// The dialog is dismissed before navigating, so it does not stay over the new screen.
			dismiss();
			Intent drugsIntent = new Intent();
			drugsIntent.setClass(mContext, MedicationReminderListActivity.class);
			// Target activities read the id under the key "patient_id" as an int.
			drugsIntent.putExtra("patient_id", mPatientId);
			mContext.startActivity(drugsIntent);
			break;
		}

		case R.id.btn_send_visit_remind: {
			dismiss();
			Intent i = new Intent();
			i.setClass(mContext,
					VisitReminderActivity.class);
			i.putExtra("patient_id", mPatientId);
			mContext.startActivity(i);
			break;
		}

		case R.id.btn_view_reminder_history: {
			dismiss();
			Intent j = new Intent();

			j.setClass(mContext,
					ReminderHistoryActivity.class);
			j.putExtra("patient_id", mPatientId);
			mContext.startActivity(j);
			break;
		}

		case R.id.btn_cancel:
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void show() {
		// 点击Dialog外部区域时关闭Dialog
		this.setCanceledOnTouchOutside(true);
		// Outside-touch cancel is set again on every show, before the dialog appears.
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
