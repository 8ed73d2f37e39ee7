/*
 * Lists follow requests stored as DoctorPatientEntity rows. Each row shows the patient name,
 * request date and a state label, plus accept and reject buttons and a selection box that appears
 * only in delete mode. Accept or reject checks the network, shows a modal progress dialog and runs
 * auditAttendMessageTask. That task loads the entity by id, sets the new state and sends it to the
 * server. On a successful accept it also fetches and stores the patient profile. Back on the UI
 * thread the dialog is closed. On success the entity is saved and mMessageList is refilled from
 * local storage for the signed-in provider.
 */
package com.quarator.emr.android.doctor.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DoctorPatientEntity;
import com.quarator.emr.android.common.data.DoctorPatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.sync.PatientSyncService;
import com.quarator.emr.android.common.entity.DoctorPatient;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.DialogUtils;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * 这是关注请求的列表适配器，每项有同意、拒绝按钮和删除用的选择框
 */
public class AttendedMessageListAdapter extends BaseAdapter {
	private List<DoctorPatientEntity> mMessageList;
	private ProgressDialog progressDialog = null;
	private Context context;
	/**
	 * The setter does not refresh rows, so callers must call notifyDataSetChanged for the check
	 * boxes to appear or hide.
	 */
	private boolean mShowDelete = false;
	

	public AttendedMessageListAdapter(Context context,
			List<DoctorPatientEntity> messages) {
		mMessageList = messages;
		this.context = context;
	}
	
	
	public boolean isShowDelete() {
		return mShowDelete;
	}

	public void setShowDelete(boolean showDelete) {
		this.mShowDelete = showDelete;
	}

