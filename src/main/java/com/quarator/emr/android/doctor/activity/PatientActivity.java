/*
 * Shows one patient's basic data in a header above that patient's record list, and lets the doctor
 * view, edit or create the patient and open, add, change or delete records. A mode value read from
 * the intent or saved state drives switchEditMode, which enables the header inputs and updates
 * mEditMode. The button handlers, the back key and the save path all branch on that mode. Saving
 * reads the header fields, validates them with isPatientInfoValid and writes through
 * PatientDataManager. It then either finishes the activity at once or, on Wi-Fi, runs
 * SyncDataTask, which uploads unsynced local data and then finishes.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarator.emr.android.common.dao.entity.BaseDataEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.sync.SyncManager;
import com.quarator.emr.android.common.entity.BaseEntity;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.common.util.comparator.RecordComparator;
import com.quarator.emr.android.common.widgets.CustomDatePickerDialog;
import com.quarator.emr.android.doctor.adapter.RecordListAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** 查看/修改/新增 病人 */
public class PatientActivity extends BaseActivity 
{
	/**
	 * Header field holding the external ID, filled from getExternalID and saved with
	 * setExternalID.
	 */
	private EditText		    mID;
	private EditText 			mCell;
	private TextView 			mVisitDate;
	private EditText 			mName;
	private TextView 			mGender;
	private TextView 			mBirthday;
	private ListView 			mRecordList;
	private LinearLayout 		mHeaderView;
	private Button 				mAddRecordButton;
	private Button 				mFavorite;
	private Button 				mDelPatient;
	private Button 				mEditSave;
	private Button 				mbtnBirthday;
	private Button 				mbtnGender;
	/**
	 * 0 when the intent has no id, as for a new patient; replaced by the new id once AddPatient
	 * succeeds, so later record screens receive a real patient id.
	 */
	private int        			mPatientId;
	/**
	 * Loaded patient entity; handleDeletePatient deletes it and savePatient reloads it after each
	 * successful save.
	 */
	private PatientEntity 		mPatient;
	/**
	 * Holds one of the EditMode values; switchEditMode and savePatient change it, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private int         		mEditMode;
	private RecordListAdapter 	mRecordAdapter;
	/**
	 * Passed to RecordListAdapter; ShowRecordList refills this same instance instead of replacing
	 * it, then notifies the adapter.
	 */
	private List<RecordEntity> 	mRecordEntityList = new ArrayList<RecordEntity>();
	/**
	 * Set by a list click or by the context menu before the view, modify, history and delete paths
	 * read it.
	 */
	private RecordEntity 		mCurrentSelectedRecord = null;

	/**
	 * Item ids for the record context menu, matched in onContextItemSelected.
	 */
	private final int ACTION_DELETE    = 1;
	private final int ACTION_MODIFY    = 2;
	
	/**
	 * onActivityResult reloads the record list for either request code.
	 */
	private final int REQUEST_CODE_EDIT = 0;
    private final int REQUEST_CODE_NEW  = 1;
	/**
	 * Current favourite state shown on the button; savePatient writes it into the patient.
	 */
	private boolean isFavorite;
	
	/**
	 * Set only by the favourite button; once true, leaving asks whether to save, even in view
	 * mode.
	 */
	private boolean mFavoriteChanged; // 标记是否点击了"收藏病历按钮"
	
	/**
	 * Pixel size used for the bounds of every compound icon; set in initView before setFavorite
	 * uses it.
	 */
	private int mButtonImageDimen;
	
	/**
	 * Values passed as the "edit_mode" extra to this activity and to EditRecordActivity.
	 */
	public static class EditMode
	{
		public static int NEW = 1;
		public static int EDIT = 2;
		public static int VIEW = 3;
		public static int NONE = 0;
	}
	
	/**
	 * The same numbers are the dialog ids given to showDialog, so onDateSet can tell which field
	 * to fill.
	 */
	private int mDateDialogFlag; // 1:birthday, 2:visitday
	/**
	 * Gender chosen in the dialog but not yet confirmed.
	 */
	private String mSelectedGender = "";

