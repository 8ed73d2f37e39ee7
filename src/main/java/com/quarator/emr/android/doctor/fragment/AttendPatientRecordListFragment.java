/*
 * Shows one patient's records below a header that summarizes the patient, with the patient id read
 * from the hosting AttendedPatientInfoActivity in onCreate. onCreateView builds the list, adds the
 * header and adapter, and loads data through showPatient only when that id is positive.
 * showPatient reads the patient and its records from the local data managers, fills the header
 * fields, refills the shared record list in RecordComparator order and notifies the adapter.
 * Tapping a record row opens MyRecordActivity for that record's id.
 */
package com.quarator.emr.android.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.util.comparator.RecordComparator;
import com.quarator.emr.android.doctor.activity.AttendedPatientInfoActivity;
import com.quarator.emr.android.doctor.activity.MyRecordActivity;
import com.quarator.emr.android.doctor.adapter.RecordListPAdapter;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 患者病历列表Fragment
 */
public class AttendPatientRecordListFragment extends Fragment {

    private View mOwnView;
    private ListView mlstRecords;
    /**
     * Copied from the host in onCreate; onCreateView loads data only when this is greater than
     * zero.
     */
    private int mPatientID;

    /**
     * Shared with mAdapter, and row N of the list (after the header) is element N - 1 here, so it
     * must only be refilled in place.
     */
    List<RecordEntity> mRecords = new ArrayList<RecordEntity>();

    RecordListPAdapter mAdapter;
    private View mHeader;

    /**
     * Set in onCreate by casting getActivity(), so hosting this fragment in any other activity
     * throws ClassCastException there.
     */
    private AttendedPatientInfoActivity patientInfoActivity = null;

    public enum ListRefreshMode {
        ListPull, MoreClick, Manual, None
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        patientInfoActivity = (AttendedPatientInfoActivity) getActivity();
        mPatientID = patientInfoActivity.getPatientId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 FlurryAgent.logEvent("加载病历列表Fragment");
        mOwnView = inflater.inflate(R.layout.activity_attended_patient_record_list, container, false);

        mlstRecords = (ListView) mOwnView.findViewById(R.id.lstdocs);

        // Inflated without a parent and added before setAdapter, the order older ListView versions
        // require for header views.
        mHeader = inflater.inflate(R.layout.listheader_codp, null);
        mlstRecords.addHeaderView(mHeader);

        // The adapter wraps mRecords itself, so showPatient refills that same list and notifies the
        // adapter instead of replacing it.
        mAdapter = new RecordListPAdapter(patientInfoActivity, mRecords);
        mlstRecords.setAdapter(mAdapter);
        mlstRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the header view
                if (position > 0) {
                    // The header shifts adapter positions by one: tapping position 1 opens
                    // mRecords.get(0), the newest-sorted first record.
                    RecordEntity re = mRecords.get(position - 1);

                    Intent i = new Intent();
                    i.setClass(patientInfoActivity, MyRecordActivity.class);
                    i.putExtra("record_id", re.getId());
                    startActivity(i);
                }

            }
        });
        // With an id of zero or less, the header stays unfilled and the list stays empty.
        if (mPatientID > 0) {
            showPatient();
        }
        return mOwnView;
    }

    public void setPatient(PatientFull p) {
         
    }

    /**
     * Needs onCreateView to have run first, since it writes into mHeader and notifies mAdapter; it
     * also relies on the patient entity existing for mPatientID.
     */
    public void showPatient() {
        PatientDataManager pdm = PatientDataManager.getInstance(patientInfoActivity);
        PatientEntity pe = pdm.GetPatientEntityById(mPatientID);
        PatientFull p = pe.getPatient();

        TextView tv;
        tv = (TextView) mHeader.findViewById(R.id.tv_gender);
        tv.setText(p.getGenderName());

        tv = (TextView) mHeader.findViewById(R.id.tv_weight);
        // A zero weight shows as empty text; other values are truncated, not rounded, so 72.8
        // shows as "72kg".
        if (p.getWeight() != 0) {
            tv.setText(((int) p.getWeight()) + "kg");
        } else {
            tv.setText("");
        }

        tv = (TextView) mHeader.findViewById(R.id.tv_height);
        if (p.getHeight() != 0) {
            tv.setText(((int) p.getHeight()) + "cm");
        } else {
            tv.setText("");
        }

        tv = (TextView) mHeader.findViewById(R.id.tv_age);
        tv.setText(p.getAge());

        tv = (TextView) mHeader.findViewById(R.id.tv_smoking);
        // Boolean flags are shown as the Chinese words for yes and no.
        tv.setText(p.isSmoking() ? "是" : "否");

        tv = (TextView) mHeader.findViewById(R.id.tv_diabetes);
        tv.setText(p.isDiabetes() ? "是" : "否");

        RecordDataManager rdm = RecordDataManager.getInstance(patientInfoActivity);

        // Cleared and refilled rather than replaced, so the adapter's reference stays valid and
        // repeated calls do not append duplicates.
        mRecords.clear();
        List<RecordEntity> records = rdm.GetRecordListByPatientId(mPatientID);
        mRecords.addAll(records);
        Collections.sort(mRecords, new RecordComparator());

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
