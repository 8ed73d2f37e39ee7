/*
 * Lets a user create or edit one patient visit record. Header fields hold the visit time and
 * measured values, and the list below shows the record's documents grouped by catalog tag. Opening
 * without a record id inserts an empty record at once, so documents can attach to it. Leaving
 * after changes saves the record and, on Wifi, runs SyncDataTask, which closes the screen when it
 * finishes. New documents come from microphone recording (raw 16-bit PCM converted to MP3), camera
 * or gallery images (compressed, plus a thumbnail) or typed text: files are queued in mFileList,
 * the catalog screen returns a tag, and CreateDocumentTask stores them. mRE, mDirty,
 * mbIsSavingDocForNewRec, audioFilePath and the static mMediaPlayer are shared between UI
 * callbacks and the background tasks.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarator.emr.android.common.dao.entity.BaseDataEntity;
import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.data.sync.SyncManager;
import com.quarator.emr.android.common.entity.BaseEntity;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.FileUtils;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.DocGroupAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;
import com.pocketdigi.utils.FLameUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Request code 8 always opens DocCatelogActivity, and its result decides whether
 * CreateDocumentTask runs. Request code 3 opens InputActivity, whose values come back under result
 * code 5.
 */
public class EditRecordActivity extends BaseActivity {
	
	/**
	 * A RESULT_OK from the category screen means its documents changed, so the list is reloaded
	 * and the record marked dirty.
	 */
	private final static int REQUEST_CODE_DOCINCATEGORY = 9;   //添加文档分类对话框
	//添加由图片库回传入的代码
	private static final int REQUEST_CODE_PICK_CUSTOM_IMAGE = 2;
	/**
	 * Paths returned by the image picker under PickImageActivity.EXTRA_ALL_PATH; each path becomes
	 * one JPEG entry in mFileList.
	 */
	private String[] mAllImagesPath;
	
	private View mHeader;
	private DocGroupAdapter mAdapter;
	/**
	 * Same list object the adapter was built with; refreshDocList replaces its contents in place
	 * rather than the reference, so the adapter keeps seeing the current groups.
	 */
	private ArrayList<DocGroup> mDGs = new ArrayList<DocGroup>();
	private static final int ACTION_DELETE = 1;
	private static final int ACTION_VIEW = 2;
	/**
	 * Id of the audio document last toggled in ViewDocument; 0 means none, and choosing the same
	 * document twice resets it to 0 without playing.
	 */
	private int mCurrentVoicePlayId = 0;
	/**
	 * Set by a date change, returned indicator values, a stored or deleted document; it decides
	 * whether leaving saves the record and whether RESULT_OK is passed back.
	 */
	private boolean mDirty = false;  //病历更新情况标记
	
	//Audio Record Attribute
	private boolean mIsRecording = false;   //录音状态
	private boolean mIMEisOn = false;  //是否已弹出输入框
	/**
	 * While true the save path does not close the screen: syncDataUnderWifi skips finish() off
	 * Wifi, and SyncDataTask clears the flag instead of finishing.
	 */
	private boolean mbIsSavingDocForNewRec = false; //是否正在为新病历添加文档
	private RelativeLayout mAudioBar;
	private LinearLayout mMediaBar;
	/**
	 * Files waiting to be stored. They are filled on recording stop or image pick, handed to
	 * BykApplication before the catalog screen opens, read by CreateDocumentTask, and cleared
	 * after a fully successful store.
	 */
	private ArrayList<UploadDocument> mFileList=new ArrayList<UploadDocument>();
	private ImageView record_start;
	private TextView record_stop;
	private TextView record_time;
	private ImageView record_play, close_audiu;
	private TextView record_leng_time, record_play_time;
	/**
	 * Whole seconds since recordStartTime, recomputed on each progress update of RecordAudioTask
	 * and compared against the 300 second limit.
	 */
	int recordSeconds = 0;
	long recordStartTime = 0, recordStopTime = 0;
	long playingStartTime = 0, playingStopTime = 0;
	/**
	 * During recording this is the temp file receiving raw samples; during playback it is the file
	 * handed to playMp3, so the two uses overwrite each other.
	 */
	private String audioFilePath = "";
	private DocumentEntity mSelectedDocument = null;
	
	private boolean mIsPlaying = false;
	private boolean mIsPlayingPause = false;
	private RelativeLayout mPlayBar;
	private ListView mlstDocs;
	
	private TextView mVisitDate;
	private Button btnSelectDate;

	private int mPatientID = -1;     //当前病历所对应的患者ID
	private RecordEntity mRE;          //当前病历对象，新建的情况下可以为空
	private int mHistory;      //是否是既往史
	private TextView mTitle;
	private int mEditMode;     //病历编辑模式(0、更新模式;1、完善病历模式)
	
	//检测指标数据录入对象
	private EditText mHP;
	private EditText mLP;
	private EditText mHR;
	private EditText mTC;
	private EditText mTG;
	private EditText mLDLC;
	private EditText mHDLC;
	private EditText mFPG;
	private EditText mPres;
	
	private long mLastSyncTime = 0;
	private int mSyncTotalCount = 0;
	private int mSyncSuccessCount = 0;
	private ProgressDialog progressDialog = null;
	private boolean mbSyncing = false;
	/**
	 * Catalog tag returned by the catalog screen; CreateDocumentTask writes it into every document
	 * it stores.
	 */
	private String msTag = "";
	