	/**
	 * Reads the mode and patient id from the intent, which default to VIEW and 0. Saved state
	 * overrides them. A NEW patient gets an empty form, and the other modes load stored data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mEditMode = getIntent().getIntExtra("edit_mode", EditMode.VIEW);
		mPatientId = getIntent().getIntExtra("patient_id", 0);
		
		//Restore mode for Orientation Changing
		if(savedInstanceState!=null)
		{
			// getInt returns 0 for a missing key, and 0 is EditMode.NONE; the keys are written in
			// onSaveInstanceState.
			mEditMode=savedInstanceState.getInt("edit_mode");
			mPatientId = savedInstanceState.getInt("patient_id");
		}
		
		// Must come before showPatientData, because setViewData writes into the header views that
		// initView looks up.
		initView();

		if (mEditMode == EditMode.VIEW || mEditMode == EditMode.EDIT)
		{
			// 查看或编辑病人信息
			this.showPatientData(); // 显示病人的基本信息和病历列表
		}
	}
	
	/**
	 * Builds the layout, wires every button to mListener, puts the patient header at the top of
	 * the record list and sets the initial edit state.
	 */
	private void initView()
	{
		
		setContentView(R.layout.activity_patient);
		mAddRecordButton = (Button)findViewById(R.id.btnaddcod);
		mAddRecordButton.setOnClickListener(mListener);
		mDelPatient = (Button)findViewById(R.id.btndelcod);
		mDelPatient.setOnClickListener(mListener);
		mEditSave = (Button)findViewById(R.id.btneditsave);
		mEditSave.setOnClickListener(mListener);
		mFavorite = (Button)findViewById(R.id.btnfavorite);
		mFavorite.setOnClickListener(mListener);
		
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(mListener);

		mRecordList = (ListView)findViewById(R.id.lstcod);
		mRecordList.setOnItemClickListener(mListItemListener);
		// Long-pressing a row now reaches onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(mRecordList);
		
		mHeaderView = (LinearLayout) LayoutInflater.from(PatientActivity.this)
				.inflate(R.layout.patient_header, null);

		// Not selectable and always at list position 0, so list positions run one ahead of adapter
		// positions; it is added before setAdapter, which older Android ListViews require.
		mRecordList.addHeaderView(mHeaderView, null, false);
		mRecordAdapter = new RecordListAdapter(getApplicationContext(), mRecordEntityList);
		mRecordList.setAdapter(mRecordAdapter);

		// The patient fields live in the inflated header, so they are found through mHeaderView
		// rather than the activity layout.
		mID = (EditText) mHeaderView.findViewById(R.id.tvcategory); 
		mCell = (EditText) mHeaderView.findViewById(R.id.tvcell); 
		mVisitDate = (TextView) mHeaderView.findViewById(R.id.tvvisitday); 
		mName = (EditText) mHeaderView.findViewById(R.id.tvname); 
		mGender = (TextView) mHeaderView.findViewById(R.id.tvgender); 
		mBirthday = (TextView) mHeaderView.findViewById(R.id.tvbirthday); 
		mbtnBirthday = (Button) mHeaderView.findViewById(R.id.btnbirthday);
		mbtnBirthday.setOnClickListener(mListener);
		mbtnGender = (Button) mHeaderView.findViewById(R.id.btngender);
		mbtnGender.setOnClickListener(mListener);
		
		// Giving a date field focus opens its picker, like a click would.
		mBirthday.setOnFocusChangeListener(mFocusChangeListener);
		mVisitDate.setOnFocusChangeListener(mFocusChangeListener);
		mVisitDate.setOnClickListener(mListener);
		
		// For NEW the title is set after switchEditMode(true), replacing the edit title that call
		// sets.
		if(mEditMode == EditMode.NEW)
		{
			this.switchEditMode(true);
	    	TextView titleView = (TextView)findViewById(R.id.tvtitle);
	    	titleView.setText(R.string.title_patient_add);
		}
		else if (mEditMode == EditMode.EDIT)
	    {
		  this.switchEditMode(true);
	    }
		else
	    {
		  this.switchEditMode(false);
	    }
		// Add and delete icons are 0.763 times as wide as tall, and the favourite icon is square;
		// for example a 40px dimension gives a 30x40 icon, since 40*0.763 = 30.52 is truncated.
		mButtonImageDimen=(int)getResources().getDimension(R.dimen.buttondrawablecompound);
        Drawable d=getResources().getDrawable(R.drawable.addcod);
        d.setBounds(0, 0, (int)(mButtonImageDimen*0.763), mButtonImageDimen);
        mAddRecordButton.setCompoundDrawables(null,d,null,null);
        d=getResources().getDrawable(R.drawable.delpatient);
        d.setBounds(0, 0, (int)(mButtonImageDimen*0.763), mButtonImageDimen);
        mDelPatient.setCompoundDrawables(null,d,null,null);
		d=getResources().getDrawable(R.drawable.favorite);
        d.setBounds(0, 0, mButtonImageDimen, mButtonImageDimen);
        mFavorite.setCompoundDrawables(null,d,null,null);		
        if (mEditMode == EditMode.EDIT || mEditMode == EditMode.NEW) {
			mID.requestFocus();
		}
        
	}

