/*
 * Shows a searchable, pull-to-refresh list of patients and lets the user open, edit or delete one.
 * Typing, the search button, a pull, a result back from PatientActivity, onResume, a successful
 * delete and a chat broadcast while on top all end in searchPatient. It refills the shared
 * mPatientEntityList from PatientDataManager according to mLatestSearchMode and the trimmed
 * keyword, then notifies the adapter that wraps that same list. An integer "filter" extra chooses
 * the mode and title at creation. Item clicks and context-menu choices store the tapped row in
 * mCurrentSelectedPatient before showPatient, modifyPatient or deletePatient read it.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.PatientListAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.android.doctor.common.RTPullListView;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class PatientListActivity extends BaseActivity {
	/**
	 * Picks which PatientDataManager query searchPatient runs; it changes only through
	 * filterPatient.
	 */
	public enum SearchMode {
		ALL,
		MY_PATIENT,
		ATTENDED_PATIENT,
		FAVORITED
	}
	/**
	 * Records what triggered the latest reload; searchPatient calls onRefreshComplete only when
	 * this is ListPull.
	 */
	public enum ListRefreshMode {
		ListPull,
		MoreClick,
		Manual,
		None
	}
	private Button mSearchButton;
	private EditText mSearchKeyword;
	private RTPullListView mPatientList;
	private ListRefreshMode mListRefreshMode = ListRefreshMode.None;
	/**
	 * The adapter is built over this exact list object, so it is cleared and refilled in place;
	 * replacing it would leave the adapter showing stale rows.
	 */
	private List<PatientEntity> mPatientEntityList = new ArrayList<PatientEntity>();
	private PatientListAdapter mPatientAdapter;
	/**
	 * Null until an item click or context-menu choice sets it; showPatient, modifyPatient and
	 * deletePatient read it without a null check.
	 */
	private PatientEntity mCurrentSelectedPatient = null;
	private SearchMode mLatestSearchMode = SearchMode.ALL;
	private TextView mTitle;
	private ImageView mImageArrow;

	private final int ACTION_DELETE = 1;
	private final int ACTION_MODIFY = 2;

	/**
	 * onActivityResult checks both codes, and either one with RESULT_OK reloads the list.
	 */
	private final int REQUEST_CODE_EDIT = 0;
	private final int REQUEST_CODE_NEW = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("加载病历列表Fragment");
		initControls();
		// A missing extra gives -1, and any value of zero or less keeps mode ALL and the layout's
		// title. For example, filter 5 shows favorited patients.
		int filter = getIntent().getIntExtra("filter", -1);
		if (filter > 0) {
			setCurrentView(filter);
		}
	}

	private void initControls(){
		setContentView(R.layout.activity_patient_list);
        mSearchKeyword = (EditText)findViewById(R.id.patient_keyword);
        mSearchKeyword.addTextChangedListener(mTextChangedListener);
        
        // search button
        mSearchButton = (Button)findViewById(R.id.btn_search);
        mSearchButton.setOnClickListener(mListener);
        
        mPatientList = (RTPullListView)findViewById(R.id.patient_list);
        mPatientList.setOnItemClickListener(mListItemListener);
        
        // The adapter shares mPatientEntityList, so searchPatient only has to notify it.
        mPatientAdapter = new PatientListAdapter(this, mPatientEntityList);
        mPatientList.setAdapter(mPatientAdapter);
        mPatientList.setonRefreshListener(mRefreshListener); //设置监听器
        
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mPatientList);
        mTitle = (TextView) findViewById(R.id.tvtitle);
		mImageArrow = (ImageView)findViewById(R.id.image_patient_arrow);
		Button btnAddPatient = (Button)findViewById(R.id.btnaddpatient);
		btnAddPatient.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("点击标题栏添加病历按钮");
				Intent mIntent = new Intent(PatientListActivity.this, PatientActivity.class);
				// This screen is started without a request code, so no result comes back; onResume
				// reloads the list on return.
				mIntent.putExtra("edit_mode", PatientActivity.EditMode.NEW);
				startActivity(mIntent);
			}
		});

		Button btnBack = (Button)findViewById(R.id.btnback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	@Override
	protected void handleBroadcastMessage(String type, String messageJson) {
		// The list is requeried only while this activity is on top; otherwise onResume reloads it
		// when the user comes back.
		if (type.equals(Constants.BROADCAST_TYPE_CHAT_MESSAGE) && Utils.isTopActivity(this, this.getClass().getName())) {
			searchPatient();
		}
	}
	public void searchPatient(){
		// Guards calls made before initControls has found the views.
		if (mSearchKeyword == null || mPatientList == null) {
			return;
		}
		
		String keyword = mSearchKeyword.getText().toString().trim();
		
		mPatientEntityList.clear();
		// The session user id filters the ALL, ATTENDED_PATIENT and FAVORITED queries; the
		// MY_PATIENT query takes only the keyword.
		long providerId = SessionManager.getInstance(this).getSession().getUserId();
		if (mLatestSearchMode == SearchMode.ALL) {
			mPatientEntityList.addAll(PatientDataManager.getInstance(this).SearchPatientListByKeyword(keyword, false, providerId));
		}else if (mLatestSearchMode == SearchMode.ATTENDED_PATIENT) {
			mPatientEntityList.addAll(PatientDataManager.getInstance(this).SearchAttendedPatientListByKeyword(keyword, providerId));
		} else if (mLatestSearchMode == SearchMode.MY_PATIENT) {
			mPatientEntityList.addAll(PatientDataManager.getInstance(this).SearchMyPatientListByKeyword(keyword));
		} else if (mLatestSearchMode == SearchMode.FAVORITED) {
			// The same query as ALL, with the flag set to true to limit the results to favorited
			// patients.
			mPatientEntityList.addAll(PatientDataManager.getInstance(this).SearchPatientListByKeyword(keyword, true, providerId));
		}
		
		
		mPatientAdapter.notifyDataSetChanged();
		// Ends the pull header's refreshing state once the new rows are in.
		if (mListRefreshMode == ListRefreshMode.ListPull) {
			mPatientList.onRefreshComplete();
		}
		
	}
	public void filterPatient(SearchMode mode){
		mLatestSearchMode = mode;
		// setText notifies the text watcher, whose afterTextChanged already runs searchPatient.
		// The mode must therefore be stored first, and the list is then queried once more on the
		// next line.
		mSearchKeyword.setText("");
		searchPatient();
	}
	RTPullListView.OnRefreshListener mRefreshListener = new RTPullListView.OnRefreshListener() {
		 public void onRefresh() {
			// Set before clearing the keyword, so the watcher's search and the one below both
			// complete the pull.
			mListRefreshMode = ListRefreshMode.ListPull;
			mSearchKeyword.setText("");
			searchPatient();
		}
	};
	TextWatcher mTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit requeries at once, and marks the mode as ListPull so onRefreshComplete is
			// called too.
			mListRefreshMode = ListRefreshMode.ListPull;
			searchPatient();
		}
	};
	private void showPatient(){
        Intent mIntent = new Intent(this, PatientActivity.class);
		mIntent.putExtra("edit_mode", PatientActivity.EditMode.VIEW);
		mIntent.putExtra("patient_id", mCurrentSelectedPatient.getId());
		startActivityForResult(mIntent, REQUEST_CODE_EDIT);
	}
	private void modifyPatient(){
		// A provider id of 0 marks a patient that cannot be edited, so an alert is shown instead
		// of opening the editor.
		if (mCurrentSelectedPatient.getPatient().getProviderId() != 0) {
			Intent mIntent = new Intent(this, PatientActivity.class);
			mIntent.putExtra("edit_mode", PatientActivity.EditMode.EDIT);
			mIntent.putExtra("patient_id", mCurrentSelectedPatient.getId());
			startActivityForResult(mIntent, REQUEST_CODE_EDIT);
		} else {
			showAlert("关注的患者不能修改！");
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onResume also reloads after this, so a RESULT_OK reloads the list twice.
		if ((requestCode == REQUEST_CODE_NEW
				|| requestCode == REQUEST_CODE_EDIT)
				&& resultCode == Activity.RESULT_OK) {
			mListRefreshMode = ListRefreshMode.Manual;
			searchPatient();
		}
	}
	private void deletePatient() {
		if (mCurrentSelectedPatient.getPatient().getProviderId() == 0) {		
			showAlert("关注的患者不能删除！");
		} else {
			// The patient is deleted only from the positive button; the negative button just
			// dismisses the dialog.
			new AlertDialog.Builder(this)
			.setMessage("确认要删除患者" + mCurrentSelectedPatient.getPatient().getFirstName() + "吗？")
			.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        }
		    })
			.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	handleDeletePatient();
		        }
		    })
			.show();
		}
	}
	private void handleDeletePatient(){
		// On failure the list is left as it is and an error string is shown.
		if (PatientDataManager.getInstance(this).DeletePatient(mCurrentSelectedPatient)) {
			mListRefreshMode = ListRefreshMode.Manual;
			searchPatient();
		} else {
			this.showAlert(R.string.delete_patient_fail);
		}
	}
	public void refresh(){
		searchPatient();
	}
	@Override
	public void onResume(){
		super.onResume();
		searchPatient();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_search: 
					searchPatient();
					
					break;
			}
		}  
	};
	/**
	 * Row positions include the header, so position 3 maps to index 2 of mPatientEntityList.
	 */
	AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position 0 is the list header
			mCurrentSelectedPatient = mPatientEntityList.get(position - 1);
			showPatient();
		}
		
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, ACTION_MODIFY, 0, "修改");
		menu.add(0, ACTION_DELETE, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The same header offset as in item clicks: position 1 is the first patient, at index 0.
		int position = itemInfo.position - 1;
        
		mCurrentSelectedPatient = mPatientEntityList.get(position);
		boolean result = false;

		switch (item.getItemId())
		{
			case ACTION_DELETE:
				FlurryAgent.logEvent("点击首页病历列表中删除患者选项");
				deletePatient();
				result = true;
				break;
			case ACTION_MODIFY:
				FlurryAgent.logEvent("点击首页病历列表中修改患者选项");
				modifyPatient();
				result = true;
				break;
			default :
				// Menu items this screen did not add go to the base handler.
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	public void setCurrentView(int selectedView) {

		int currentView = selectedView;
		// views 4-7 are filtered variants of the patient list (view 1)
		if (currentView == 4
				|| currentView == 5
				|| currentView == 6
				|| currentView == 7) {
			currentView = 1; 
		}
		Button btnAddPatient = (Button) findViewById(R.id.btnaddpatient);
		// Any value other than 1 or 4 to 7 falls through to default, which changes nothing.
		switch (currentView) {
		case 1:
			// The base title and add button are set first; the checks below then apply the filter
			// and override them.
			mTitle.setText(R.string.patients);
			btnAddPatient.setText(R.string.addpatient);
			btnAddPatient.setVisibility(View.VISIBLE);
			mImageArrow.setVisibility(View.GONE);
			// Each filterPatient reloads the list before the title is replaced. For example, 6
			// maps to case 1, then selects ATTENDED_PATIENT, sets its title and hides the add
			// button.
			if (selectedView == 4) {
				this.filterPatient(SearchMode.MY_PATIENT);
				mTitle.setText("典型病历");
			}
			if (selectedView == 5) {
				this.filterPatient(SearchMode.FAVORITED);
				mTitle.setText("收藏病历");
			}
			if (selectedView == 6) {
				this.filterPatient(SearchMode.ATTENDED_PATIENT);
				mTitle.setText("我的患者");
				btnAddPatient.setVisibility(View.GONE);
			}
			if (selectedView == 7 || selectedView == 1) {
				this.filterPatient(SearchMode.ALL);
				mTitle.setText("所有病历");
			}
			break;
		default:
			break;
		}
	}

}