	/**
	 * Static player shared with PlayAudioTask, which polls it from a background thread; stopMp3
	 * sets it to null, and that ends the polling loop.
	 */
	public static MediaPlayer mMediaPlayer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_edit);
		initControls();
		
		Intent i = getIntent();
		// Negative ids, including a missing extra, select the new-record path below.
		int recordID = i.getIntExtra("record_id", -1);  //小于0表示新建病历，否则表示修改已有的病历
		mHistory = i.getIntExtra("recordhistory", -1);  //病历历史记录
		mPatientID = i.getIntExtra("patient_id", -1);				//指定当前病历对应的患者ID
		mEditMode = i.getIntExtra("edit_mode", -1); //病历编辑模式(0、更新模式;1、完善病历模式)
					
		if(recordID >= 0 ) {    //修改病历
			loadRecordByID(recordID);
		}
		else{                   //新创建病历
			// The record is inserted straight away so mRE has an id before any document is
			// attached; with the flag set, the save does not close the screen.
			mDirty = true;
			mbIsSavingDocForNewRec = true;  //如果是新创建的病历，那么在不保存病历信息的情况下直接存储文档
			saveRecord(true);      //新病历，默认插入数据库
		}
		// Cleared after the initial save so merely opening the screen does not count as a change
		// when leaving.
		mDirty = false; //病历最新的状态为未修改状态
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(mIMEisOn)
		{
		    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		stopAudioPlay();
		
		// Too late to reach the caller once finish() has run; the result is set before finish() in
		// syncDataUnderWifi and SyncDataTask.
		if(mDirty){    //回传病历更新状态
			setResult(RESULT_OK);
		}
	}


	/**
	 * Loads the record and copies its fields into the header, with 0 values shown as empty text
	 * via txt, then fills the document list.
	 */
	private void loadRecordByID(int recordid) {
		RecordEntity re = RecordDataManager.getInstance(this).GetRecordEntityById(recordid);
		Record r = re.getRecord();
		mRE = re;

		// The pattern "yyyy年MM月dd日 HH:mm" must match the one used when parsing in
		// showSelectDateDialog, updateRecord and insertRecord.
		mVisitDate.setText(Utils.ConvertDateToString(r.getCreateTime(), "yyyy年MM月dd日 HH:mm"));
		mHP.setText(txt(r.getBPS()));
		mLP.setText(txt(r.getBPD()));
		mHR.setText(txt(r.getPulse()));
		mTG.setText(txt(r.getTg()));
		mTC.setText(txt(r.getTc()));
		mLDLC.setText(txt(r.getLdl_c()));
		mHDLC.setText(txt(r.getHdl_c()));
		mFPG.setText(txt(r.getBloodSugar()));
	
		if(re.getRecord() != null && re.getRecord().getTitle() != null && re.getRecord().getTitle().equals("既往史"))
		{
			mTitle.setText("既往史");
		}
		
		refreshDocList();
	}
	//初始化控件&开放访问
	private void initControls() {
		mTitle = (TextView)findViewById(R.id.tvtitle);

		//随时可见，但是可能会根据是否正在录音等状态进行处理
		mMediaBar = (LinearLayout)findViewById(R.id.llmediabar);
		mMediaBar.setVisibility(LinearLayout.VISIBLE);
		
		// The header is inflated on its own and added to the list, so the indicator fields scroll
		// together with the document groups.
		mHeader = View.inflate(this, R.layout.listheader_record, null);
		
		mVisitDate = (TextView)mHeader.findViewById(R.id.etvisittime);
		mHP = (EditText)mHeader.findViewById(R.id.ethp);
		mLP = (EditText)mHeader.findViewById(R.id.etlp);
		mHR = (EditText)mHeader.findViewById(R.id.ethr);
		mTG = (EditText)mHeader.findViewById(R.id.ettg);
		mTC = (EditText)mHeader.findViewById(R.id.ettc);
		mLDLC = (EditText)mHeader.findViewById(R.id.etldlc);
		mHDLC = (EditText)mHeader.findViewById(R.id.ethdlc);
		mFPG = (EditText)mHeader.findViewById(R.id.etfpg);
		mVisitDate.setEnabled(true);
		mVisitDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectDateDialog();
			}
		});
		
		btnSelectDate = (Button)mHeader.findViewById(R.id.btnselectdate);
		btnSelectDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectDateDialog();
			}
		});
		
		Button btnBack = (Button)findViewById(R.id.btnback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without changes the screen closes at once. With changes the record is saved and
				// the screen closes when SyncDataTask finishes, or at once off Wifi. The flag is
				// cleared so that task does finish the screen.
				if(mDirty){        //只有在病历数据有改动时才会进行数据同步
					mbIsSavingDocForNewRec=false;  
					saveRecord(false);
				}
				else{
					finish();
				}
			}
		});
		
	    mlstDocs = (ListView)findViewById(R.id.lstdocs);
	    mlstDocs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position 0 is the header view, so group i sits at list position i + 1.
				DocGroup dg = mDGs.get(position - 1);
				Intent i= new Intent();
				i.putExtra("patient_id", mPatientID);
				if(mRE == null)
				{
					// 0 is passed when no record exists yet, because no id is available.
					i.putExtra("record_id", 0);
				}
				else{
					i.putExtra("record_id", mRE.getId());
				}

				i.putExtra("category", dg.getTag());
				i.setClass(EditRecordActivity.this, DocInCategoryActivity.class);
				startActivityForResult(i, REQUEST_CODE_DOCINCATEGORY);
			}    	
	    });
	    
	    mlstDocs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int idx, long arg3) {
				// A long press toggles the group's checkbox in the adapter; returning true
				// consumes the event so no normal click follows.
				mAdapter.setItemChecked(idx);

				return true;
			}
	    	
	    });
	    // Must be added before setAdapter for the header to be part of the list positions used
	    // above. It is not selectable, so a tap or long press on it is no item click.
	    mlstDocs.addHeaderView(mHeader, null, false);
	    
	    mAdapter = new DocGroupAdapter(EditRecordActivity.this, mDGs);
	    mlstDocs.setAdapter(mAdapter);
	    
	    // Audio Control Bar.
		record_play_time = (TextView)findViewById(R.id.record_play_time);
		record_leng_time = (TextView)findViewById(R.id.record_leng_time);
		record_play = (ImageView)findViewById(R.id.record_play);
		close_audiu = (ImageView)findViewById(R.id.close_audiu);
		close_audiu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeAudioPlayView();
			}
		});
		record_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAudioPlay();
			}
		});
		
		mPlayBar = (RelativeLayout)findViewById(R.id.play_rl);
		mAudioBar = (RelativeLayout)findViewById(R.id.rlrecord);
		
		Button btnAudio = (Button)findViewById(R.id.btnaudio);
		btnAudio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swaps the media bar for the recording bar; cancelAudioRecord swaps them back.
				mMediaBar.setVisibility(LinearLayout.GONE);
				mAudioBar.setVisibility(RelativeLayout.VISIBLE);
			}
		});
		Button btnImage = (Button)findViewById(R.id.btnimage);
		btnImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//弹出对话框
				showImageSourceSelectDialog();
			}
		});
		Button btnText = (Button)findViewById(R.id.btntext);
		btnText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the shared file list before opening the catalog screen with the same
				// request code 8 that saveDocument uses, so no earlier files are offered with a
				// text entry.
				BykApplication app = (BykApplication)getApplication();
				app.setFileList(null);
				
				Intent i = new Intent();
				i.setClass(EditRecordActivity.this, DocCatelogActivity.class);
				startActivityForResult(i, 8);
			}
		});
		
		record_start = (ImageView)findViewById(R.id.record_start);
		record_time = (TextView)findViewById(R.id.record_time);
		record_stop = (TextView)findViewById(R.id.record_stop);
		record_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAudioRecord();
			}
		});
		
		record_stop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelAudioRecord();
			}
		});
		
		ImageButton btnDone = (ImageButton)findViewById(R.id.btndel);
		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Gathers the documents of every checked group, both the image/audio and text
				// lists; the group count only chooses the dialog wording.
				ArrayList<DocGroup> dgs = mAdapter.getSelectedDocGroups();
				
				if(dgs.size() > 0)
				{//表示有选中项
					ArrayList<DocumentEntity> docs = new ArrayList<DocumentEntity>();
					for(int i=0;i<dgs.size();i++) {
						DocGroup dg = dgs.get(i);
						docs.addAll(dg.mImagesAndAudios);
						docs.addAll(dg.mTexts);
					}
					showDeleteDocDialog(docs, dgs.size());
				}
			}
		});
		
		Button btnInput = (Button)findViewById(R.id.btninput);  //用于启动指标录入页面
		btnInput.setVisibility(Button.VISIBLE);
		btnInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   //传递上次录入的指标数据到页面上
				intent.putExtra("hp", mHP.getText().toString());
				intent.putExtra("lp",  mLP.getText().toString());
				intent.putExtra("hr",  mHR.getText().toString());
				intent.putExtra("tg",  mTG.getText().toString());
				intent.putExtra("tc",  mTC.getText().toString());
				intent.putExtra("ldlc",  mLDLC.getText().toString());
				intent.putExtra("hdlc",  mHDLC.getText().toString());
				intent.putExtra("fpg",  mFPG.getText().toString());
				intent.setClass(EditRecordActivity.this, InputActivity.class);
				startActivityForResult(intent, 3);
			}
		});
	}
	
	protected void showSelectDateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.dialog_datepicker, null);
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker)view.findViewById(R.id.time_picker);
		timePicker.setVisibility(View.VISIBLE);
		builder.setView(view);
		
		Calendar cal = Calendar.getInstance();
		// The picker starts from the visit time already shown, so a plain confirm keeps it, or
		// from the current time when the field is empty.
		if(mVisitDate.getText().toString().length() > 0){
			cal.setTimeInMillis(Utils.ConvertDatetimeLong(mVisitDate.getText().toString(), "yyyy年MM月dd日 HH:mm"));//保持时间不变
		}else {
			cal.setTimeInMillis(System.currentTimeMillis());
		}
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		
		builder.setTitle("选取就诊日期");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer ();
	            // DatePicker months are zero-based, so month index 2 is written as "03". Every
	            // part is padded to two digits to match the parse pattern.
	            sb.append(String.format("%d年%02d月%02d日 %02d:%02d",
	            datePicker.getYear(), 
	            datePicker.getMonth() + 1,
	            datePicker.getDayOfMonth(),
	            timePicker.getCurrentHour(),
	            timePicker.getCurrentMinute()));
				mVisitDate.setText(sb);
				mDirty = true;
				dialog.cancel();  //取消当前对话框
			}
		});
	
		builder.setNegativeButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();    //取消当前对话框
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same rule as the back button. Returning true stops the
		// default handling from closing the screen before the save.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mDirty){//只有在病历数据有改动时才会进行数据同步
				mbIsSavingDocForNewRec=false;  //如果采用按键返回会导致该文档直接保存一个新的病历
				saveRecord(false);
			}
			else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//保存新建的病历(要求将RecordEntity对象存入DB，没有新建病历的功能则使用本接口进行强制保存)
	private int saveRecord(boolean saveevenempty) {
		int result;	//表示操作的最终结果
		if(mRE == null) {
			mRE = new RecordEntity();
			Record record = new Record();

			// A positive mHistory from the intent marks the record as the past-history record,
			// shown in the title.
			if(mHistory > 0)    //既往史类别
			{
				record.setTitle("既往史");
				mTitle.setText("既往史");
			}
			mRE.setRecord(record);
			result = insertRecord(mRE, saveevenempty);
			// After a failed insert mRE is reset, so the next save tries an insert again instead
			// of updating an entity that has no stored row.
			if(result <= 0){
				mRE = null;
			}
		}
		else{//更新病历数据信息
			result = updateRecord(mRE);
		}
	
		if(result > 0)	{    //成功保存病历本身
			syncDataUnderWifi();
		}
		return result;
	}
	
	//用于更新病历数据
	private int updateRecord(RecordEntity re) {
		//更新RECORD就是替换掉相关值
		Record record = re.getRecord();
		// A blank visit field stores 0 as the create time. The indicator values use num, so blank
		// or invalid text becomes 0, and the int casts truncate, for example "120.7" gives 120.
		String visitDate = mVisitDate.getText().toString();
		if(visitDate.trim().length() != 0){
			record.setCreateTime(Utils.ConvertDatetimeLong(visitDate, "yyyy年MM月dd日 HH:mm"));
		}
		else{
			record.setCreateTime(0L);
		}
		record.setBPS((int) num(mHP));
		record.setBPD((int) num(mLP));
		record.setPulse((int) num(mHR));
		record.setTg(num(mTG));
		record.setTc(num(mTC));
		record.setLdl_c(num(mLDLC));
		record.setHdl_c(num(mHDLC));
		record.setBloodSugar(num(mFPG));
		
		boolean updateresult = RecordDataManager.getInstance(this).ModifyRecord(re);
		return updateresult ? 1 : -1;
	}

	//用于插入病历数据
	private int insertRecord(RecordEntity re,boolean saveevenempty) {
		Record record = re.getRecord();
		
		String visitDate = mVisitDate.getText().toString();
		if(visitDate.trim().length() != 0){
			record.setCreateTime(Utils.ConvertDatetimeLong(visitDate, "yyyy年MM月dd日 HH:mm"));
		}
		else{  //求取当前日期
			record.setCreateTime(System.currentTimeMillis());
			mVisitDate.setText(Utils.ConvertDateToString(record.getCreateTime(), "yyyy年MM月dd日 HH:mm"));
		}
		
		RecordEntity resultEntity = RecordDataManager.getInstance(this).AddRecord(record,mPatientID);
		int i;
		if(resultEntity == null){
			i = -1;
		}
		else{
			// The entity returned by the data manager replaces the one saveRecord created, so mRE
			// then carries the stored id used by documents and refreshDocList.
			mRE = resultEntity;
			i = 1;
		}
		return i;
	}

	@Override
	protected void showAlert(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	private void startAudioRecord() {
		// The same button starts and stops: a tap while recording stops and saves the take.
		if (mIsRecording) {
			//already recording
			stopAudioRecord(false);
		} else {
			mIsRecording = true;  //开启录音状态
			record_start.setBackgroundResource(R.drawable.stoprecordtn);
			// Each take gets a new temp path, so an earlier take's file is not overwritten.
			audioFilePath = FileCache.getInstance().getNewTempAudioFilePath();
			
			keepScreenWake();
			new RecordAudioTask().execute();
		}
	}

	/**
	 * cancelAudioRecord clears mIsRecording, which ends the read loop in RecordAudioTask. The raw
	 * file is then queued as one AUDIO_WAV entry, the type that makes CreateDocumentTask convert
	 * it to MP3.
	 */
	private void stopAudioRecord(boolean isTimeOut) {  //结束录音操作
		if(mIsRecording)
		{
			if(isTimeOut){
				ShowMessage("录音已经达到300秒!",Toast.LENGTH_LONG);
			}
			
			cancelAudioRecord();
			
			//开启文档的保存操作		
			mFileList.clear();
			mFileList.add(new UploadDocument(audioFilePath, Document.MimeType.AUDIO_WAV)); 
	
			saveDocument();
		}
	}

	private void keepScreenWake() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void ShowMessage(String msg,int shortorlongTime){
		Toast.makeText(getApplicationContext(), msg, shortorlongTime).show();
	}
	
	//保存当前病历对应的图片文档
	protected void saveDocument() {
		// With no record yet, one is inserted first, with the flag set so the save does not close
		// the screen. If that insert fails nothing is queued for storage.
		if(mRE == null){    //保存此记录
			mbIsSavingDocForNewRec = true;
			int result = saveRecord(true);
			if(result <= 0){
				showAlert(R.string.save_fail);
				return;
			}
		}
		
		// Storage does not happen here: the catalog screen gets the files and a tag is chosen,
		// then onActivityResult starts CreateDocumentTask.
		BykApplication app = (BykApplication)getApplication();
		app.setFileList(mFileList);
		Intent i = new Intent();
		i.setClass(this, DocCatelogActivity.class);
		startActivityForResult(i, 8);
	}
	
	/**
	 * Also bound to the stop label, where it ends the recording without queuing the file;
	 * stopAudioRecord calls it first and then saves.
	 */
	private void cancelAudioRecord() {
		mIsRecording = false;  //解除录音状态
		record_start.setBackgroundResource(R.drawable.recordbtn);
		record_time.setText("准备录音" + "  " + "00:00");
		
		mMediaBar.setVisibility(LinearLayout.VISIBLE);
		mAudioBar.setVisibility(RelativeLayout.GONE);
	}
	
	/**
	 * Splits seconds into minutes and seconds, each padded to two digits, so 125 gives "02:05".
	 */
	private String formatSecond(int seconds) {
		int minute = seconds / 60;
		int second = seconds % 60;
		return String.format("%1$,02d", minute) + ":" + String.format("%1$,02d", second);
	}
	
	public class RecordAudioTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!mIsRecording) {   // cancelled while this task waited to start: nothing to record
				return true;
			}
			try {
				File tempAudioFile = new File(audioFilePath);
				
				DataOutputStream dos = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								tempAudioFile)));			

				final int SAMPLE_RATE=8000;  //采样率
				int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,  //获取最小缓冲区大小
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, //指定录音方式(麦克风)
						SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,     //指定采样率，音频通道位单音，编码16bits
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);   //指定音频格式，缓冲区大小
				
				short[] buffer = new short[bufferSize];    //声音数据缓冲区
				
				recordStartTime = System.currentTimeMillis();  //记录录音开始时间
				recordSeconds = 0;
				record.startRecording();    //开始录音
				
				int r = 0;
				// The loop has no other exit: it ends only when cancelAudioRecord clears the flag
				// on the UI thread.
				while (mIsRecording) {
					int bufferReadResult = record.read(buffer, 0, buffer.length);
					for (int i = 0; i < bufferReadResult; i++) {
						dos.writeShort(buffer[i]);
					}
					// One progress call per buffer read drives the timer display and the length
					// limit on the UI thread.
					publishProgress(r++);
				}
				
				// Closing the stream flushes the buffered output, so the file holds every sample
				// before it is converted.
				record.stop();  //停止录音，会将累积的全部缓冲数据写入
				record.release();  //释放Audrecord对象
				
				dos.close();  //处理一些细节数据
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(mIsRecording)   //当前录音状态
			{
				recordStopTime = System.currentTimeMillis();  //当前结束时间
				// Integer division of milliseconds, so 300999 ms is 300 and does not yet stop,
				// while 301000 ms is 301 and triggers the limit below.
				recordSeconds = ((int)(recordStopTime - recordStartTime))/1000;
				String time = formatSecond(recordSeconds);
				record_time.setText("正在录音" + "  " + time);
				if(recordSeconds > 300){   //已录制300秒
					stopAudioRecord(true);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				ShowMessage("录制声音失败!");
			}
		}
	}	
	
	public void refreshDocList() {
		// Needs mRE to be set, since documents are looked up by its id. The adapter's checkbox
		// state is reset before notifying because the group count may change.
		List<DocumentEntity> docs = DocumentDataManager.getInstance(this).GetDocumentListByRecordId(mRE.getId());
		ArrayList<DocGroup> dgs = groupDocsByTag(docs);
		mDGs.clear();
		mDGs.addAll(dgs);
		mAdapter.initCheckboxState();
		mAdapter.notifyDataSetChanged();
	}

	//选择需要添加的图像来源
	private void showImageSourceSelectDialog() {
		// Ignored while recording, so no image flow starts in the middle of a take.
		if(!mIsRecording)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择图像来源");
			final String[] items = new String[] {"相机", "本地相册"};

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item){
					case 0:   //相机
						goCustomGallery(true);   //进入到图片选择版块
						break;		
					case 1:   //相册
						goCustomGallery(false);
						break;
					}
				}
			});
			builder.show();
		}
	}
	//进入多图选择页面
	private void goCustomGallery(Boolean isCamera){
		// Camera and gallery both use request code 2, and both return their file paths under
		// PickImageActivity.EXTRA_ALL_PATH.
		if(isCamera)
		{//本地相机
			Intent intent = new Intent(Action.ACTION_CAMERA);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);//若执行成功后，会返回存储的文件路径数据
		}
		else{
			Intent intent = new Intent(Action.ACTION_MULTIPLE_PICK);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		}
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Catalog screen results: RESULT_FIRST_USER carries the chosen tag. Type 0 stores typed
		// text, and any other type stores the files queued in mFileList.
		if(requestCode == 8){	
			if(resultCode == RESULT_OK)
			{//直接返回，以为数据已经在处理此数据时提交

			}
			else if(resultCode == RESULT_FIRST_USER){
				msTag = data.getStringExtra("tag");
				int type = data.getIntExtra("type", -1);
				if(type == 0)//自定义输入的文本内容
				{
					String content = data.getStringExtra("content");
					CreateDocumentTask cdt = new CreateDocumentTask();
					cdt.setContent(content);
					cdt.execute();
				}
				else{
					CreateDocumentTask cdt = new CreateDocumentTask();
					cdt.execute();
				}
			}
		}
		else if(requestCode == REQUEST_CODE_DOCINCATEGORY){//从分类中回传回的内容
			if(resultCode == RESULT_OK)
			{//文档有被删除的情况
				mDirty = true;
				refreshDocList();
			}
		}
		    else if(resultCode == RESULT_OK){
			mFileList.clear();  //清空全部预备上传的文件
			
			if(requestCode == REQUEST_CODE_PICK_CUSTOM_IMAGE){
				mAllImagesPath = data.getStringArrayExtra(PickImageActivity.EXTRA_ALL_PATH);
				for(int i = 0;i<mAllImagesPath.length;i++){
					mFileList.add(new UploadDocument(mAllImagesPath[i], Document.MimeType.IMAGE_JPEG));
				}
				
				//开始某些处理操作
				saveDocument();
				return;
			}
		}
		else if(resultCode == 5){
			mHP.setText(data.getStringExtra("hp"));
			mLP.setText(data.getStringExtra("lp"));
			mHR.setText(data.getStringExtra("hr"));
			mTG.setText(data.getStringExtra("tg"));
			mTC.setText(data.getStringExtra("tc"));
			mLDLC.setText(data.getStringExtra("ldlc"));
			mHDLC.setText(data.getStringExtra("hdlc"));
			mFPG.setText(data.getStringExtra("fpg"));
			mDirty = true;
		}
	}

	//指标的文本与病历中的数值互换，0表示未测
	private static float num(EditText et) {
		// Blank or non-numeric text gives 0, and txt turns 0 back into an empty field.
		try {
			return Float.parseFloat(et.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 0 shows as empty, a whole number without a decimal part, and anything else as is: 120f gives
	 * "120", 5.6f gives "5.6".
	 */
	private static String txt(float value) {
		return value == 0 ? "" : value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
	}
	
	public void showDeleteDocDialog(final ArrayList<DocumentEntity> docs, int dgcount) {
		String msg;
		// A group count of 0 or less shows no dialog at all.
		if (dgcount > 1) {
			msg = "确认要删除这些分类的文档吗？";
		} else if (dgcount == 1) {
			msg = "确认要删除此分类的文档吗？";
		} else {
			return;
		}

		new AlertDialog.Builder(EditRecordActivity.this).setMessage(msg)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						delDocs(docs);
						mAdapter.initCheckboxState();
					}
		}).show();
	}
	/**
	 * Each document is deleted on its own, and a failure does not stop the loop. Any success marks
	 * the record dirty, and a single alert covers all failures.
	 */
	protected void delDocs(ArrayList<DocumentEntity> docs) {
		boolean error = false;
		for (int i = 0; i < docs.size(); i++) {
			DocumentEntity d = docs.get(i);
			
			if(!DocumentDataManager.getInstance(this).DeleteDocument(d))  //删除指定的文档
			{
				error = true;
			}
			else{
				mDirty = true;
			}
		}
		
		if (error) {
			showAlert("删除多个文档时发生了错误。");
		}
		mAdapter.resetSelection();
		refreshDocList();
	}
	
	private class CreateDocumentTask extends AsyncTask<String, Void, String> {
		private String sContent;
		protected void setContent(String content)
		{
			sContent = content;
		}

		@Override
		protected void onPreExecute() {
			startProgressDialog("保存中，请稍候...");
		}
		
		@Override
		protected String doInBackground(String... params) {
			Document doc = new Document();
			String thumbFilePath = "";
			
			if(sContent == null){//用于图片、音频文件存储
				for (int i = 0; i < mFileList.size(); i++) {
					//添加写入操作单独处理存储在fileList列表中的数据

					UploadDocument uploadDoc = mFileList.get(i);
					String filePath = uploadDoc.fileName;
	
					if(uploadDoc.mimeType == Document.MimeType.IMAGE_JPEG)
					{
						// Images are scaled into a new file with limits 1000 and 1000, then the
						// thumbnail is made from that scaled copy with limits 70 and 70; the
						// picked source file is left in place.
						filePath = FileCache.getInstance().getNewImageFilePath();
						thumbFilePath = FileCache.getInstance().getNewThumbnailImageFilePath();
						boolean compressResult = ImageHelper.compressAndRotatingImage(uploadDoc.fileName, filePath, 1000, 1000); //压缩图像处理
						if(!compressResult)
						{
							return getString(R.string.save_fail);
						}
									
						boolean thumbcompressResult = ImageHelper.compressAndRotatingImage(filePath, thumbFilePath, 70, 70); //压缩图像处理
						if(!thumbcompressResult)
						{
							return getString(R.string.save_fail);
						}
					}
					else if(uploadDoc.mimeType == Document.MimeType.AUDIO_WAV)   //声音文档
					{
						// These match the recording format in RecordAudioTask (mono, 8000 Hz) so
						// the raw samples are read correctly; the MP3 duration is measured from
						// the converted file.
						final int NUM_CHANNELS=1;   // 通道数
						final int SAMPLE_RATE=8000;  //采样率
						final int BITRATE=128;  //编码压缩后位速率 128
						
						filePath = FileCache.getInstance().getNewAudioFilePath();
						
						FLameUtils lameUtils = new FLameUtils(NUM_CHANNELS, SAMPLE_RATE, BITRATE);  //PCM转MP3存储，指定输出流存储为MP3
						if(!lameUtils.raw2mp3(uploadDoc.fileName, filePath)) //生成MP3音频文件
						{
							return "Convert Mp3 error!";
						}
						
						doc.setDuration(Utils.getMp3Duration(filePath));
					}
					
					doc.setMimetype(uploadDoc.mimeType);
					doc.setProviderId(0L);
					
					doc.setCatalog(msTag);
					
					//最终的文件就是存到这里面去！
					DocumentEntity result = DocumentDataManager.getInstance(EditRecordActivity.this).AddDocument(doc, mRE.getLocalPatientId(), mRE.getId(), filePath,thumbFilePath);

					if(result == null){   //文件存入数据库失败
						return getString(R.string.save_fail);
					}
					else if(NetworkHelper.isWifiConnected(getApplicationContext()))   //设备连接到WIFI网络情况下
					{
						SyncManager syncService = new SyncManager(EditRecordActivity.this);
						syncService.Sync2Server(result);
					}
				}
				mFileList.clear();  //完成文件保存后清空列表
			}
			else{//用于自定义文本文档存储
				doc.setMimetype(Document.MimeType.PLAIN_TEXT);
				doc.setProviderId(0L);
				
				doc.setCatalog(msTag);
				doc.setContent(sContent);
				
				DocumentEntity result = DocumentDataManager.getInstance(EditRecordActivity.this).AddDocument(doc, mRE.getLocalPatientId(), mRE.getId(), "","");

				if(result == null){   //文件存入数据库失败
					return getString(R.string.save_fail);
				}
				else if(NetworkHelper.isWifiConnected(getApplicationContext()))   //设备连接到WIFI网络情况下
				{
					SyncManager syncService = new SyncManager(EditRecordActivity.this);
					syncService.Sync2Server(result);
				}
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			stopProgressDialog();
			// The empty string is the success marker from doInBackground; any other text is shown
			// as an alert.
			if (result.equals("")) {
				mDirty = true;
				refreshDocList();
			} else {
				showAlert(result);
			}
		}
	}
	
	/**
	 * Documents sharing one catalog tag. Images and audio share one list and text has its own;
	 * other MIME types are not kept. getImageCount therefore counts audio documents too.
	 */
	public class DocGroup {
		private ArrayList<DocumentEntity> mTexts;
		private ArrayList<DocumentEntity> mImagesAndAudios;  //用于保存音频、图片文档
		/**
		 * Shadows the activity's msTag; it holds this group's own tag.
		 */
		private String msTag = "";
		
		public String getTag() {
			return msTag;
		}
		
		public DocGroup(String sTag) {
			mTexts = new ArrayList<DocumentEntity>();
			mImagesAndAudios = new ArrayList<DocumentEntity>();
			msTag = sTag;
		}

		public void addDoc(DocumentEntity d) {
			if(d.getDocument().getMimetype().equals(Document.MimeType.IMAGE_JPEG)){   //图片文档
				mImagesAndAudios.add(d);
			}
			else if(d.getDocument().getMimetype().equals(Document.MimeType.AUDIO_WAV)){  //音频文档
				mImagesAndAudios.add(d);
			}
			else if(d.getDocument().getMimetype().equals(Document.MimeType.PLAIN_TEXT)){
				mTexts.add(d);
			}
		}

		public int getTextCount() {
			return mTexts.size();
		}

		public int getImageCount() {
			return mImagesAndAudios.size();
		}

		public DocumentEntity getText(int index) {
			return mTexts.get(index);
		}
		public DocumentEntity getImage(int index) {
			return mImagesAndAudios.get(index);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate and on return from any other screen, so the list follows
		// changes made elsewhere.
		refreshDocList();
	}
	
	/**
	 * When playback ends the player is released and the controls reset, the same as a manual stop.
	 */
	MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			stopAudioPlay();
		}
	};
	private void ViewDocument()
	{
	
		if(mSelectedDocument.getDocument().getType().equals(Document.DocumentType.IMAGE))
		{
			ArrayList<Integer>imageList = new ArrayList<Integer>();
			Intent intent = new Intent(this,
					ImageViewActivity.class);
			intent.putIntegerArrayListExtra("list", imageList);
			intent.putExtra("index", imageList.indexOf(mSelectedDocument.getId()));
			startActivity(intent);
		}
		else if(mSelectedDocument.getDocument().getType().equals(Document.DocumentType.AUDIO))
		{
			// An audio document first closes any running playback. Choosing a different document
			// plays it, while choosing the same one again only clears the id.
			if(mIsPlaying){
				closeAudioPlayView();
			}
			if (mCurrentVoicePlayId != mSelectedDocument.getId()) {
				mCurrentVoicePlayId = mSelectedDocument.getId();
				downloadAudio();
			} else {
				mCurrentVoicePlayId = 0;
			}
		}
	}
	
	private void downloadAudio() {
		// With no usable local file the audio is downloaded when a network is available; otherwise
		// the network settings dialog is shown.
		if(mSelectedDocument.getFilePath() == null || mSelectedDocument.getFilePath().equals("") || !FileUtils.fileIsExists(mSelectedDocument.getFilePath())){
			if(!NetworkHelper.isNetworkConnected(getApplicationContext())){ 
				showNetSettingDialog();
			}else{
				startProgressDialog("文件下载中...");
				String audioUrl = mSelectedDocument.getDocument().getDocUrl();
				new DownloadAudioTask().execute(new String[]{audioUrl});
			}
		}
		else{  //已直接保存在本地设备中
			audioFilePath = mSelectedDocument.getFilePath();
			showAudioPlayView();
		}
	}
	
	private class DownloadAudioTask extends AsyncTask<String, String, String> {    //获取文档内容
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			File f = FileCache.getInstance().getFileFromTemp(url);
			if (!f.exists()) {
				try {
					URL downloadUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)downloadUrl.openConnection();
				    conn.setConnectTimeout(30000);
				    conn.setReadTimeout(30000);
				    conn.setInstanceFollowRedirects(true);
				    InputStream is = conn.getInputStream();
				    OutputStream os = new FileOutputStream(f);
				    try {
				    	Utils.CopyStream(is, os);
				    } finally {
				    	os.close();
				    	is.close();
				    	conn.disconnect();
				    }
				} catch (Exception ex) {
					ex.printStackTrace();
					// A partial file is removed, so it is not taken for a cached download later.
					f.delete();
					return "";
				}				
			}
			return f.getAbsolutePath();
		}

		@Override
		protected void onPostExecute(String result) {
			handleDownloadAudio(result);
		}
	}
	
	private void handleDownloadAudio(String result) {
		stopProgressDialog();
		// The path is checked again on the UI thread, so an empty result or a missing file both
		// give the failure alert.
		if (result.equals("") || !FileUtils.fileIsExists(result)) {
			showAlert("声音文件下载失败！");
		} else {
			audioFilePath = result;
			showAudioPlayView();
		}
	}
	
	private void showAudioPlayView(){
		// Both flags are cleared so startAudioPlay opens a new player instead of resuming or
		// pausing an old one.
		mIsPlaying = false;
		mIsPlayingPause = false;
		
		record_leng_time.setText("");
		record_play_time.setText("00:00");
	
		mPlayBar.setVisibility(View.VISIBLE);
		
		startAudioPlay();
	}
	
	private void startAudioPlay() {
		// Three states: playing pauses, paused resumes the same player, and stopped creates a new
		// player for audioFilePath.
		if (mIsPlaying && !mIsPlayingPause) {
			pauseAudioPlay();
		} else {
			mIsPlaying = true;
			record_play.setBackgroundResource(R.drawable.pause);
			keepScreenWake();
			
			if(mIsPlayingPause){
				mIsPlayingPause = false;
				resumeMp3();
			}else{
				playMp3(audioFilePath);
			}
		}
	}
	class PlayAudioTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... params) {
			if(mMediaPlayer != null){
				int CurrentPosition = 0;
				int total = mMediaPlayer.getDuration();
				while (mMediaPlayer != null && CurrentPosition < total) {
					try {
						Thread.sleep(1000);
						if(mMediaPlayer != null){
							CurrentPosition = mMediaPlayer.getCurrentPosition();
						}
					} catch (Exception e) {	// also a player stopped meanwhile on the UI thread
						e.printStackTrace();
					}
					publishProgress(CurrentPosition);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Positions are milliseconds, so 65000 is shown as "01:05".
			record_play_time.setText(formatSecond(progress[0]/1000));
		}

		@Override
		protected void onPostExecute(Void result) {
			record_play_time.setText(formatSecond(0));
		}
	}
	
	private void playMp3(String fileName) {
		// prepare() runs on the UI thread. Errors are only logged, so a file that fails to open
		// leaves the controls in the playing state.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(fileName);
			mMediaPlayer.prepare();// 预缓冲播放
			mMediaPlayer.start();
			mMediaPlayer.setLooping(false);// 是否循环
			record_leng_time.setText(formatSecond(mMediaPlayer.getDuration()/1000));
			
			new PlayAudioTask().execute("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void stopMp3() {
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void pauseMp3() {
		// Pausing only applies while the player is actually running, so a repeated pause has no
		// effect.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.pause();
		}
	}
	
	private void resumeMp3() {
		if(mMediaPlayer != null){
			mMediaPlayer.start();
		}
	}
	private void stopAudioPlay() {
		mIsPlaying = false;
		mIsPlayingPause = false;
		stopMp3();
		
		record_play_time.setText("00:00");
		record_play.setBackgroundResource(R.drawable.begin);
		closeScreenWake();
	}

	private void pauseAudioPlay() {
		mIsPlayingPause = true;
		pauseMp3();
		record_play.setBackgroundResource(R.drawable.begin);
		closeScreenWake();
	}

	private void closeScreenWake() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void closeAudioPlayView(){
		stopAudioPlay();
		mPlayBar.setVisibility(View.GONE);
	}

	public class SyncDataTask extends AsyncTask <Long, Integer,Boolean>{
		@Override
		protected void onPreExecute (){
			// Downloads are requested from the last stored sync time. A non-cancelable dialog
			// stays up until onPostExecute.
			mLastSyncTime = ConfigurationManager.getInstance(EditRecordActivity.this).GetLastSyncTime();
			mbSyncing = true;
			showProgressDialog();
		}
		
		@Override
		protected Boolean doInBackground(Long... params) {
			Boolean isNetError = false;
			mSyncSuccessCount = 0;
			
			SyncManager syncService = new SyncManager(EditRecordActivity.this);
			// A null download result counts as a network error, and then nothing is uploaded.
			List<BaseEntity> downSyncData = syncService.GetLatestSyncData(mLastSyncTime);
			if(downSyncData != null){
				List<BaseDataEntity> upSyncDataList = syncService.GetLocalUnSyncData();	
				mSyncTotalCount = upSyncDataList.size();
				// Local unsynced items are uploaded in order, stopping at the first failure.
				// Progress carries the total and the 1-based index of the current item.
				for(int i=0;i<upSyncDataList.size();i++){
					publishProgress(mSyncTotalCount,mSyncSuccessCount+1);
					if(syncService.Sync2Server(upSyncDataList.get(i))){
						mSyncSuccessCount += 1;
					}else{
						break;
					}
				}
				
				// A new sync time is taken only when at least one item exists and every item
				// succeeded; a 0 from the service keeps the old time.
				if(mSyncTotalCount > 0 && mSyncSuccessCount == mSyncTotalCount){
					long syncTime = syncService.GetLastSyncTime();
					if(syncTime != 0){
						mLastSyncTime = syncTime;
					}
				}
				// Local data is refreshed whenever at least one upload succeeded, even if a later
				// one failed.
				if(mSyncSuccessCount > 0){   //同步成功则刷新数据
					syncService.RefreshAllData(); 
				}
			}
			else{
				isNetError = true;
			}
			
			return isNetError;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			String syncMessage = "正在保存数据到云端……";
			progressDialog.setMessage(String.format(syncMessage, progress[0],progress[1]));
		}
		
		@Override
		protected void onPostExecute(Boolean isNetError) {
			progressDialog.cancel();
			handleSyncResult(isNetError);
			
			// With the new-record flag set, the screen stays open and only the flag is cleared, so
			// the next save closes it.
			if(mbSyncing){
				if(!mbIsSavingDocForNewRec){   //如果不是刚创建病历的同时创建文档操作完成完整的退出操作，则不会屏蔽存文档成功后的程序提示
					if(mDirty){        //记录病历信息已发生更新，向该编辑界面的上层返回结果
						setResult(RESULT_OK);
					}
					finish();
				}
				else{
					mbIsSavingDocForNewRec = false;
				}
			}
		}
	}

	private void handleSyncResult(Boolean isNetError){
		// The sync time is stored only after a complete upload. A partial upload reports how many
		// items succeeded, and with nothing to upload no message is shown.
		if(isNetError){
			showAlert("同步失败，请检查网络是否正常连接！");
		}
		else if(mSyncTotalCount != 0){
			if(mSyncSuccessCount == mSyncTotalCount){
				ConfigurationManager.getInstance(this).SetLastSyncTime(mLastSyncTime);
			}
			else{
				showAlert("同步过程中出现错误，当前已成功同步"+mSyncSuccessCount+"条数据！");	
			}
		}
	}
	
	private void showProgressDialog() {
		showProgressDialog("", "", ProgressDialog.STYLE_SPINNER, mSyncTotalCount, false);
	}
	
	private void showProgressDialog(String title, String message, int style, int totalcount, boolean indeterminate){
		// Not cancelable by the user, so the dialog stays until SyncDataTask cancels it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(style);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setMax(totalcount);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(false);	
		progressDialog.show();
	}
	
	/**
	 * Off Wifi nothing is uploaded, and the screen closes unless a record is being saved for a new
	 * document.
	 */
	private void syncDataUnderWifi(){
		if(NetworkHelper.isWifiConnected(getApplicationContext())){//判断当前设备是否已连接Wifi
			// On Wifi, whether the screen closes is decided later in SyncDataTask.onPostExecute.
			new SyncDataTask().execute();
		}
		else if(!mbIsSavingDocForNewRec){
			if(mDirty){        //记录病历信息已发生更新，向该编辑界面的上层返回结果
				setResult(RESULT_OK);
			}
			finish();
		}
	}
	
	/**
	 * A null or blank catalog becomes "(无分类)", so such documents form one group. Group order
	 * follows the Hashtable's iteration order, not insertion or name order.
	 */
	private ArrayList<DocGroup> groupDocsByTag(List<DocumentEntity> allde) {
		Hashtable<String, DocGroup> ht = new Hashtable<String, DocGroup>();
		for (int i = 0; i < allde.size(); i++) {
			DocumentEntity de = allde.get(i);
			String tag = de.getDocument().getCatalog();
			if (tag == null)
				tag = "(无分类)";
			if (tag.trim().length() == 0) {
				tag = "(无分类)";
			}

			DocGroup g;
			if (ht.containsKey(tag)) {
				g = ht.get(tag);
			} else {
				g = new DocGroup(tag);
				ht.put(tag, g);
			}
			g.addDoc(de);
		}

		Object[] arr = ht.values().toArray();
		
		ArrayList<DocGroup> result = new ArrayList<DocGroup>();
		for(int i=0;i<arr.length;i++){
			result.add((DocGroup)arr[i]);
		}
		
		return result;
	}
	/**
	 * Pairs a file path with the MIME type that tells CreateDocumentTask how to process it.
	 */
	public static class UploadDocument {
		public String fileName;
		public String mimeType;

		public UploadDocument(String filename, String t) {
			fileName = filename;
			mimeType = t;
		}
	}

	//更改底部区域的删除按钮的显示状态
	public void setDelBtnEnabled(boolean anyChecked) {
		ImageButton btnDel = (ImageButton) findViewById(R.id.btndel);
		// INVISIBLE rather than GONE, so the bottom bar keeps its layout when the button hides.
		btnDel.setVisibility(anyChecked ? View.VISIBLE : View.INVISIBLE);
	}
}
