/*
 * Lists the patients the signed-in doctor follows, read from the local store, and lets the doctor
 * open one or select several to unfollow. mMessageEntityList is shared with the adapter, and
 * mIsShowDelete switches between browsing and delete mode. Edit clears the selection and enters
 * delete mode. Delete checks the selection and the network, then runs a background task that
 * unfollows each entry on the server and removes it locally. The list is reloaded after that task
 * and whenever a follow broadcast arrives.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quarator.emr.android.common.dao.entity.DoctorPatientEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.DoctorPatientDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.DialogUtils;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.adapter.AttendedMessageListAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.android.doctor.service.MessageService;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class AttendedMessageActivity extends BaseActivity {
    private LinearLayout mActionBar;
    private Button mBackButton;
    private RelativeLayout mCancelButton;
    private RelativeLayout mDeleteButton;
    private Button mEditButton;
    private AttendedMessageListAdapter mMessageAdapter;
    private ListView mMessageList;
    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnback:
                    AttendedMessageActivity.this.finish();
                    return;
                case R.id.btn_edit:
                    // Selection flags are cleared before entering delete mode, so checks left over
                    // from an earlier, cancelled edit cannot be deleted by mistake.
                    for (int i = 0; i < AttendedMessageActivity.this.mMessageEntityList.size(); i++) {
                        AttendedMessageActivity.this.mMessageEntityList.get(i).setSelected(false);
                    }
                    AttendedMessageActivity.this.mIsShowDelete = true;
                    AttendedMessageActivity.this.showDelete();
                    return;
                case R.id.btn_cancel:
                    // Cancel leaves the selection flags as they are. The next edit clears them.
                    AttendedMessageActivity.this.mIsShowDelete = false;
                    AttendedMessageActivity.this.showDelete();
                    return;
                case R.id.btn_delete:
                    AttendedMessageActivity.this.deleteAttendedPatient();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * The adapter holds this same list object, so getAllMessage clears and refills it in place.
     * Assigning a new list here would leave the adapter showing the old one.
     */
    private List<DoctorPatientEntity> mMessageEntityList = new ArrayList<>();
    /**
     * This starts as false so that unboxing it in showDelete never meets null.
     */
    private Boolean mIsShowDelete = false;
    AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            AttendedMessageActivity.this.showPatient(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attended_message);
        this.mBackButton = (Button) findViewById(R.id.btnback);
        this.mBackButton.setOnClickListener(this.mListener);
        this.mEditButton = (Button) findViewById(R.id.btn_edit);
        this.mEditButton.setOnClickListener(this.mListener);
        this.mCancelButton = (RelativeLayout) findViewById(R.id.btn_cancel);
        this.mCancelButton.setOnClickListener(this.mListener);
        this.mDeleteButton = (RelativeLayout) findViewById(R.id.btn_delete);
        this.mDeleteButton.setOnClickListener(this.mListener);
        this.mActionBar = (LinearLayout) findViewById(R.id.rl_action_bar);
        this.mMessageList = (ListView) findViewById(R.id.list_attended_message);
        this.mMessageList.setOnItemClickListener(this.mListItemListener);
        this.mMessageAdapter = new AttendedMessageListAdapter(this, this.mMessageEntityList);
        this.mMessageList.setAdapter(this.mMessageAdapter);
        new MessageService(this).handleFollowChangedCommand();
        // This is called before the first load, so the screen opens in browse mode: action bar
        // hidden and edit button visible.
        showDelete();
        getAllMessage();
    }

    private void showDelete() {
        // The delete action bar shows only in delete mode, and the edit button only outside it.
        this.mActionBar.setVisibility(this.mIsShowDelete ? View.VISIBLE : View.GONE);
        this.mEditButton.setVisibility(this.mIsShowDelete ? View.GONE : View.VISIBLE);
        this.mMessageAdapter.setShowDelete(this.mIsShowDelete);
        this.mMessageAdapter.notifyDataSetChanged();
    }

    private void getAllMessage() {
        this.mMessageEntityList.clear();
        // The signed-in user's id is used as the provider id that the followed-patient entries are
        // looked up by.
        long providerId = SessionManager.getInstance(this).getSession().getUserId();
        this.mMessageEntityList.addAll(DoctorPatientDataManager.getInstance(this).GetDoctorPatientListByProviderId(providerId));
        this.mMessageAdapter.notifyDataSetChanged();
    }

    private void showPatient(int index) {
        // The click position is used directly as an index into mMessageEntityList, so list rows
        // must match entries one to one. The server patient id is mapped to the local id, which is
        // cast to int for the extra. Only accepted patients are stored, so a pending or refused
        // request (local id 0) opens nothing.
        long serverId = this.mMessageEntityList.get(index).getDoctorPatient().getPatientId();
        int patientId = (int) PatientDataManager.getInstance(this).GetLocalPatientIdByServerId(serverId);
        if (patientId == 0) {
            return;
        }
        Intent intent = new Intent(this, AttendedPatientInfoActivity.class);
        intent.putExtra("patient_id", patientId);
        startActivity(intent);
    }

    /**
     * Returns a new list of the selected entries in list order, or an empty list. The flags
     * themselves are left unchanged.
     */
    private List<DoctorPatientEntity> getSelectedPatient() {
        List<DoctorPatientEntity> resultList = new ArrayList<>();
        for (int i = 0; i < this.mMessageEntityList.size(); i++) {
            if (this.mMessageEntityList.get(i).isSelected()) {
                resultList.add(this.mMessageEntityList.get(i));
            }
        }
        return resultList;
    }

    private void deleteAttendedPatient() {
        List<DoctorPatientEntity> selectedList = getSelectedPatient();
        // The empty-selection check comes first, so the network dialog shows only when there is
        // something to delete. The progress dialog opened here is closed in onPostExecute.
        if (selectedList.size() == 0) {
            ShowMessage("请选择要删除的患者！");
        } else if (!NetworkHelper.isNetworkConnected(this)) {
            DialogUtils.showNetSettingDialog(this);
        } else {
            startProgressDialog("删除中，请稍候...");
            // A new task is made for each delete, because an AsyncTask instance can be executed
            // only once.
            new deleteAttendedPatientTask().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void handleBroadcastMessage(String type, String dataArgs) {
        // Broadcasts of any other type are ignored.
        if (type.equals(Constants.BROADCAST_TYPE_FOLLOW)) {
            getAllMessage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("启动关注患者列表");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /** Unfollows the selected patients on the server and removes them locally. */
    private class deleteAttendedPatientTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Holds the entry the loop is working on and is overwritten on each pass.
         */
        DoctorPatientEntity entity = new DoctorPatientEntity();
        /** Read on the UI thread when the task is made, as a broadcast may refill the list meanwhile. */
        List<DoctorPatientEntity> mSelectedList = AttendedMessageActivity.this.getSelectedPatient();

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The flag starts true and turns false on any failed entry, but the loop goes on. With
            // three selected entries where only the second fails, the first and third are removed
            // and false is returned.
            Boolean deleted = true;
            for (int i = 0; i < mSelectedList.size(); i++) {
                this.entity = mSelectedList.get(i);
                // The server call takes the follow relation's id, not the patient id. A null
                // result counts as a failure.
                RestResult result = RestClient.deleteFollow(this.entity.getDoctorPatient().getId());
                if (result != null && result.getResult()) {
                    // The local follow relation is removed first. Then the local patient is found
                    // by its server patient id, marked DELETED and deleted. If there is no local
                    // patient, only the relation is removed.
                    DoctorPatientDataManager.getInstance(AttendedMessageActivity.this).DeleteDoctorPatient(this.entity);
                    PatientEntity deleteEntity = PatientDataManager.getInstance(AttendedMessageActivity.this).GetPatientEntityByServerId(this.entity.getDoctorPatient().getPatientId());
                    if (deleteEntity != null) {
                        deleteEntity.setState(State.DELETED);
                        PatientDataManager.getInstance(AttendedMessageActivity.this).DeletePatient(deleteEntity);
                    }
                } else {
                    deleted = false;
                }
            }
            // An empty selection would skip the loop and return true, but deleteAttendedPatient
            // starts this task only when something is selected.
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is closed before the reload and the result message, so the
            // message is not hidden behind it.
            AttendedMessageActivity.this.stopProgressDialog();
            // Reloads from the local store, so only entries actually deleted disappear from the
            // list; success is told only when every selected entry was deleted.
            AttendedMessageActivity.this.getAllMessage();
            if (result) {
                AttendedMessageActivity.this.ShowMessage("删除成功！");
            } else {
                AttendedMessageActivity.this.showAlert(R.string.delete_patient_fail);
            }
        }
    }
}