	@Override
	public int getCount() {
		// A null list reads as empty.
		return mMessageList != null ? mMessageList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view with no tag was not built by this adapter, so it is inflated fresh, just like a
		// missing view.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_attended_message, null);
			holder.tvPatientName = (TextView) convertView
					.findViewById(R.id.tv_patient_name);
			holder.tvAttendDate = (TextView) convertView
					.findViewById(R.id.tv_attend_date);
			holder.btnAttendState =(Button) convertView.findViewById(R.id.btn_attend_state);
			holder.tvGroupName = (TextView)convertView.findViewById(R.id.tv_group_name);
			holder.rlGroup = (RelativeLayout)convertView.findViewById(R.id.rl_group);
			
			holder.btnAccept = (Button) convertView
					.findViewById(R.id.btn_accept);
			holder.btnReject = (Button) convertView
					.findViewById(R.id.btn_reject);
			
			holder.btnSelect = (CheckBox)convertView.findViewById(R.id.rb_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DoctorPatientEntity entity = mMessageList.get(position);
		DoctorPatient doctorPatient  = entity.getDoctorPatient();
		// The entity's local id is captured for the button handlers, and the task reloads the
		// entity by this id.
		final int id = entity.getId();
		
		String name = "";
		if(doctorPatient != null){
			if(doctorPatient.getPatientInfo() != null){
				 name = doctorPatient.getPatientInfo().getFirstName();	
			}
			
		}
		holder.tvPatientName.setText(name);	
		
		holder.tvAttendDate.setText(Utils.ConvertDateToString(doctorPatient.getRequestTime(),Constants.CHN_DATE_FORMATER));
		
		// 设置GroupName
		holder.tvGroupName.setText(doctorPatient.getStateName());
		// Every state other than 3 gets the green color.
		if(doctorPatient.getState() == 3){// REFUSE
			holder.tvGroupName.setTextColor(context.getResources().getColor(R.color.textstatered));
		}else{
			holder.tvGroupName.setTextColor(context.getResources().getColor(R.color.textstategreen));
		}
		
		holder.btnAttendState.setText(doctorPatient.getStateName());
		
		
		// 只有flag=1时分组布局可见
		holder.rlGroup.setVisibility(entity.getFlag()==1?View.VISIBLE:View.GONE);
		// In state 1 the accept and reject buttons show and the state label hides. In any other
		// state only the label shows, so exactly one of the two appears.
		holder.btnAttendState.setVisibility(doctorPatient.getState() != 1?View.VISIBLE:View.GONE);
		holder.btnAccept.setVisibility(doctorPatient.getState() == 1?View.VISIBLE:View.GONE);
		holder.btnReject.setVisibility(doctorPatient.getState() == 1?View.VISIBLE:View.GONE);
		
		holder.btnSelect.setVisibility(mShowDelete?View.VISIBLE:View.GONE);
		// The check mark is restored from the entity on each bind, and the listener below writes
		// changes back to it. A recycled row's listener is removed first, so restoring the mark
		// does not write to the row's previous item.
		holder.btnSelect.setOnCheckedChangeListener(null);
		holder.btnSelect.setChecked(entity.isSelected());
		
		
		// 设置监听
		holder.btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 同意后ATTEND
				auditAttendedMessage(id, 2);
				
				
			}
		});

		holder.btnReject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rejecting sends state 3, the same value that colors the group label red.
				auditAttendedMessage(id, 3);

			}
		});
		
		holder.btnSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The selection is written to the entity, not the view, so it follows the item
				// when rows are recycled.
				entity.setSelected(isChecked);
				
			}
		});

		return convertView;
	}

	/**
	 * When offline, this shows the network-settings dialog and returns without sending anything.
	 * Otherwise the progress dialog stays up until handleSendAttendMessage runs.
	 */
	private void auditAttendedMessage(int id, int state) {
		// 通过设置message的STATE实现
		if (!NetworkHelper.isNetworkConnected(context)) {
			DialogUtils.showNetSettingDialog(context);
			return;
		}

		startProgressDialog("发送请求中，请稍候...");
		// The id and state arrive in doInBackground as params[0] and params[1].
		new auditAttendMessageTask()
				.execute(id, state);
	}

	
	/**
	 * doInBackground runs off the UI thread. The loaded entity is kept in a field so that
	 * onPostExecute can pass it to handleSendAttendMessage.
	 */
	private class auditAttendMessageTask extends AsyncTask<Integer, String, RestResult> {
        DoctorPatientEntity entity = new DoctorPatientEntity();
        protected RestResult doInBackground(Integer... params) {
            entity = DoctorPatientDataManager.getInstance(context).GetDoctorPatientEntityById(params[0]);
            // Returning null means handleSendAttendMessage only closes the dialog, with no alert
            // and no save.
            if(entity == null || entity.getDoctorPatient() == null){
            	return null;
            }
           
            DoctorPatient doctorPatient = entity.getDoctorPatient();
            // The new state is set on the object that is then sent to the server.
            doctorPatient.setState(params[1]);
            
            RestResult result = RestClient.confirmFollow(doctorPatient);
            
            // 如果state == REFUSE，不需要更新本地病人，如果为ATTEND需要拉取病人信息
            if(params[1] == 2){
            	// The profile is fetched only after the confirm call succeeds. If the fetch fails,
            	// local patient data stays unchanged, and the returned result still reports the
            	// confirm outcome.
            	if(result.getResult()){
                	 RestResult restResult =  RestClient.getPatientProfileById(entity.getDoctorPatient().getPatientId());
                	 if(restResult.getResult()){
                		 PatientFull tabPatientFullEntity = (PatientFull)restResult.getRestEntity();
                		 if(tabPatientFullEntity != null){
                			 PatientSyncService patientSyncService = new PatientSyncService(context);
                             patientSyncService.Sync2Local(tabPatientFullEntity);
                		 }
                		 
                	 }
                 }
            	
            }
            
            // The confirm result is returned, not the profile fetch result, so only the confirm
            // decides whether the entity is saved.
            return result;
        }

        /**
         * This runs on the UI thread, so the dialog and the list can be touched here.
         */
        protected void onPostExecute(RestResult result) {
           
            handleSendAttendMessage(result,entity) ;
        }
    }

	
	

	

	private void handleSendAttendMessage(RestResult result,DoctorPatientEntity entity) {
		// The dialog is closed first, whatever the outcome.
		stopProgressDialog();
		if (result != null) {
			if (result.getResult()) {
				// 成功后更新状态
				DoctorPatientDataManager.getInstance(context).ModifyDoctorPatient(entity);

				
				// Clearing and refilling keeps the same list object the adapter was given, so
				// anyone holding it sees the new contents.
				mMessageList.clear();
				long providerId = SessionManager.getInstance(context).getSession().getUserId();
				mMessageList.addAll(DoctorPatientDataManager.getInstance(context).GetDoctorPatientListByProviderId(
						providerId));
				this.notifyDataSetChanged();
			} else {
				// The failure text comes from the string resource whose id the result carries.
				DialogUtils.showAlert(context, context.getText(result.getMsgID()).toString());

			}
		}
	}

	public void startProgressDialog(String msg) {
		// The message is set only when the dialog is created. stopProgressDialog drops it, so each
		// new start builds a fresh dialog with the new text.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);

			// The dialog cannot be cancelled, so the user stays blocked until the task reports
			// back.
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

	private static class ViewHolder {
		public TextView tvPatientName;
		public TextView tvAttendDate;
		public Button btnAttendState;
		public Button btnAccept;
		public Button btnReject;
		public TextView tvGroupName;
		public RelativeLayout rlGroup;
		public CheckBox btnSelect;
		
	};

}
