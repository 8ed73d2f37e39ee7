/*
 * Lists the signed-in doctor's attended patients, each tagged with an index header letter that the
 * Sidebar uses, opens a patient's profile on tap and offers deletion from a long-press context
 * menu. onResume calls showMyContacts, which rebuilds mContacts through getContactList and
 * notifies the adapter. Deletion asks for confirmation and then either removes the follow on the
 * server through deleteAttendedPatientTask, when the patient's providerId is 0, or deletes the
 * patient locally through handleDeletePatient. Both paths end by refreshing this list and the
 * host's conversation list. A single ProgressDialog covers the server request.
 */
package com.quarator.emr.android.doctor.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarator.emr.android.common.dao.entity.DoctorPatientEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.DoctorPatientDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.DialogUtils;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.activity.AttendedPatientProfileActivity;
import com.quarator.emr.android.doctor.activity.ChatListActivity;
import com.quarator.emr.android.doctor.activity.PatientActivity;
import com.quarator.emr.android.doctor.adapter.ContactAdapter;
import com.quarator.emr.android.doctor.easemob.widgets.Sidebar;
import com.quarator.emr.client.android.R;
import com.easemob.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 联系人Fragment
 */
public class ContactsFragment extends Fragment {

    private View mOwnView;
    private ListView mlstContacts;
    private ContactAdapter mAdapter;

    /**
     * Item id of the only context menu entry, matched in onContextItemSelected.
     */
    private final int ACTION_DELETE = 1;
    private Sidebar sidebar;

    /**
     * Cast from getActivity() in onCreate; its refreshConversationList is called after every
     * successful delete.
     */
    private ChatListActivity parentActivity = null;

    /**
     * Shared with ContactAdapter and the Sidebar; list positions map straight to indexes since no
     * header is added.
     */
    private ArrayList<PatientEntity> mContacts = new ArrayList<PatientEntity>();

    /**
     * Null whenever no dialog is open; stopProgressDialog resets it so the next start builds a
     * fresh one with its own message.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentActivity = (ChatListActivity) getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mOwnView = inflater.inflate(R.layout.fragment_contacts, container, false);
        mlstContacts = (ListView) mOwnView.findViewById(R.id.lstcontacts);
        sidebar = (Sidebar) mOwnView.findViewById(R.id.sidebar);
        sidebar.setListView(mlstContacts);
        // Makes a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(mlstContacts);
        mAdapter = new ContactAdapter(parentActivity, R.layout.list_patient_c, mContacts, sidebar);
        mlstContacts.setAdapter(mAdapter);
        mlstContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PatientEntity pe = mContacts.get(position);

                Intent i = new Intent();
                i.setClass(parentActivity, AttendedPatientProfileActivity.class);
                i.putExtra("edit_mode", PatientActivity.EditMode.VIEW);
                i.putExtra("patient_id", pe.getId());
                startActivity(i);

            }
        });
        return mOwnView;
    }

    public void showMyContacts() {

        try {
            // If the fragment is detached, getActivity() returns null and the exception is caught
            // and printed instead of propagating.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getContactList();

                    mAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showMyContacts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("请选择您的操作");
        menu.add(0, ACTION_DELETE, 0, "删除");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;
        // Position of the long-pressed row, used directly as an index into mContacts.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        PatientEntity pe = mContacts.get(position);

        switch (item.getItemId()) {
        case ACTION_DELETE:
            deletePatient(pe);
            ret = true;
            break;

        default:
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    private void deletePatient(PatientEntity pe) {
        // Passes the local entity id and the patient's providerId, which decides the delete path
        // after confirmation.
        deletePatient(pe.getId(), pe.getPatient().getProviderId());
    }

    private void deletePatient(final int id, final long providerId) {
        // Re-reads the patient so the confirmation shows the stored first name; if no row is
        // found, no dialog appears.
        PatientEntity deleteEntity = PatientDataManager.getInstance(parentActivity).GetPatientEntityById(id);
        if (deleteEntity != null) {
            new AlertDialog.Builder(parentActivity)
                    .setMessage("确认要删除患者" + deleteEntity.getPatient().getFirstName() + "吗？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A providerId of 0 goes through the server unfollow; any other value
                            // is deleted only from local storage.
                            if (providerId == 0) {
                                deleteAttendedPatient(id);
                            } else {
                                handleDeletePatient(id);
                            }

                        }
                    }).show();
        }
    }

    private void handleDeletePatient(int id) {
        PatientEntity deleteEntity = PatientDataManager.getInstance(parentActivity).GetPatientEntityById(id);
        if (deleteEntity != null) {
            // The state is marked DELETED only for a providerId of 0; otherwise the entity is
            // passed to DeletePatient as read.
            if (deleteEntity.getPatient().getProviderId() == 0) {
                deleteEntity.setState(State.DELETED);
            }

            if (PatientDataManager.getInstance(parentActivity).DeletePatient(deleteEntity)) {

                showMyContacts();

                parentActivity.refreshConversationList();
            } else {
                DialogUtils.showAlert(parentActivity, parentActivity.getText(R.string.delete_patient_fail).toString());
            }
        }
    }

    private void deleteAttendedPatient(int id) {
        // Offline, the network settings dialog is shown and no progress dialog or task is started.
        if (!NetworkHelper.isNetworkConnected(parentActivity)) {
            DialogUtils.showNetSettingDialog(parentActivity);
        } else {
            startProgressDialog("删除中，请稍候...");
            PatientEntity deleteEntity = PatientDataManager.getInstance(parentActivity).GetPatientEntityById(id);
            long providerId = SessionManager.getInstance(parentActivity).getSession().getUserId();
            // params[0] is the session user id and params[1] is the patient's
            // getPatient().getId(), the pair used to look up the doctor-patient link.
            new deleteAttendedPatientTask().execute(providerId, deleteEntity.getPatient().getId());

        }
    }

    private class deleteAttendedPatientTask extends AsyncTask<Long, String, RestResult> {
        /**
         * Written in doInBackground and read in onPostExecute, which runs only after the
         * background step has finished.
         */
        DoctorPatientEntity entity = new DoctorPatientEntity();