	/**
	 * Enables or disables every header input, recolours it, relabels the edit/save button and
	 * title, and updates mEditMode. While editing the button is hidden, so changes are saved
	 * through the back dialog or by adding a record.
	 */
	private void switchEditMode(boolean needEdit)
	{
		int textColor;
		if (needEdit)
		{
			mEditSave.setText(R.string.save); 
			mEditSave.setVisibility(View.GONE);
			textColor = getResources().getColor(R.color.blue);
	    	TextView titleView = (TextView)findViewById(R.id.tvtitle);
	    	titleView.setText(R.string.editpatient);
	    	mID.requestFocus();
		}
		else
		{
			mEditSave.setText(R.string.edit); 
			mEditSave.setVisibility(View.VISIBLE);
			textColor = getResources().getColor(R.color.black);
	    	TextView titleView = (TextView)findViewById(R.id.tvtitle);
	    	titleView.setText(R.string.patientdetail);
		}

		mID.setEnabled(needEdit);
		mID.setTextColor(textColor);
		mVisitDate.setEnabled(needEdit);
		mVisitDate.setTextColor(textColor);
		mName.setEnabled(needEdit);
		mName.setTextColor(textColor);
		mGender.setEnabled(needEdit);
		mGender.setTextColor(textColor);
		mBirthday.setEnabled(needEdit);
		mBirthday.setTextColor(textColor);
		mbtnBirthday.setEnabled(needEdit);
		mbtnGender.setEnabled(needEdit);
		mCell.setEnabled(needEdit);
		mCell.setTextColor(textColor);

	    // From NEW or EDIT only turning editing off changes the mode (to VIEW), so NEW stays NEW
	    // while editing and savePatient still adds. From any other mode, true gives EDIT and false
	    // gives VIEW.
	    if(mEditMode == EditMode.NEW || mEditMode == EditMode.EDIT)
	    {
	    	if(!needEdit)
	    		mEditMode = EditMode.VIEW;
	    }
	    else
	    {
	    	mEditMode = needEdit ? EditMode.EDIT : EditMode.VIEW;
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu is registered only on the ListView, whose long-press
		// info is an AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Position 0 is the header view and the "add past history" row has no record, so neither
		// gets a record menu; only real record rows get modify and delete.
		if (info.position > 0 && mRecordAdapter.getItem(info.position - 1) != null)	  
		{
		      menu.setHeaderTitle("请选择您的操作");
		      menu.add(Menu.NONE, ACTION_MODIFY, Menu.NONE, "修改"); 
		      menu.add(Menu.NONE, ACTION_DELETE, Menu.NONE, "删除"); 
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Describes the long-pressed row; its position includes the header at 0.
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean ret;
		int position = adapterContextMenuInfo.position;
		// Row 0 of the list is the inflated patient header, so list rows start at position 1; the
		// adapter maps them to records past its "add past history" row.
		mCurrentSelectedRecord = (RecordEntity) mRecordAdapter.getItem(position - 1);		
		switch (item.getItemId())
		{
		default:
			ret = super.onContextItemSelected(item);
			break;
		// deleteRecord only opens a confirmation; the delete itself runs later and reads
		// mCurrentSelectedRecord, so that field must still hold this record then.
		case ACTION_DELETE :
			FlurryAgent.logEvent("点击患者详情界面删除病程列表项");
			deleteRecord();
			ret = true;
			break;
		case ACTION_MODIFY :
			FlurryAgent.logEvent("点击患者详情界面修改病程列表项");
			modifyRecord();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * For a patient not yet stored, saves first so the past-history screen gets a real patient id,
	 * then opens it with the category and the nHistory flag.
	 */
	private void addRecord(int nHistory){
		if (mEditMode == EditMode.NEW)
		{
			// 新建病人，则保存病人信息记录
			if (this.savePatient() == false)
			{
				showAlert(R.string.save_fail);
				return;
			}
		}
		
		Intent mIntent = new Intent(this, DocInCategoryActivity.class);
		mIntent.putExtra("patient_id", mPatientId);
		mIntent.putExtra("category", "既往史");
		mIntent.putExtra("recordhistory", nHistory);

        // The request code makes onActivityResult reload the records when that screen returns.
        startActivityForResult(mIntent, REQUEST_CODE_NEW);
		
	}
	
	/**
	 * Maps a clicked list position to an action. Without a history row the position is first
	 * shifted down by one. For example, with no history, a click at 1 becomes 0 and calls
	 * addRecord(1), and a click at 2 becomes 1 and opens record 0. With history, a click at 1
	 * opens record 0 as the history record, and a click at 2 opens record 1.
	 */
	AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() 
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
			 if(!mRecordAdapter.hasHistory()){
                 position--;
			 } 
			 if(position == 0)
			 {
                addRecord(1);
			 }
			 else if (mRecordAdapter.hasHistory() && position == 1){					
                 mCurrentSelectedRecord = mRecordEntityList.get(position-1);
                 showHistoryRecord(mCurrentSelectedRecord);
			 }
			 else 
			 {
                mCurrentSelectedRecord = mRecordEntityList.get(position - 1);
				showRecordDetail();
			 }
		}
	};

	/**
	 * Opens the past-history screen for an existing record, using the edit request code so the
	 * list reloads afterwards.
	 */
	protected void showHistoryRecord(RecordEntity rec)  {
		Intent mIntent = new Intent(this, DocInCategoryActivity.class);
		mIntent.putExtra("patient_id", mPatientId);
		mIntent.putExtra("record_id", rec.getId());
		mIntent.putExtra("category", "既往史");
		mIntent.putExtra("recordhistory", 1);

        startActivityForResult(mIntent, REQUEST_CODE_EDIT);
	}

	/**
	 * Dispatches every button and the visit-date field by view id.
	 */
	View.OnClickListener mListener = new View.OnClickListener()
	{
		public void onClick(View v)
	    {
	        switch(v.getId())
	        {
	        case R.id.btnaddcod :
	        	FlurryAgent.logEvent("点击患者详情界面增加病历按钮");
	        	addRecord();
	        	break;
	        case R.id.btndelcod :
	        	FlurryAgent.logEvent("点击患者详情界面删除病历按钮");
	        	delPatient();
	        	break;
	        case R.id.btneditsave :
	        	FlurryAgent.logEvent("点击患者详情界面保存病历按钮");
	        	// Saves only when editing. After a successful save savePatient sets EDIT, so
	        	// switchEditMode(false) drops to VIEW. If validation fails in NEW mode the mode
	        	// stays NEW, switchEditMode(true) runs and editing continues.
	        	if (mEditMode == EditMode.EDIT || mEditMode == EditMode.NEW)
	        	{
	        		submitChange();
	        	}
	        	switchEditMode(mEditMode == EditMode.EDIT ? false : true);
	        	break;
	        case R.id.btnback :
	        	// Same check as onKeyDown: unsaved edits or a favourite toggle ask before leaving.
	        	if(mEditMode == EditMode.EDIT || mEditMode == EditMode.NEW || mFavoriteChanged) {
	        		showSaveConfirmationDialog();
	        	} else {
	        		finish();
	        	}
	        	break;
	        case R.id.btnfavorite :
	        	FlurryAgent.logEvent("点击患者详情界面收藏病历按钮");
	        	// Only the button and isFavorite change here; the stored patient gets the flag
	        	// when savePatient runs.
	        	mFavoriteChanged = true;
	        	setFavorite(!isFavorite);
	        	break;
	        case R.id.btnbirthday :
				// Hides the soft keyboard before the dialog opens.
				Utils.hideBoard(PatientActivity.this);
	        	mDateDialogFlag = 1;
	        	// onCreateDialog builds dialog 1 from the current birthday text.
	        	showDialog(1);
	        	break;
	        case R.id.btngender :
	        	Utils.hideBoard(PatientActivity.this);
	        	showGenderDialog();
	        	break;
	        case R.id.tvvisitday :
	        	mDateDialogFlag = 2;
	        	showDialog(2);
	        	break;
	        }
	    }
	};

	/**
	 * Opens the matching date picker when a date field gains focus, setting the same flag as a
	 * click.
	 */
	View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() 
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			switch(v.getId())
	        {
	        case R.id.tvbirthday :
	        	if(hasFocus)
	        	{
	        		mDateDialogFlag = 1;
		        	showDialog(1);
	        	}
	        	break;
	        case R.id.tvvisitday :
	        	if(hasFocus)
	        	{
	        		mDateDialogFlag = 2;
		        	showDialog(2);
	        	}
	        	break;
	        }
		}
	};
	// 出生日期、就诊日期
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() 
	{
	        // monthOfYear is zero-based, so 1 is added and one-digit months and days get a leading
	        // zero. For example, month index 2 and day 5 give "03" and "05", and index 10 and day
	        // 15 give "11" and "15". The text then matches the yyyy-MM-dd pattern that
	        // isPatientInfoValid and onCreateDialog parse.
	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) 
	      {
			int mYear = year;
			String mm, dd;
			if(monthOfYear<=8) {
				mm = "0"+(monthOfYear+1);
			} else {
				mm = String.valueOf(monthOfYear+1);
			}
			if(dayOfMonth<=9) {
				dd = "0"+dayOfMonth;
			} else {
				dd = String.valueOf(dayOfMonth);
			}
	        // Birthday when the flag is 1; any other value fills the visit date.
	        if(mDateDialogFlag == 1) {
	        	mBirthday.setText(new StringBuilder()
	                .append(mYear).append("-")
	                .append(mm).append("-").append(dd).toString());
	        	
	        }
	        else {
	            mVisitDate.setText(new StringBuilder()
	                    .append(mYear).append("-")
	                    .append(mm).append("-").append(dd).toString());
	        }
	        }
	    };
	    
	// 性别选择框
	private void showGenderDialog()
	{
		// Offers the two gender choices in a single-choice dialog and writes the confirmed one
		// into mGender.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("请选择性别");
		final String[] sex = {"男","女"};
		int selectGenderIndex=-1;
		// "男" preselects item 0, any other non-empty text item 1, and empty text none (-1).
		if(!mGender.getText().toString().equals(""))
		{
			if(mGender.getText().toString().equals("男"))
				selectGenderIndex=0;
			else
				selectGenderIndex=1;
		}
		// Resetting to the preselection drops a choice left over from an earlier cancelled dialog.
		mSelectedGender = selectGenderIndex < 0 ? "" : sex[selectGenderIndex];
		builder.setSingleChoiceItems(sex, selectGenderIndex, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				mSelectedGender=sex[which];				
			}
		});	
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Confirming without tapping an item keeps the preselected gender (empty when none).
				mGender.setText(mSelectedGender);
				dialog.cancel();		
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel leaves the gender text as it was.
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	
	// 显示病人基本信息和病人病程列表
	private void showPatientData()
	{	
		//读取数据库
		mPatient = PatientDataManager.getInstance(this).GetPatientEntityById(mPatientId);
		
		// The patient's data sits inside the entity; without it an alert is shown and the header
		// stays empty.
		PatientFull localPatient = mPatient.getPatient();
		if(localPatient != null)
		{
		   this.setViewData(localPatient);
		   this.ShowRecordList();
		}
		else
		{
			showAlert(R.string.get_fail);
		}
	}
	
	
	/**
	 * Reloads every record of mPatientId, sorts them with RecordComparator and refreshes the
	 * adapter. Called on resume, after a child record screen returns and after a record is
	 * deleted.
	 */
	private void ShowRecordList()
	{
		mRecordEntityList.clear();
		mRecordEntityList.addAll(RecordDataManager.getInstance(this).getRecordsByPatientID(mPatientId));

		Collections.sort(mRecordEntityList, new RecordComparator()); 
		mRecordAdapter.notifyDataSetChanged();	
	}
	
	// 显示病人数据
	private void setViewData(PatientFull perPro)
	{
		// Fills the header from stored data; savePatient later reads these same views back.
		mVisitDate.setText(perPro.getVisitingTime());
		mName.setText(perPro.getFirstName());

		
		mGender.setText(perPro.getGenderName());
		mBirthday.setText(perPro.getBirthday());
		mCell.setText(perPro.getPhonecell());
		mID.setText(perPro.getExternalID());
		
		// Also sets isFavorite, so a later save keeps the stored flag unless the button is
		// pressed.
		setFavorite(perPro.isFavorite());
	}
	
	// 设置收藏按钮状态
	private void setFavorite(boolean favorite)
	{
		// Swaps the icon and label between the favourite and non-favourite states, then records
		// the state in isFavorite.
		Drawable d;
  		int textid;
		if(favorite)
		{
			d=getResources().getDrawable(R.drawable.favorite_s);
			textid=R.string.delfavor;
		}
          else
		{
        	d=getResources().getDrawable(R.drawable.favorite);
	           textid=R.string.addfavor;
		}
          d.setBounds(0, 0, mButtonImageDimen, mButtonImageDimen);
    	  mFavorite.setCompoundDrawables(null,d,null,null);  
    	  mFavorite.setText(textid);
          isFavorite = favorite;
        }
   
	   @Override
	   protected void onResume()
	   {
		   // Reloads records each time the screen returns to the front, including after
		   // showRecordDetail, which is not started for a result.
		   super.onResume();
		   ShowRecordList();
	   }
   
 	
   // 验证数据，自动保存
	protected boolean submitChange()
	{
		// With valid input it saves and calls syncDataUnderWifi, which finishes the activity, and
		// returns true; a failed save shows an alert and returns false. An all-empty form (0)
		// returns true without saving. Invalid dates (-1) return false after isPatientInfoValid
		// has shown a toast.
		int verifyValue = isPatientInfoValid();
		if( verifyValue > 0)
		{
			if (this.savePatient() == false)
			{
				showAlert(R.string.save_fail);
			}
			else
			{
				syncDataUnderWifi();
				return true;
			}
		}
		else if( verifyValue == 0)
		{
			return true;
		}
		return false;
	}
	
	// 保存病人
	private boolean savePatient()
	{
		// Builds a new PatientFull for NEW and loads the stored one otherwise, then copies the
		// header fields into it.
		boolean isSuccess = false;
		
		PatientFull patient;
		if(mEditMode == EditMode.NEW)
		{
			patient = new PatientFull();
		}
		else
		{
			patient = PatientDataManager.getInstance(this).GetPatientEntityById(mPatientId).getPatient();
		}
		
    	String name = mName.getText().toString().trim();
    	String gender = "";
		// Stores codes, not display text: "男" becomes "male", other non-empty text "female", and
		// empty stays empty.
		if(!mGender.getText().toString().equals(""))
		{
			if(mGender.getText().toString().equals("男"))
				gender="male";
			else
				gender="female";
		}
    	String birthday = mBirthday.getText().toString().trim();
    	String visitday = mVisitDate.getText().toString().trim();
    	String phonecell = mCell.getText().toString().trim();
    	String externalId = mID.getText().toString().trim();
		
		// The current session user becomes the patient's provider.
		patient.setProviderID(SessionManager.getInstance(this).getSession().getUserId());
		patient.setFirstName(name);
		patient.setGender(gender);
		patient.setBirthday(birthday);
		patient.setVisitingTime(visitday);
		patient.setPhonecell(phonecell);
		patient.setExternalID(externalId);
		if(mEditMode == EditMode.NEW)
		{
			patient.setCreateTime(Utils.GetSystemTime());
		}
        patient.setFavorite(isFavorite);
		
		PatientEntity basePatient ;
		if(mEditMode == EditMode.NEW)
		{
			// AddPatient returns the stored entity, whose id becomes the patient id for records
			// added next.
			if((basePatient = PatientDataManager.getInstance(this).AddPatient(patient)) != null)
			{
				mPatientId = basePatient.getId();
			    isSuccess = true;
			}
		}
		else
		{
			// For an existing patient the entity is reloaded and its patient data replaced before
			// ModifyPatient writes it.
			basePatient = PatientDataManager.getInstance(this).GetPatientEntityById(mPatientId);
			basePatient.setPatient(patient);
			isSuccess = PatientDataManager.getInstance(this).ModifyPatient(basePatient);
		}
		
		
		if (isSuccess)
		{
			// Switching to EDIT makes a later save modify this patient instead of adding it again;
			// mPatient is refreshed so a delete uses the stored entity.
			mEditMode = EditMode.EDIT;
			mPatient = PatientDataManager.getInstance(this).GetPatientEntityById(mPatientId);
			setResult(RESULT_OK);
		}
		return isSuccess;
	}
		
   // 病人属性验证
	public int isPatientInfoValid()
	{
        // Returns 0 when all five text inputs are blank (gender is not checked), -1 after showing
        // a toast when a date rule fails, and 1 otherwise. Dates are parsed with yyyy-MM-dd.
        // Neither date may be after now, and the birthday may not be after the visit date.
        if (mName.getText().toString().trim().length() == 0
        	&&mCell.getText().toString().trim().length() == 0
			&&mBirthday.getText().toString().trim().length() == 0
			&&mVisitDate.getText().toString().trim().length() == 0
			&&mID.getText().toString().trim().length() == 0)
		{
        	return 0;
        }

        String sBirth = mBirthday.getText().toString().trim();
        String sVisit = mVisitDate.getText().toString().trim();
        Date dBirth = null;
        Date dVisit = null;
        Date dNow = new Date();
        if (sBirth.length() > 0)
        {
        	dBirth = Utils.ConvertDatetime(sBirth, "yyyy-MM-dd");        	
        	if(dBirth.after(dNow))
        	{
			    Toast.makeText(PatientActivity.this, "患者的出生日期不能晚于当前日期", Toast.LENGTH_LONG).show();
        		return -1;
        	}
        }
        if (sVisit.length() > 0)
        {
        	dVisit =  Utils.ConvertDatetime(sVisit, "yyyy-MM-dd");
        	if(dVisit.after(dNow))
        	{
			    Toast.makeText(PatientActivity.this, "就诊日期不能晚于当前日期", Toast.LENGTH_LONG).show();
        		return -1;
        	}
        }
        // Both strings are non-empty here, so both dates were parsed above.
        if((sBirth.length()>0) && (sVisit.length()>0))
        {
        	if(dBirth.after(dVisit))
        	{
			    Toast.makeText(PatientActivity.this, "患者的出生日期不能晚于就诊日期", Toast.LENGTH_LONG).show();
        		return -1;
        	}
        }
        return 1;
	}
	
	// 显示病程记录
	private void showRecordDetail() 
	{
		// Opens one record read-only; the list reloads in onResume when it returns.
		Intent mIntent = new Intent(this, EditRecordActivity.class);
		mIntent.putExtra("edit_mode", EditMode.VIEW);
		mIntent.putExtra("record_id", mCurrentSelectedRecord.getId());
		mIntent.putExtra("patient_id", mPatientId);
		startActivity(mIntent);		
	}
	
	// 新建病程记录
	private void addRecord()
	{
		// Same save-first step as addRecord(int), so the new record is tied to a stored patient.
		if (mEditMode == EditMode.NEW)
		{
			// 新建病人，则保存病人信息记录
			if (this.savePatient() == false)
			{
				showAlert(R.string.save_fail);
				return;
			}
		}
		
		Intent mIntent = new Intent(this, EditRecordActivity.class);
		mIntent.putExtra("edit_mode", EditMode.NEW);
		mIntent.putExtra("patient_id", mPatientId);
		startActivityForResult(mIntent, REQUEST_CODE_NEW);
	}	
	// 编辑病程记录
	private void modifyRecord()
	{
		// Opens the long-pressed record for editing.
		Intent mIntent = new Intent(this, EditRecordActivity.class);
		mIntent.putExtra("edit_mode", EditMode.EDIT);
		mIntent.putExtra("record_id", mCurrentSelectedRecord.getId());
		mIntent.putExtra("patient_id", mPatientId);

		startActivityForResult(mIntent, REQUEST_CODE_EDIT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_NEW  || requestCode == REQUEST_CODE_EDIT) {
			// Reloads whatever the result code, so changes made before cancelling still appear.
			RecordDataManager.getInstance(this).Refresh();
			this.ShowRecordList();
		}
	}
	
	// 删除病人记录
	private void delPatient()
	{
		// 仅查看或编辑时可删除
    	if(mEditMode != EditMode.NEW)    	
		{
            // Asks for confirmation; only the OK button runs handleDeletePatient.
            new AlertDialog.Builder(PatientActivity.this).setMessage("这将会删除当前显示的病历，你确定要继续吗？")
            .setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {}
            }).setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                	handleDeletePatient();
                }
            }).show();
        }		
	}

	// 删除录程信息确认框
	private void deleteRecord()
	{
		// Asks for confirmation; only the OK button deletes mCurrentSelectedRecord.
		new AlertDialog.Builder(PatientActivity.this).setMessage("确认要删当前记录吗？")
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
		    	handleDeleteRecord();
			}
		}).show();
	}

	private void handleDeleteRecord()
	{
    	// Deletes the record chosen in the context menu and reloads the list on success.
    	if (RecordDataManager.getInstance(this).DeleteRecord(mCurrentSelectedRecord))
		{
			ShowRecordList();
		}
		else
		{
			showAlert(R.string.delete_fail);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}	
	// 删除病人
	private void handleDeletePatient()
	{
		// Deletes the entity loaded in showPatientData or refreshed by savePatient, and closes the
		// screen on success.
		if (PatientDataManager.getInstance(this).DeletePatient(mPatient))
		{
			finish();
		}
		else
		{
			showAlert(R.string.delete_patient_fail);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Keeps mode and id, so a new patient saved before rotation comes back in EDIT with its id
		// and loads from storage.
		outState.putInt("edit_mode", mEditMode);
		outState.putInt("patient_id", mPatientId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null)
		{
			// Runs after onCreate, which already read the same keys.
			mPatientId = savedInstanceState.getInt("patient_id");
			mEditMode=savedInstanceState.getInt("edit_mode");
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
        // Starts at today; if the field holds text, it is parsed with yyyy-MM-dd and used as the
        // initial date. Ids other than 1 and 2 give no dialog.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        switch (id) {
        case 1:
        	if(mBirthday.getText().toString().length()!=0) {
        		Date temp = Utils.ConvertDatetime(
        				mBirthday.getText().toString(), "yyyy-MM-dd");
        		c.setTime(temp);
        		mYear = c.get(Calendar.YEAR);
        		mMonth = c.get(Calendar.MONTH);
        		mDay = c.get(Calendar.DAY_OF_MONTH);
        	}
        	return new CustomDatePickerDialog(this,
                    "请选择出生日期", mDateSetListener,
                    0,
                    mYear, mMonth, mDay);
        case 2:
        	if(mVisitDate.getText().toString().length()!=0) {
        		Date temp = Utils.ConvertDatetime(
        				mVisitDate.getText().toString(), "yyyy-MM-dd");
        		c.setTime(temp);
        		mYear = c.get(Calendar.YEAR);
        		mMonth = c.get(Calendar.MONTH);
        		mDay = c.get(Calendar.DAY_OF_MONTH);
        	}
        	return new CustomDatePickerDialog(this,
                    "请选择就诊日期", mDateSetListener,
                    0,
                    mYear, mMonth, mDay);
        }
        return null;
	}

	@Override
	public void showAlert(String msg) {
		// Not cancellable, so the user must tap OK, which only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	public void showAlert(int resId) {
		this.showAlert(this.getText(resId).toString());
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true consumes the back key, so the screen stays until the user answers the
		// save dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK 
				&& (mEditMode == EditMode.EDIT 
				|| mEditMode == EditMode.NEW
				|| mFavoriteChanged))  
	    {
		    showSaveConfirmationDialog();
		    return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	protected void showSaveConfirmationDialog()
	{
		// "Save and return" runs submitChange; on its save path syncDataUnderWifi closes the
		// screen. "Don't save" sets RESULT_CANCELED and finishes, and the neutral button only
		// dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(PatientActivity.this);
		builder.setTitle(R.string.app_name)
		.setCancelable(true)
		.setMessage("是否要保存您所作的修改？")
		.setNegativeButton("保存并返回", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (submitChange())
					{
						setResult(RESULT_FIRST_USER);
					}
				}
			})
			.setPositiveButton("不保存返回", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setNeutralButton("取消", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		builder.show();
	}
	
	// 显示同步状态
	// 记录本次总共需要同步多少条数据
	private int mSyncTotalCount = 0;
	// 记录本次同步了多少条数据
	private int mSyncSuccessCount = 0;
	// 侦听同步成功与否
	private void handleSyncResult(Boolean isNetError)
	{
		// Chooses the message: network error, nothing to upload, every item uploaded (which also
		// stores the new sync time), or a partial upload showing the success count.
		if(isNetError)
		{
			showAlert("同步失败，请检查网络是否正常连接！");
		}
		else if(mSyncTotalCount == 0)
		{
			showAlert("没有数据需要同步！");
		}
		else
		{
			if(mSyncSuccessCount == mSyncTotalCount)
			{
				// mLastSyncTime was advanced in doInBackground only when every item was uploaded.
				ConfigurationManager.getInstance(this).SetLastSyncTime(mLastSyncTime);
				showAlert("同步成功！");
			}
			else
			{
				showAlert("同步过程中出现错误，当前已成功同步" + mSyncSuccessCount + "条数据！");
			}
		}
	}
	
    /**
     * Created by showProgressDialog and used by the task callbacks on the UI thread.
     */
    private ProgressDialog progressDialog=null;
    
	// 显示同步进度条
	private void showProgressDialog()
	{
		String pdTitle = "";
		String pdMessage = "";
		int pdStyle = ProgressDialog.STYLE_HORIZONTAL;
		boolean pdIndeterminate = false;
		// The total is not known yet when onPreExecute calls this, so onProgressUpdate resets the
		// maximum at the first item.
		int max=mSyncTotalCount;
		this.showProgressDialog(pdTitle, pdMessage, pdStyle, max, pdIndeterminate);
	}

	private void showProgressDialog(String pdTitle , String pdMessage, int pdStyle, int max, boolean pdIndeterminate){
		// Builds a fresh, non-cancellable dialog on each call.
		this.progressDialog = new ProgressDialog(PatientActivity.this);
		this.progressDialog.setProgressStyle(pdStyle);
		this.progressDialog.setTitle(pdTitle);
		this.progressDialog.setMessage(pdMessage);
		this.progressDialog.setMax(max);
		this.progressDialog.setIndeterminate(pdIndeterminate);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}
 
	// 初始化上次同步时间戳
	private long mLastSyncTime = 0;
	// 只有在WiFi状态下，才支持后台自动同步功能，否则直接关闭界面
	private void syncDataUnderWifi()
	{
		// 1.是否WiFi状态
		if (NetworkHelper.isWifiConnected(this.getApplicationContext()))
		{ 
			// 2.同步数据，异常处理
			new SyncDataTask().execute();
		}
		else
		{
		  // Without Wi-Fi nothing is uploaded and the screen closes right after saving.
		  this.finish();
		}
	}
	
	// 在后台同步用户基本信息及病历信息
	public class SyncDataTask extends AsyncTask<Long, Integer, Boolean>
	{
		/**
		 * Runs on the UI thread before the background work: loads the last sync time and shows the
		 * progress dialog.
		 */
		@Override
		protected void onPreExecute()
		{
			// 1.初始化上次同步时间戳
			mLastSyncTime = ConfigurationManager.getInstance(PatientActivity.this).GetLastSyncTime();

			// 2.显示同步进度条
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Long... params)
		{
			// Downloads changes since mLastSyncTime; a null result means a network error. It then
			// uploads unsynced local items one by one, stopping at the first failure. For example,
			// with 3 items where the second fails, progress (3,1) and (3,2) are published and the
			// success count ends at 1. The timestamp is then kept, and RefreshAllData still runs.
			Boolean isNetError = false;
			// 0.初始化同步计数
			mSyncSuccessCount = 0;

			SyncManager syncService = new SyncManager(PatientActivity.this);
			// 1.同步服务器最新修改的数据
			List<BaseEntity> downSyncData = syncService.GetLatestSyncData(mLastSyncTime);
			if (downSyncData == null)
			{
				isNetError = true;
			}
			else
			{
				// 2.同步本地修改的'和服务器存在冲突的'数据
				List<BaseDataEntity> upSyncDataList = syncService.GetLocalUnSyncData();
				mSyncTotalCount = upSyncDataList.size(); // 获得总共需要同步的数据
				for (int index = 0; index < upSyncDataList.size(); index++)
				{
					publishProgress(mSyncTotalCount, mSyncSuccessCount + 1);
					if (syncService.Sync2Server(upSyncDataList.get(index)))
					{
						mSyncSuccessCount++;
					}
					else
					{
						break;
					}
				}

				
				// 全部同步成功后才更新同步时间戳
				if (mSyncTotalCount > 0 && mSyncSuccessCount == mSyncTotalCount)
				{
					// A returned 0 keeps the previous timestamp.
					long syncTime = syncService.GetLastSyncTime();
					if (syncTime != 0)
						mLastSyncTime = syncTime;
				}

				if (mSyncSuccessCount > 0)
				{
					syncService.RefreshAllData();
				}
				
			}

			// True only when the download step returned null.
			return isNetError;
		}

		/** 显示同步进度 */
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// The two placeholders take the total count and the 1-based index of the item being
			// uploaded.
			String syncMessage = "同步中... （共%1$d条数据，正在同步第%2$d条数据）";
			
			progressDialog.setMessage(String.format(syncMessage, progress[0], progress[1]));
			progressDialog.setProgress(progress[1]);
			// The maximum is set once, at the first item, because the dialog was created before
			// the total was known.
			if (progress[1] == 1)
			{
				//总数保持恒定
				progressDialog.setMax(progress[0]);
			}
		}

		/** 显示同步结果 */
		@Override
		protected void onPostExecute(Boolean isNetError)
		{
			// Closes the dialog, reports the result and finishes the activity whatever the
			// outcome.
			progressDialog.cancel();
			PatientActivity.this.handleSyncResult(isNetError);
			PatientActivity.this.finish(); // 同步完毕，关闭Activity!
		}

	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Opens an analytics session and logs that the screen started; onStop ends the session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动患者详情界面");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


}
