/*
 * Shows followed patients as a list, one row per PatientEntity. Each row shows the name, age,
 * gender, a prescription summary and a blood-pressure summary. The two summaries are queried
 * afresh on every bind, keyed by the patient's id, so they reflect stored data at the time the row
 * is drawn. Rows reuse a ViewHolder kept in the view's tag.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.BloodPressureDataManager;
import com.quarator.emr.android.common.data.PrescriptionDataManager;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.client.android.R;

import java.util.List;

/** 
 * @类名：AttendedPatientListAdapter
 * @说明：对已关注的病人列表数据进行绑定，左侧病人列表
 */


public class AttendedPatientListAdapter extends BaseAdapter {
	private List<PatientEntity> mPatientList;
	private Context context;

	public AttendedPatientListAdapter(Context context,
			List<PatientEntity> patients) {
		mPatientList = patients;
		this.context = context;

	}

	@Override
	public int getCount() {
		// A null list reads as empty.
		return mPatientList != null ? mPatientList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mPatientList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view without a holder tag is inflated again rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_attended_patient, null);
			holder.name = (TextView) convertView
					.findViewById(R.id.patient_list_Name);
			holder.age = (TextView) convertView
					.findViewById(R.id.patient_list_age);
			holder.gender = (TextView) convertView
					.findViewById(R.id.patient_list_gender);
			holder.prescription = (TextView) convertView
					.findViewById(R.id.patient_list_prescription);
			holder.bp = (TextView) convertView.findViewById(R.id.patient_list_bp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PatientEntity entity = mPatientList.get(position);
		PatientFull patient = entity.getPatient();
		// getFirstName must not return null, since its length is read. An empty name is replaced
		// by the fixed placeholder text.
		String name = patient.getFirstName();
		if (name.length() == 0) {
			name = "未命名患者";
		}
		holder.name.setText(name);
		holder.gender.setText(patient.getGenderName());
		holder.age.setText(patient.getAge());
		// Both summary strings are fetched by patient id from the data managers each time this row
		// is bound.
		holder.prescription.setText(PrescriptionDataManager.getInstance(context).GetPrescriptionStringByServerPatientId(patient.getId()));
		holder.bp.setText(BloodPressureDataManager.getInstance(context).getPatientBloodPressureSummary(patient.getId()));
		
		return convertView;
	}

	private static class ViewHolder {
		public TextView name;
		public TextView age;
		public TextView gender;
		public TextView prescription;
		public TextView bp;
	};

}