        @Override
        protected RestResult doInBackground(Long... params) {
            RestResult result = null;

            // If no link or no link payload is found, the result stays null and onPostExecute only
            // closes the progress dialog.
            entity = DoctorPatientDataManager.getInstance(parentActivity).GetDoctorPatientEntity(params[0], params[1]);
            if (entity != null && entity.getDoctorPatient() != null) {
                result = RestClient.deleteFollow(entity.getDoctorPatient().getId());
            }

            return result;
        }

        @Override
        protected void onPostExecute(RestResult restResult) {

            // Dismissed before any branch so the spinner closes on success, failure and a null
            // result alike.
            stopProgressDialog();

            if (restResult != null) {
                if (restResult.getResult()) {

                    // The local link is removed only after the server reported success, so a
                    // failed request leaves local data untouched.
                    DoctorPatientDataManager.getInstance(parentActivity).DeleteDoctorPatient(entity);

                    // The patient is found by the patient id stored in the link; if none matches,
                    // nothing more is deleted or refreshed.
                    PatientEntity deleteEntity = PatientDataManager.getInstance(parentActivity)
                            .GetPatientEntityByServerId(entity.getDoctorPatient().getPatientId());
                    if (deleteEntity != null) {
                        deleteEntity.setState(State.DELETED);
                        if (PatientDataManager.getInstance(parentActivity).DeletePatient(deleteEntity)) {
                            showMyContacts();

                            parentActivity.refreshConversationList();
                        } else {
                            DialogUtils.showAlert(parentActivity, parentActivity
                                    .getText(R.string.delete_patient_fail).toString());
                        }
                    }
                } else {
                    // The failure text is the string resource whose id the server result carries.
                    DialogUtils.showAlert(parentActivity, parentActivity.getText(restResult.getMsgID()).toString());
                }
            }
        }
    }

    public void startProgressDialog(String msg) {
        // An existing dialog is shown again as it is, so a different msg passed now would not
        // replace its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(parentActivity);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);

            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();

    }

    protected void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * An empty keyword with the session user id fetches every attended patient of the signed-in
     * doctor.
     */
    private void getContactList() {

        long providerId = SessionManager.getInstance(parentActivity).getSession().getUserId();
        List<PatientEntity> contactList = PatientDataManager.getInstance(parentActivity)
                .SearchAttendedPatientListByKeyword("", providerId);

        for (PatientEntity user : contactList) {
            String userName = user.getPatient().getFirstName();
            // An empty name or a leading digit gives "#". Otherwise the first character's pinyin
            // supplies an uppercase letter. Anything outside a–z after lowercasing also becomes "#".
            if (TextUtils.isEmpty(userName) || Character.isDigit(userName.charAt(0))) {
                // For example, a first name "7abc" gets header "#", as does an empty name.
                user.setHeader("#");
            } else {
                user.setHeader(HanziToPinyin.getInstance().get(userName.substring(0, 1)).get(0).target
                        .substring(0, 1).toUpperCase());
                char header = user.getHeader().toLowerCase().charAt(0);
                if (header < 'a' || header > 'z') {
                    user.setHeader("#");
                }
            }
        }
        // 排序
        Collections.sort(contactList, new Comparator<PatientEntity>() {
            @Override
            public int compare(PatientEntity lhs, PatientEntity rhs) {
                // Plain string order on headers puts "#" first, since '#' (0x23) sorts before 'A'
                // (0x41), then "A" through "Z".
                return lhs.getHeader().compareTo(rhs.getHeader());
            }
        });

        // The list is refilled in place because the adapter holds this list; the sidebar reads it
        // through the adapter.
        mContacts.clear();
        mContacts.addAll(contactList);
    }

    /**
     * Builds 100 patient entities, each with a random four-character first name and no other
     * fields set.
     */
    private List<PatientEntity> createDemoData() {
        List<PatientEntity> contactList = new ArrayList<PatientEntity>();

        for (int i = 0; i < 100; i++) {
            PatientEntity entity = new PatientEntity();
            PatientFull patient = new PatientFull();

            patient.setFirstName(Utils.getRandomString(4));

            entity.setPatient(patient);
            contactList.add(entity);
        }

        return contactList;

    }

}
