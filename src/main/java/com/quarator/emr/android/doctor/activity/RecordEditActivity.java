/*
 * Shows one patient record for viewing, creating or editing, together with the image and audio
 * documents attached to it. onCreate reads the mode and ids from the intent, or from saved state,
 * builds the views, loads the stored record and its documents, and then picks the header and
 * toolbar for the mode. Picked images and recorded PCM audio are queued in mFileList. saveDocument
 * first stores a new record so that an id exists, then CreateDocumentTask converts and stores each
 * queued file and reloads the list. Audio is played from a local file or from a temp file fetched
 * by DownloadAudioTask; a static MediaPlayer plays it while PlayAudioTask ticks the clock. The
 * mIsRecording and mIsPlaying flags are shared by the UI handlers and the background tasks, and
 * they block conflicting actions.
 */
package com.quarator.emr.android.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.FileUtils;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.DocumentListAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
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
import java.util.Date;
import java.util.List;

/**
 * Leaving through Back or the back button saves the record first when the mode is NEW or EDIT, so
 * edits are kept without a separate save button.
 */
public class RecordEditActivity extends BaseActivity {
	
	/**
	 * Converts every queued UploadDocument in mFileList and stores it under mPatientId and
	 * mRecordId. Returns "" on success or a message on the first failure; onPostExecute either
	 * reloads the list or shows that message.
	 */
	private class CreateDocumentTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {		
			startProgressDialog("保存中，请稍候...");
		}
		
		@Override
		protected String doInBackground(String... params) {
			// One Document instance is used for every file of the loop; its fields are set again
			// before each AddDocument call.
			Document doc = new Document();
			// Only the JPEG branch assigns thumbFilePath. The batches built in this class hold
			// either only images or one recording, so a recording is stored with "" as its
			// thumbnail path.
			String thumbFilePath = "";
			
			for (int i = 0; i < mFileList.size(); i++) {
				UploadDocument uploadDoc = mFileList.get(i);
				String filePath = uploadDoc.fileName;
				// Images take two passes: the picked file is compressed and rotated into a new
				// cache path with the limits 400 and 800. The thumbnail is then made from that
				// copy with the limits 70 and 70. The picked file itself is left untouched.
				if (uploadDoc.mimeType == Document.MimeType.IMAGE_JPEG) {
					filePath = FileCache.getInstance().getNewImageFilePath();
					thumbFilePath = FileCache.getInstance().getNewThumbnailImageFilePath();
					if (!ImageHelper.compressAndRotatingImage(uploadDoc.fileName, filePath, 400, 800)) {
						return getString(R.string.save_fail);
					}
					if (!ImageHelper.compressAndRotatingImage(filePath, thumbFilePath, 70, 70)) {
						return getString(R.string.save_fail);
					}
					
				} else if (uploadDoc.mimeType == Document.MimeType.AUDIO_WAV) {
					int NUM_CHANNELS = 1;
					int SAMPLE_RATE = 8000;
					int BITRATE = 128;
					filePath = FileCache.getInstance().getNewAudioFilePath();
					FLameUtils lameUtils = new FLameUtils(NUM_CHANNELS, SAMPLE_RATE, BITRATE);		
					if (!lameUtils.raw2mp3(uploadDoc.fileName, filePath)) {
						return "Convert Mp3 error!";
					}
					
					// The duration is read from the converted MP3, not from the raw file, and
					// travels with the document to storage.
					doc.setDuration(Utils.getMp3Duration(filePath));
				}
				
				doc.setMimetype(uploadDoc.mimeType);
				// The provider is the user of the current session, taken again for each file.
				doc.setProviderId(SessionManager.getInstance(RecordEditActivity.this).getSession().getUserId());
				
				// The stored path is the converted or compressed copy. A null result ends the task
				// at once: files stored earlier in this batch stay stored and mFileList keeps its
				// entries.
				DocumentEntity result = DocumentDataManager.getInstance(RecordEditActivity.this).
						AddDocument(doc, mPatientId, mRecordId, filePath, thumbFilePath);
				if (result == null) {
					return getString(R.string.save_fail);
				}				
			}
			// The queue is emptied only after every file was stored.
			mFileList.clear();
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// An empty string is the success marker returned by doInBackground.
			stopProgressDialog();
			if (result.equals("")) {		
				ShowDocumentList();
			} else {
				showAlert(result);
			}			
		}		
	} 
	
	
	/**
	 * Fetches an audio URL into the temp cache file that FileCache maps to that URL. An existing
	 * file is reused without any network access. Returns the absolute path, or "" on any failure,
	 * for handleDownloadAudio to check.
	 */
	private class DownloadAudioTask extends AsyncTask<String, String, String> {	
		
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			File f = FileCache.getInstance().getFileFromTemp(url);
			if (!f.exists()){		
				try {
					URL downloadUrl = new URL(url);				 			
					HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
					// Connect and read timeouts of 30 seconds each make a stalled server end the
					// task with "" instead of leaving the progress dialog up.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					
					InputStream is = conn.getInputStream();
					OutputStream os = new FileOutputStream(f);
					// The streams and the connection are closed even when the copy throws; the
					// exception then reaches the outer catch.
					try {
						Utils.CopyStream(is, os);
					} finally {
						os.close();
						is.close();
						conn.disconnect();
					}
				} catch (Exception ex){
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
	
	
	
	/**
	 * Plain int constants for mEditMode. NONE is only the value before onCreate runs. When the
	 * intent carries no "edit_mode", VIEW is used.
	 */
	public static class EditMode
    {
		public static int NEW = 1;		
		public static int EDIT = 2;			
		public static int VIEW = 3;
		public static int NONE = 0;
    }
	
    private int mEditMode = EditMode.NONE;
    private int mRecordId;
	private int mPatientId;
	
    /**
     * Item ids of the document context menu, matched in onContextItemSelected.
     */
    private final int ACTION_DELETE = 1;
    private final int ACTION_VIEW = 2;
    
    /**
     * The camera and the multi-picker both use this code, so onActivityResult handles their
     * results the same way.
     */
    private final int REQUEST_CODE_PICK_CUSTOM_IMAGE = 2; //customized gallery
	
    /**
     * The same list object is handed to DocumentListAdapter, so ShowDocumentList refills it in
     * place and never replaces it. List view positions are this index plus one, because of the
     * header.
     */
    private List<DocumentEntity> mDocumentEntityList = new ArrayList<DocumentEntity>();
    private DocumentEntity mSelectedDocument = null;
	
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private final int DIALOG_RECORD_DATE = 0;
	private final int PROGRESS_DIALOG_SAVE_DOCUMENT = 1;
	private final int PROGRESS_DIALOG_SEARCH = 2;
    private ProgressDialog mSaveDialog = null;
    private ProgressDialog mSearchDialog = null;
    
    
    private RecordEntity mRecord;
	
    /**
     * Only saved and restored with the instance state in this class.
     */
    private String mFilePath = "";
    
    /**
     * Files waiting to be stored: filled by the image picker, by a restore and by the end of a
     * recording, and drained by CreateDocumentTask.
     */
    private ArrayList<UploadDocument> mFileList = new ArrayList<UploadDocument>();
	
    /**
     * Paths returned by the last image pick, kept across recreation so that onRestoreInstanceState
     * can queue them.
     */
    private String[] mAllImagesPath;
    
    private TextView mTitle;
    private TextView mPageTitle;
    private TextView mTime;
    /**
     * Fields ending in _e belong to mHeader_e, the editable header; the others belong to
     * mHeaderView, the read-only one.
     */
    private TextView mTitle_e;
    private TextView mTime_e;
    private TextView mSP;
    private TextView mDP;
    private TextView mHR;
    private TextView mSP_e;
    private TextView mDP_e;
    private TextView mHR_e;
    private TextView mCODType;
    private TextView mCODType_e;
    
    private Button mEditCODButton;
    private Button mDelCODButton;
    private Button mAudioButton;
    private Button mCameraButton;
    
    private LinearLayout mToolBarView;
    private LinearLayout mToolBarEdit;
    private RelativeLayout mToolBarRecord;
    private RelativeLayout mToolBarPlay;
    /**
     * Toolbar to return to when the record or play bar closes; set before either bar is shown.
     */
    private ToolBarMode mCurrentToolBar;
    private ToolBarMode mLastToolBar;
    
    private RelativeLayout mHeaderView;
    private RelativeLayout mHeader_e;
    
    private ListView mDocumentListView;
    private DocumentListAdapter mDocumentAdapter;
    private Button btnDelDoc;
    private ImageView record_start;
    private TextView record_time;
    private TextView record_stop;
    private TextView record_play_time;
  	private TextView record_leng_time;
  	private ImageView record_play;
  	private ImageView close_audiu;
  	
  	/**
  	 * Recording clock: RecordAudioTask sets the start time on its worker thread, and its progress
  	 * updates compute the elapsed seconds on the UI thread.
  	 */
  	int recordSeconds = 0;	
  	long recordStartTime = 0;
  	long recordStopTime = 0;
  	long playingStartTime = 0;
  	long playingStopTime = 0;
  	
  	/**
  	 * Shared by recording and playback: a recording writes raw PCM here, and playback plays
  	 * whatever path downloadAudio settled on.
  	 */
  	private String audioFilePath = "";
  	/**
  	 * Also the stop signal for the read loop in RecordAudioTask: clearing it ends the capture.
  	 */
  	private boolean mIsRecording = false;
  	private boolean mIsPlaying = false;
  	private boolean mIsPlayingPause = false;
  	private PowerManager.WakeLock mWakeLock = null;
  	/**
  	 * Saved and restored with the state. When it is false, onActivityResult stores the picked
  	 * images itself. When it is true, onRestoreInstanceState stores mAllImagesPath instead.
  	 */
  	private boolean mIsDestroy = false;
  	/**
  	 * Set by the global layout listener in setView whenever the keyboard appears or goes away.
  	 */
  	private boolean mIMEisOn = false;
  
      
    private int mButtonImageDimen;
    /**
     * 1-based index into R.array.codtypes; -1 until a record is loaded or a type is picked.
     */
    private int mSelectedCODType = -1;
    
    /**
     * Maps a row to its document by position minus one; for example, position 3 opens
     * mDocumentEntityList index 2. Positions past the last document do nothing.
     */
    AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener()
    {  
    	 @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) { 
        	 // position 0 is the list header
        	 if (position != 0 && position < mDocumentEntityList.size() + 1) {
        		 mSelectedDocument = mDocumentEntityList.get(position - 1);
        		 ViewDocument(); 
        	 }
         }  
    };
    
    /**
     * One listener for every button of the screen, dispatched on the view id.
     */
    View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.btnback:
						// While the keyboard is showing, the first press only toggles it away; a
						// second press leaves the screen through back().
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);						
						if (mIMEisOn) {						
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS); 
						} else {
							back();
						}
					break;
				case R.id.btndeldoc:
						deleteDocumentList();
					break;
				case R.id.btneditcod:
					// Switches to editing in place: the data already shown stays, and only the
					// header, the toolbar and the adapter flags change.
					mEditMode = EditMode.EDIT;  
					setViewEditMode();
					break;
				case R.id.btndelcod:
					deleteRecord();
					break;
				case R.id.btnaudio:
					showAudioRecordView();			 
					break;
				case R.id.btnimage:				
					showImageSourceSelectDialog();
					break;
				case R.id.record_start:
					startAudioRecord();
					break;
				case R.id.record_stop:
					cancelAudioRecord();
					break;
				case R.id.record_play:
					startAudioPlay();
					break;
				case R.id.close_audiu:
					closeAudioPlayView();		
				    break;
				case R.id.tvcodtype:
					showCODTypeDialog();
					break;		
			}
		}
    };
    
    /**
     * Focus on the date field hides the keyboard and opens the date picker instead of letting it
     * be typed into.
     */
    View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) 
		{  
	        switch(view.getId()){
	       	case R.id.record_edit_time:
				if (hasFocus) {	
					hideIM(view);
					showDialog(DIALOG_RECORD_DATE);   
				}
				break;
			}   
		}		 
    };
    
    /**
     * The picker's month is 0-based, so one is added, and single digits get a leading zero; for
     * example, monthOfYear 0 and day 5 become "01" and "05". Only mTime gets the yyyy-MM-dd text;
     * saveRecord reads mTime_e.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener(){
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			int mYear = year;
			int mMonth = monthOfYear + 1;
			int mDay = dayOfMonth;
			String mm = mMonth <= 9 ? "0" + mMonth : String.valueOf(mMonth);
			String dd = dayOfMonth <= 9 ? "0" + mDay : String.valueOf(mDay);
			mTime.setText(String.valueOf(mYear)+ "-" + mm + "-" + dd);
		}
	};
    
    /**
     * Playback that reaches its end resets the play bar and releases the player, the same as a
     * manual stop.
     */
    MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {	
		@Override
		public void onCompletion(MediaPlayer player) {
			 
			 stopAudioPlay();
		}
	};

	/**
	 * Intent extras come first, and saved state overrides them. setView must run before
	 * showRecordData, which fills its views, and setViewEditMode runs last because it swaps the
	 * headers that setView attached.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        	 
        
        mEditMode = getIntent().getIntExtra("edit_mode", EditMode.VIEW);        
        mRecordId = getIntent().getIntExtra("record_id", 0);
        mPatientId = getIntent().getIntExtra("patient_id", 0);
        
        if (savedInstanceState != null)
		{
			mEditMode = savedInstanceState.getInt("edit_mode");
	        mRecordId = savedInstanceState.getInt("record_id");
	        mPatientId = savedInstanceState.getInt("patient_id");            
	        mFilePath = savedInstanceState.getString("File_Path");
	        mIsDestroy = savedInstanceState.getBoolean("Is_Destroy");
	        mAllImagesPath = savedInstanceState.getStringArray("AllImagesPath");
		} 
        
        setView();
        
        // A NEW record has nothing stored to load yet.
        if (mEditMode == EditMode.VIEW || mEditMode == EditMode.EDIT)
    	{
    		showRecordData();
    	}
        
        setViewEditMode();
    }
	
	/**
	 * Builds both headers, but only mHeaderView is attached to the list here; setViewEditMode
	 * replaces it with mHeader_e for NEW and EDIT.
	 */
	private void setView() {
		setContentView(R.layout.activity_cod);
		
		
		final View activityRootView = findViewById(R.id.rlcodroot);  
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
            @Override  
            public void onGlobalLayout() {              
                // The keyboard is assumed open when the window is more than 100 px taller than the
                // activity root; for example, a window of 1920 and a root of 1100 give 820, which
                // marks it on.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();  
                if (heightDiff > 100) { 
                    mIMEisOn = true;  
                } else {  
                	mIMEisOn = false; 
                }  
            }  
        });   
		
		mDocumentListView = (ListView) findViewById(R.id.lstdocs);
		mDocumentListView.setOnItemClickListener(mListItemListener);
		
		registerForContextMenu(mDocumentListView);
		
		Button btnBack = (Button) findViewById(R.id.btnback);
    	btnBack.setOnClickListener(mListener); 
    	
    	btnDelDoc = (Button) findViewById(R.id.btndeldoc);
    	btnDelDoc.setOnClickListener(mListener); 
    	
    	LayoutInflater inflater = LayoutInflater.from(this);    	
		// The header is attached before setAdapter, which older ListView versions require for
		// addHeaderView.
		mHeaderView = (RelativeLayout)inflater.inflate(R.layout.docheader,null);
		mDocumentListView.addHeaderView(mHeaderView);
		
		mHeader_e = (RelativeLayout)inflater.inflate(R.layout.docheader_e, null); 
		
		// The adapter gets the screen width in pixels and the density to size its rows.
		DisplayMetrics dMetrics = new DisplayMetrics();	
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		int ScreenWIDTH = dMetrics.widthPixels;
		float density = dMetrics.density;
		
		mDocumentAdapter = new DocumentListAdapter(this, mDocumentEntityList, ScreenWIDTH, density);
		mDocumentListView.setAdapter(mDocumentAdapter);
		
		mTitle = (TextView)mHeaderView.findViewById(R.id.record_edit_title);
		mPageTitle = (TextView)findViewById(R.id.tvtitle);
		mTime = (TextView)mHeaderView.findViewById(R.id.record_edit_time);
				
		mTitle_e = (TextView)mHeader_e.findViewById(R.id.record_edit_title);
		mTime_e = (TextView)mHeader_e.findViewById(R.id.record_edit_time);
		
		mSP = (TextView)mHeaderView.findViewById(R.id.tvsp);
		mDP = (TextView)mHeaderView.findViewById(R.id.tvdp);
		mHR = (TextView)mHeaderView.findViewById(R.id.tvhr);
		
		mSP_e = (TextView)mHeader_e.findViewById(R.id.etsp);
		mDP_e = (TextView)mHeader_e.findViewById(R.id.etdp);
		mHR_e = (TextView)mHeader_e.findViewById(R.id.ethr);
		
		mCODType = (TextView)mHeaderView.findViewById(R.id.tvcodtype);
		mCODType_e = (TextView)mHeader_e.findViewById(R.id.tvcodtype);	
		mCODType_e.setOnClickListener(mListener);
		
		
		record_start = (ImageView) findViewById(R.id.record_start);
		record_time = (TextView) findViewById(R.id.record_time);
		record_stop = (TextView) findViewById(R.id.record_stop);
		mToolBarRecord= (RelativeLayout) findViewById(R.id.record_rl);
		mToolBarPlay= (RelativeLayout) findViewById(R.id.play_rl);
		record_play_time = (TextView) findViewById(R.id.record_play_time);
		record_leng_time= (TextView) findViewById(R.id.record_leng_time);
		record_play= (ImageView) findViewById(R.id.record_play);
		close_audiu= (ImageView) findViewById(R.id.close_audiu);
		
		record_start.setOnClickListener(mListener);
		record_stop.setOnClickListener(mListener);
		close_audiu.setOnClickListener(mListener);
		record_play.setOnClickListener(mListener);
		
		
		
		mTime.setOnClickListener(mListener);
		mTime.setOnFocusChangeListener(mFocusChangeListener);
		mTime_e.setOnClickListener(mListener);
		
		mButtonImageDimen = (int)getResources().getDimension(R.dimen.buttondrawablecompound);
		
		mEditCODButton = (Button) findViewById(R.id.btneditcod);
    	mEditCODButton.setOnClickListener(mListener); 
    	mDelCODButton = (Button) findViewById(R.id.btndelcod);
    	mAudioButton = (Button) findViewById(R.id.btnaudio);
    	mCameraButton = (Button) findViewById(R.id.btnimage);
    	
    	mToolBarView = (LinearLayout) findViewById(R.id.llviewmode);
    	mToolBarEdit = (LinearLayout) findViewById(R.id.llnew);
    	
    	Drawable drawable = getResources().getDrawable(R.drawable.editcod);
    	// Each toolbar icon is scaled to the dimen height, with a width of 0.763 of it; for
    	// example, a height of 48 px gives a width of 36 px.
    	drawable.setBounds(0, 0, (int)(mButtonImageDimen * 0.763), mButtonImageDimen);
    	mEditCODButton.setCompoundDrawables(null, drawable, null, null);   	
    	
    	drawable = getResources().getDrawable(R.drawable.delpatient);
    	drawable.setBounds(0, 0, (int)(mButtonImageDimen * 0.763), mButtonImageDimen);
    	mDelCODButton.setCompoundDrawables(null, drawable, null, null);   	
    	mDelCODButton.setOnClickListener(mListener); 
    	
    	drawable = getResources().getDrawable(R.drawable.audio_b);
    	drawable.setBounds(0, 0, (int)(mButtonImageDimen * 0.763), mButtonImageDimen);
    	mAudioButton.setCompoundDrawables(null, drawable, null, null);    
    	mAudioButton.setOnClickListener(mListener);
    	
    	drawable = getResources().getDrawable(R.drawable.image_b);
    	drawable.setBounds(0, 0, (int)(mButtonImageDimen * 0.763), mButtonImageDimen);
    	mCameraButton.setCompoundDrawables(null, drawable, null, null);   
    	mCameraButton.setOnClickListener(mListener);
    	
    	
    	
    	// A new record starts with the current time, in the same pattern that saveRecord parses
    	// back.
    	if(mEditMode == EditMode.NEW) {
    		mTime_e.setText(Utils.getCurrentDate("yyyy-MM-dd HH:mm"));
    	}
	}
	
	/**
	 * Puts the widgets in line with mEditMode. The setToolBarMode call then sets the title and
	 * btnDelDoc again from the toolbar, so both NEW and EDIT end with the delete button visible.
	 */
	private void setViewEditMode() {		
		mTitle.setEnabled(mEditMode == EditMode.VIEW ? false : true);	
		mTime.setEnabled(false);
		mTitle.setTextColor(mEditMode == EditMode.VIEW ? getResources().getColor(R.color.black) : getResources().getColor(R.color.blue));
		btnDelDoc.setVisibility(mEditMode == EditMode.EDIT ? View.VISIBLE : View.GONE);
    	
    	setToolBarMode(mEditMode == EditMode.VIEW ? ToolBarMode.View : ToolBarMode.Edit);
    	
    	mDocumentAdapter.setEditable(mEditMode == EditMode.EDIT);
    	
    	if(mEditMode == EditMode.NEW){    
    		mPageTitle.setText(R.string.title_record_add);
    		// Swapped once: a second call, as after a restore, finds mHeader_e already there.
    		if (mDocumentListView.removeHeaderView(mHeaderView)) {
    			mDocumentListView.addHeaderView(mHeader_e);
    		}
    	} 
    	
		if(mEditMode == EditMode.EDIT){   
			mPageTitle.setText(R.string.title_record_edit);
			if (mDocumentListView.removeHeaderView(mHeaderView)) {
				mDocumentListView.addHeaderView(mHeader_e);
			}
		}	
		
		if(mEditMode == EditMode.VIEW){    
    		mPageTitle.setText(R.string.title_record_view);
    	}
	} 
	
	/**
	 * While the record or play bar is open, the editable record fields are locked, so they can't
	 * change during audio work.
	 */
	private void setReadOnlyMode(Boolean readOnly) {
		mTitle_e.setEnabled(!readOnly);
		mCODType_e.setEnabled(!readOnly);
		mTime_e.setEnabled(!readOnly);
		mSP_e.setEnabled(!readOnly);
		mDP_e.setEnabled(!readOnly);
		mHR_e.setEnabled(!readOnly);
	}
	
	/**
	 * Exactly one of the four bars is visible afterwards. Title editing and the multi-delete
	 * button follow the Edit bar only.
	 */
	private void setToolBarMode(ToolBarMode mode) {
		mCurrentToolBar = mode; 
		mToolBarEdit.setVisibility(mode == ToolBarMode.Edit ? View.VISIBLE: View.GONE);
		mToolBarView.setVisibility(mode == ToolBarMode.View ? View.VISIBLE: View.GONE);
		mToolBarRecord.setVisibility(mode == ToolBarMode.Record ? View.VISIBLE: View.GONE);
		mToolBarPlay.setVisibility(mode == ToolBarMode.Play ? View.VISIBLE: View.GONE);
		
		mTitle.setEnabled(mToolBarEdit.getVisibility() == View.VISIBLE);
		mTitle.setTextColor(mToolBarEdit.getVisibility() == View.VISIBLE ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.black));
		btnDelDoc.setVisibility(mToolBarEdit.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		
		setReadOnlyMode(mode == ToolBarMode.Record || mode == ToolBarMode.Play);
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
		// Leaving the screen stops playback and the microphone. A recording in progress is
		// cancelled, not stored, because cancelAudioRecord never queues the file.
		exitPlayingAndRecording();
		super.onPause();	
	}
	
	/**
	 * Both flags are cleared at the end even if one of the helpers returned early because of the
	 * other flag.
	 */
	private void exitPlayingAndRecording(){
		if (mIsPlaying) {
			stopAudioPlay();
		}
		if (mIsRecording) {
			cancelAudioRecord();			
		}
		
		mIsPlaying = false;
		mIsRecording = false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);	
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if (info.position != 0 && info.position < mDocumentEntityList.size() + 1) {
			menu.setHeaderTitle("请选择您的操作");
			menu.add(0, ACTION_VIEW, 0, "查看");		
			menu.add(0, ACTION_DELETE, 0, "删除");
		}		
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();			
		final int position = info.position;
		// The menu exists only for rows at position one or more, so position minus one is a valid
		// document index.
		mSelectedDocument = mDocumentEntityList.get(position - 1);
		
		switch (item.getItemId())
		{
			case ACTION_DELETE:
				deleteDocument();
				return true;	
			case ACTION_VIEW:
				ViewDocument();
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Keeps the ids, the mode and the pending image pick, so that recreation while the camera or
	 * picker is open can finish the pick.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)  
	{
		outState.putInt("edit_mode", mEditMode);
		outState.putInt("record_id", mRecordId);
		outState.putInt("patient_id", mPatientId);  		
		outState.putString("File_Path", mFilePath);
		outState.putBoolean("Is_Destroy", mIsDestroy);
		outState.putStringArray("AllImagesPath", mAllImagesPath);
		super.onSaveInstanceState(outState);
	}
		@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
        	mRecordId = savedInstanceState.getInt("record_id");
            mPatientId = savedInstanceState.getInt("patient_id");            
            mFilePath = savedInstanceState.getString("File_Path");
            mEditMode = savedInstanceState.getInt("edit_mode");
            mIsDestroy = savedInstanceState.getBoolean("Is_Destroy");
            mAllImagesPath = savedInstanceState.getStringArray("AllImagesPath");
            
            setViewEditMode();
            
            // When the saved flag is true, it is cleared and every path in mAllImagesPath is queued
            // as a JPEG and saved. When it is false, it stays false, so onActivityResult saves the
            // pick that follows the restore.
            if (mIsDestroy) {
            	mIsDestroy = false;
            	mFileList.clear();
            	if (mAllImagesPath != null && mAllImagesPath.length > 0) {
            		for (int i = 0; i < mAllImagesPath.length; i++) {
            			mFileList.add(new UploadDocument(mAllImagesPath[i], Document.MimeType.IMAGE_JPEG));
            		}
            		
            		saveDocument();
            	}
            } else {
            	mIsDestroy = false;
            }
        }            
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);		
	}
	
	/**
	 * Loads the stored record by mRecordId. No entity shows nothing; an entity without a Record
	 * shows the load-failure alert.
	 */
	private void showRecordData() {
		mRecord = RecordDataManager.getInstance(this).GetRecordEntityById(mRecordId);
		if (mRecord != null)
		{
			Record record = mRecord.getRecord();
			if (record != null)
			{
				setViewData(record);
				ShowDocumentList();
			} else {
				showAlert(R.string.get_fail);
			}			
		} 		
	}
	
	/**
	 * Reloads the documents of mRecordId from storage into the shared list and resets the
	 * adapter's checkbox state before redrawing, so the checked flags line up with the new rows.
	 */
	private void ShowDocumentList() { 
		mDocumentEntityList.clear();			
		mDocumentEntityList.addAll(DocumentDataManager.getInstance(this).GetDocumentListByRecordId(mRecordId));
		mDocumentAdapter.initCheckboxState();	
		mDocumentAdapter.notifyDataSetChanged();    
	}
	
	/**
	 * Vitals of zero or below are shown blank, and saveRecord turns blank text back into 0, so
	 * values that were never entered stay blank through a save.
	 */
	private void setViewData(Record record) {
		mTime.setText(Utils.ConvertDateToString(record.getCreateTime(), "yyyy-MM-dd HH:mm"));
		mTitle.setText(record.getTitle());
		mTime_e.setText(Utils.ConvertDateToString(record.getCreateTime(), "yyyy-MM-dd HH:mm"));
		mTitle_e.setText(record.getTitle());
		
		String sp = "";
		if (record.getBPS() > 0)
			sp = String.valueOf(record.getBPS());
		String dp = "";
		if (record.getBPD() > 0)
			dp = String.valueOf(record.getBPD());
		
		String hr = "";
		if (record.getPulse() > 0)
			hr = String.valueOf(record.getPulse());
		
		mSP.setText(sp);
		mDP.setText(dp);
		mHR.setText(hr);
		
		mSP_e.setText(sp);
		mDP_e.setText(dp);
		mHR_e.setText(hr);
		
		setCODType(record.getTypeString());
		mSelectedCODType = record.getRecordType();
	}
	
	/**
	 * Only NEW and EDIT save; a failed save keeps the screen open with an alert, and VIEW closes
	 * at once.
	 */
	protected void back(){
		if ((mEditMode == EditMode.EDIT || mEditMode == EditMode.NEW) && !saveRecord(true)) {
			showAlert(R.string.save_fail);
		} else {
			finish();
		}
	}
	
	/**
	 * Ignored while recording, while playing (paused included) and while the record bar is open.
	 * For an image, the ids of all images in list order go to ImageViewActivity together with the
	 * position of the selected one, so the viewer can page through them.
	 */
	private void ViewDocument() {  	
    	if (!mIsRecording && !mIsPlaying && mToolBarRecord.getVisibility() != View.VISIBLE) {
        	if (mSelectedDocument.getDocument().getType().equals(Document.DocumentType.IMAGE)) {    
        		ArrayList<Integer> imageList = new ArrayList<Integer>();
        		for (int i =0; i < mDocumentEntityList.size(); i++) {
        			if (mDocumentEntityList.get(i).getDocument().getType().equals(Document.DocumentType.IMAGE)) {
        				imageList.add(mDocumentEntityList.get(i).getId());
        			}
        		}
    		
        		Intent intent = new Intent(this, ImageViewActivity.class);  
        		intent.putIntegerArrayListExtra("list", imageList);
        		// Position within the image-only list; for example, documents [audio, image 7,
        		// image 9] with image 9 selected give list [7, 9] and index 1.
        		intent.putExtra("index", imageList.indexOf(mSelectedDocument.getId()));
                startActivity(intent);      
        	} else if (mSelectedDocument.getDocument().getType().equals(Document.DocumentType.AUDIO)) {   
        		if (mIsRecording) {
        			ShowMessage("正在录音，请稍候播放录音！");
        		} else {
        			if (mIsPlaying) {
            			closeAudioPlayView();
            		}        		
            		downloadAudio();
        		}        		
        	}
    	}  
    }
    
	private void deleteDocument() {		
		new AlertDialog.Builder(this)				
		.setMessage("确认要删除当前记录吗？")
		.setNegativeButton("取消",new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				handleDeleteDocument();
			}
		}).show();	
    }  
      
	/**
	 * Deletes mSelectedDocument and reloads the list on success, or alerts on failure.
	 */
	private void handleDeleteDocument() {	
		if (DocumentDataManager.getInstance(this).DeleteDocument(mSelectedDocument))
		{
			ShowDocumentList();
		}
		else {
			showAlert(R.string.delete_fail);
		}		
	}
	
	/**
	 * Counts the checked rows of the adapter first; with none checked, an alert is shown and no
	 * confirm dialog appears.
	 */
	private void deleteDocumentList() {	
		int selectedCount = 0;		
		for ( int i = 0; i < mDocumentAdapter.mChecked.size(); i++) {
			if (mDocumentAdapter.mChecked.get(i)) {
				selectedCount++;
			}
		}
		
		if (selectedCount == 0) {
			showAlert("请选择一个或多个记录!");
			return;
		}
		
		new AlertDialog.Builder(this)				
		.setMessage("确认要删除所选记录吗？")
		.setNegativeButton("取消",new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				handleDeleteDocumentList();
			}
		}).show();	
    }  
      
	/**
	 * Index i of mChecked is used directly as the index into mDocumentEntityList, with no header
	 * offset. Individual failures aren't reported; the reload shows what remains.
	 */
	private void handleDeleteDocumentList() {	
		for ( int i = 0; i < mDocumentAdapter.mChecked.size(); i++) {
			if (mDocumentAdapter.mChecked.get(i)) {
				DocumentEntity entity = mDocumentEntityList.get(i);
				DocumentDataManager.getInstance(this).DeleteDocument(entity);
				
			}
		}
		ShowDocumentList();
	}
	
	/**
	 * Builds a Record from the editable header. A new record starts empty, while others are
	 * reloaded from storage so that fields not on this screen keep their values. Blank vitals
	 * become 0, and text that isn't an integer makes Integer.parseInt throw.
	 */
	private boolean saveRecord(boolean isExit) {
	    Record record;
	    if (mEditMode == EditMode.NEW)
	    {
	    	record = new Record();
	    }
	    else {
	    	record = RecordDataManager.getInstance(this).GetRecordEntityById(mRecordId).getRecord();
	    }
	    
	    record.setCreateTime(Utils.ConvertDatetimeLong(mTime_e.getText().toString().trim(), "yyyy-MM-dd HH:mm"));		
		record.setTitle(mTitle_e.getText().toString().trim());
		record.setProviderId(SessionManager.getInstance(this).getSession().getUserId());
		
		int dp = 0;
		int sp = 0;
		int pulse = 0;
		
		if (!mDP_e.getText().toString().equals("")){
			dp = Integer.parseInt(mDP_e.getText().toString());
		}
		
		if (!mSP_e.getText().toString().equals("")){
			sp = Integer.parseInt(mSP_e.getText().toString());
		}
		
		if (!mHR_e.getText().toString().equals("")){
			pulse = Integer.parseInt(mHR_e.getText().toString());
		}
		
		record.setBPD(dp);
		record.setBPS(sp);
		record.setPulse(pulse);
		record.setRecordType(mSelectedCODType);
		
		boolean result = false;
	
		// Leaving an untouched new record, with no title, no documents and no vitals, counts as
		// success without storing anything. The time and the type aren't checked.
		if (mEditMode == EditMode.NEW && isExit && record.getTitle().equals("") && mDocumentEntityList.size() == 0
				&& dp == 0 && sp == 0 && pulse == 0) {
			return true;
		}
		
		// The new id is adopted so that documents added afterwards attach to this record. On
		// success the mode becomes EDIT, so the next save modifies the record instead of adding a
		// second one; RESULT_OK tells the caller that something changed.
		if (mEditMode == EditMode.NEW) {
			RecordEntity resultEntity = RecordDataManager.getInstance(this).AddRecord(record, mPatientId);
			if (resultEntity != null) {
				mRecordId = resultEntity.getId();
				result = true;
			}
			
		} else {
			RecordEntity entity = RecordDataManager.getInstance(this).GetRecordEntityById(mRecordId);
			entity.setRecord(record);
			result = RecordDataManager.getInstance(this).ModifyRecord(entity);	
		}
		
		if (result)	{
			mEditMode = EditMode.EDIT;
			setResult(RESULT_OK);
		}
		
	    return  result;
	}
	
	/**
	 * False only when the title is blank and there are no documents.
	 */
	public boolean isRecordInfoValid() {
		return mTitle.getText().toString().trim().length() == 0 && mDocumentEntityList.size() == 0 ? false : true;
	}
	
	/**
	 * The date picker opens on the date in mTime, parsed as yyyy-MM-dd, and on today when mTime is
	 * empty. Each progress dialog is built and returned only on its first request; later requests
	 * for that id return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		final Calendar cal = Calendar.getInstance();  
        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        Date dd;
        
		switch (id)
		{		
			case DIALOG_RECORD_DATE:		
					if (mTime.getText().toString().length() != 0) {
						dd =  Utils.ConvertDatetime(mTime.getText().toString(), "yyyy-MM-dd");
				        cal.setTime(dd);
				        mYear = cal.get(Calendar.YEAR);
				        mMonth = cal.get(Calendar.MONTH);
				        mDay = cal.get(Calendar.DAY_OF_MONTH);
					}				
			        
					return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			case PROGRESS_DIALOG_SAVE_DOCUMENT:
				if (mSaveDialog == null)  
				{  
					mSaveDialog = new ProgressDialog(this);  					
					mSaveDialog.setMessage("保存中，请稍候...");	
					mSaveDialog.setCanceledOnTouchOutside(false);
					mSaveDialog.setIndeterminate(true);
					return mSaveDialog;  
				}
				break;
			
			case PROGRESS_DIALOG_SEARCH:
				if (mSearchDialog == null)  
				{  
					mSearchDialog = new ProgressDialog(this);  					
					mSearchDialog.setMessage("查询中...");	
					mSearchDialog.setCanceledOnTouchOutside(false);
					mSearchDialog.setIndeterminate(true);
					return mSearchDialog;  
				}
				break;
		}
		
		return null;
	}
	
	/**
	 * Keeps the type label of both headers the same.
	 */
	private void setCODType(String type) {
		mCODType_e.setText(type);
		mCODType.setText(type);
	}
	
	/**
	 * The stored type is 1-based and the list is 0-based: choosing row 0 stores type 1, and the
	 * preselected row is the stored type minus one.
	 */
	private void showCODTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("请选择病程类型");
		int selectIndex = mSelectedCODType-1;
		builder.setSingleChoiceItems(R.array.codtypes, selectIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] types = getResources().getStringArray(R.array.codtypes);
								
				mSelectedCODType = which + 1;
				
				if (which >= 0) {
					mCODType_e.setText(types[which]);
					mCODType.setText(types[which]);
				}
				
				dialog.cancel();	
			}

		});
		builder.show();
	}
	
	/**
	 * Not offered during playback or recording. Row 0 opens the camera and row 1 the album.
	 */
	private void showImageSourceSelectDialog() {	
		if (mIsPlaying || mIsRecording) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择图像来源");
		
		String[] items = new String[]{"相机","本地相册"};

	    builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
		    	case 0:
		    		goCustomGallery(true);
		    		break;
		    	case 1:
		    		goCustomGallery(false);
		    		break;		    
		    	}
		    }
	    });
	    builder.show();
	}
	
	/**
	 * Either intent reports back through onActivityResult, which reads the chosen paths from
	 * PickImageActivity.EXTRA_ALL_PATH.
	 */
	private void goCustomGallery(Boolean isCamera) {	
		if (isCamera) {
			Intent intent = new Intent(Action.ACTION_CAMERA);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		} else {
			Intent intent =	new Intent(Action.ACTION_MULTIPLE_PICK);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		}		
	}
	
	/**
	 * A cancelled result leaves everything as it was. An OK result empties the queue, then queues
	 * every returned path as a JPEG and saves, unless mIsDestroy leaves that to
	 * onRestoreInstanceState.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == RESULT_OK) {
			mFileList.clear();
			if(requestCode == REQUEST_CODE_PICK_CUSTOM_IMAGE) {
				mAllImagesPath = data.getStringArrayExtra(PickImageActivity.EXTRA_ALL_PATH);
				if (!mIsDestroy) {
					for (int i = 0; i < mAllImagesPath.length; i++) {
						mFileList.add(new UploadDocument(mAllImagesPath[i], Document.MimeType.IMAGE_JPEG));
					}
					saveDocument();
				}
			}
		}
	}
	
	/**
	 * A NEW record is stored first with isExit false, so even an empty record is stored and
	 * mRecordId exists before documents refer to it. Since saveRecord then sets EDIT, later
	 * attachments skip this step.
	 */
	protected void saveDocument() {
		 if (mEditMode == EditMode.NEW) {
				if (!saveRecord(false)) {
					showAlert(R.string.save_fail);
					return;
				}
	        }
		 
		 CreateDocumentTask task = new CreateDocumentTask();
		 task.execute();
	}
	
	 
	/**
	 * Hides the keyboard, remembers the current bar and opens the record bar in its ready state.
	 * Nothing happens while playback runs.
	 */
	private void showAudioRecordView() {
		if (mIMEisOn) {							
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS); 
		} 
		
		if (!mIsPlaying) {
			record_start.setBackgroundResource(R.drawable.recordbtn);
			record_time.setText("准备录音  00:00");			
			mLastToolBar = mCurrentToolBar;
			setToolBarMode(ToolBarMode.Record);	
		}
	}
	
	 
	 /**
	  * The same button starts and stops: a first tap picks a new temp path, keeps the screen on
	  * and starts capture, and a second tap stops and stores the recording.
	  */
	 private void startAudioRecord(){
		 if (!mIsPlaying) {
			 if (mIsRecording) {
				 stopAudioRecord(false);
			 } else {
				 mIsRecording = true;
				 record_start.setBackgroundResource(R.drawable.stoprecordtn);
				 audioFilePath = FileCache.getInstance().getNewTempAudioFilePath();
				 keepScreenWake();
				 new RecordAudioTask().execute();
			 }
		 }		 
	 }
	 
	 /**
	  * isTimeOut is true only when the 60-second limit ended the recording. cancelAudioRecord
	  * clears mIsRecording, which ends the capture loop, and then the file is queued as WAV and
	  * saved.
	  */
	 private void stopAudioRecord(boolean isTimeOut) {
		 if (mIsRecording) {
			 if (isTimeOut) {
				 ShowMessage("录音已经达到60秒!", Toast.LENGTH_LONG);
			 }
			 
			 cancelAudioRecord();
			 mFileList.clear();
			 mFileList.add(new UploadDocument(audioFilePath, Document.MimeType.AUDIO_WAV));
			 saveDocument();
		 }
	 }
	 
	 /**
	  * Clearing mIsRecording ends the capture loop; the file isn't queued, so nothing is stored.
	  * The previous bar comes back and the wake lock is released.
	  */
	 private void cancelAudioRecord(){
		 if (!mIsPlaying) {
			 mIsRecording = false;
			 record_start.setBackgroundResource(R.drawable.recordbtn);
			 record_time.setText("准备录音  00:00");	
			 setToolBarMode(mLastToolBar);
			 closeScreenWake();
		 }
	 }
	 
	 /**
	  * The play button toggles: while playing and not paused it pauses; after a pause it resumes
	  * the same player; otherwise it starts a new player on audioFilePath.
	  */
	 private void startAudioPlay() {
		if (!mIsRecording) {
			if (mIsPlaying && !mIsPlayingPause) {
				pauseAudioPlay();
			} else {
				mIsPlaying = true;
				record_play.setBackgroundResource(R.drawable.pause);
				keepScreenWake();
				if (mIsPlayingPause) {
					//新时间点继续播放
					mIsPlayingPause = false;
					resumeMp3();
				} else {
					playMp3(audioFilePath);
				}
			}
		}
	 }
	 	
	 /**
	  * Releases the player and resets the clock and the button; PlayAudioTask sees the null player
	  * and ends.
	  */
	 private void stopAudioPlay() {
		mIsPlaying = false;
		mIsPlayingPause = false;
		stopMp3();
		record_play_time.setText("00:00");	
		record_play.setBackgroundResource(R.drawable.begin);
		
		closeScreenWake();
	 }
	 
	 /**
	  * mIsPlaying stays true while paused, so viewing documents and adding images stay blocked
	  * until the play bar is closed.
	  */
	 private void pauseAudioPlay(){
		 mIsPlayingPause = true;
		 //暂停播放
		 pauseMp3();	
		 record_play.setBackgroundResource(R.drawable.begin);
		 closeScreenWake();
	 }
	 
	 /**
	  * Starting from a clean state, opens the play bar and starts playback at once.
	  */
	 private void showAudioPlayView() {
		 mIsPlaying = false;
		 mIsPlayingPause = false;
		 
		 record_leng_time.setText("");
		 record_play_time.setText("00:00");	
		 
		 // A play view still open after playback ended is not the toolbar to go back to.
		 if (mCurrentToolBar != ToolBarMode.Play) {
			 mLastToolBar = mCurrentToolBar;
		 }
		 setToolBarMode(ToolBarMode.Play);	
		 
		 startAudioPlay();
		
	 }
	 
	 private void closeAudioPlayView() {
		 if (!mIsRecording) {
			 stopAudioPlay();					
			 setToolBarMode(mLastToolBar);
		 }
	 }

	 /**
	  * Uses the document's local file when it exists. Otherwise a network connection is required;
	  * the file is then downloaded in the background and handleDownloadAudio continues from there.
	  */
	 private void downloadAudio() {
		 if (mSelectedDocument.getFilePath() != null && !mSelectedDocument.getFilePath().equals("") && FileUtils.fileIsExists(mSelectedDocument.getFilePath())) {
			 audioFilePath = mSelectedDocument.getFilePath();
			 showAudioPlayView();
		 } else {			 
			 if (!NetworkHelper.isNetworkConnected(getApplicationContext())){
				 showNetSettingDialog();
				return;
			 }
			 
			 startProgressDialog("文件下载中...");
			 
	         String audioUrl = mSelectedDocument.getDocument().getDocUrl();
	         DownloadAudioTask downloadAudio = new DownloadAudioTask();
	         downloadAudio.execute(audioUrl);	         
		 }
	 }
	 
	 /**
	  * Closes the progress dialog that downloadAudio opened. An empty result or a missing file
	  * means the download failed.
	  */
	 private void handleDownloadAudio(String result) {
		 stopProgressDialog();
		 if (!result.equals("") && FileUtils.fileIsExists(result)) {
			 audioFilePath = result;
			 showAudioPlayView();
		 } else {
			 showAlert("声音文件下载失败！");
		 }
	 }
	 	 	 
	 /**
	  * Splits whole seconds into zero-padded minutes and seconds; for example, 75 gives "01:15".
	  */
	 private String formatSecond(int seconds) {
		int minute = seconds / 60;
		int second = seconds % 60;		
		return String.format("%1$,02d", minute) + ":" + String.format("%1$,02d", second);
	 }
	
	/**
	 * prepare() runs synchronously before start. The total length is shown in whole seconds, and
	 * PlayAudioTask polls the position. On an exception the stack trace is printed and no polling
	 * task starts.
	 */
	private void playMp3(String fileName) {	
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
		try {
			mMediaPlayer.reset();// 把各项参数恢复到初始状态
			mMediaPlayer.setDataSource(fileName);
			mMediaPlayer.prepare(); // 进行缓冲
			mMediaPlayer.start(); // 开始播放
			mMediaPlayer.setLooping(false); // 不循环播放
			
			record_leng_time.setText(formatSecond(mMediaPlayer.getDuration() / 1000));
			
			new PlayAudioTask().execute("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A static field, so it is shared by every instance of this activity. stopMp3 sets it to null,
	 * and PlayAudioTask reads that as its signal to stop.
	 */
	public static MediaPlayer mMediaPlayer = null;
	
	private void stopMp3() {		
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release(); 
			mMediaPlayer = null;
		}
	}
	
	/**
	 * Only a player that is actually playing is paused.
	 */
	private void pauseMp3(){
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.pause();
		}
	}
	
	private void resumeMp3(){
		if(mMediaPlayer != null){
			mMediaPlayer.start();
		}
	}
	
	
	/**
	 * Polls the player once a second and publishes its position until the player is set to null or
	 * the position reaches the total length; afterwards the clock returns to 00:00.
	 */
	class PlayAudioTask extends AsyncTask<String, Integer, Void> {   
		@Override  
	    protected Void doInBackground(String... params) { 
			int total, CurrentPosition=0; 
			if (mMediaPlayer != null) {
				total = mMediaPlayer.getDuration();				 
				do {
					if (mMediaPlayer != null && CurrentPosition < total) {
	                    try {
	                        Thread.sleep(1000);
	                        if (mMediaPlayer != null) {
	                        	CurrentPosition = mMediaPlayer.getCurrentPosition();
	                        }                        
	                    } catch (Exception e) {	// also a player stopped meanwhile on the UI thread
	                        e.printStackTrace();
	                    }
					} else {
	                    break;
	                }
	                // A failed read publishes the last known position again.
	                publishProgress(CurrentPosition);
				} while (true);
			}
								 								
        return null;  
	    }  

     @Override  
     protected void onProgressUpdate(Integer... value) {
    	 record_play_time.setText(formatSecond(value[0]/1000));		 
     }  

     @Override  
     protected void onPostExecute(Void result) {
    	 record_play_time.setText(formatSecond(0)); 

     }  
	}
	
	/**
	 * Captures the microphone as 16-bit mono PCM at 8000 Hz into audioFilePath. DataOutputStream
	 * writes each sample high byte first. The loop runs until mIsRecording is cleared on the UI
	 * thread, and each buffer read publishes a progress tick.
	 */
	@SuppressLint("UseValueOf")
	public class RecordAudioTask extends AsyncTask<Void, Integer, Boolean> {
	 
	    @Override
	    protected Boolean doInBackground(Void... params) {
	        if (!mIsRecording) {   // cancelled while this task waited to start: nothing to record
	        	return true;
	        }
	        try {
			      //录音文件
			      final File tempAudioFile = new File(audioFilePath);
			     
		          DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempAudioFile)));
		          int SAMPLE_RATE = 8000;
		          int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);		              
		          final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		          final short[] buffer = new short[bufferSize];
		          recordStartTime = System.currentTimeMillis();
		          recordSeconds  = 0;
		          record.startRecording();

		          int progressCount = 0;
		          while (mIsRecording) {
		              // read returns the number of samples read, or a negative error code, which
		              // makes the write loop do nothing.
		              int bufferReadResult = record. read(buffer, 0, buffer.length);
		              for (int i = 0; i < bufferReadResult; i++) {
		                     dos.writeShort(buffer[i]);
		                }
		              publishProgress(new Integer(progressCount));
		              progressCount++;
		          }
		          record.stop();
			      record.release();
			      dos.close();
		     } catch (Exception e) {
		           e.printStackTrace();
		           return false;
		     }
	        
	        return true;
	    }

	    /**
	     * Works from wall-clock time, not from the tick count; for example, 61500 ms since the
	     * start gives 61 seconds, which passes the limit test.
	     */
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	if(mIsRecording) {
	    		recordStopTime = System.currentTimeMillis();
		    	recordSeconds = (int) (recordStopTime - recordStartTime) / 1000;
		    	String time = formatSecond(recordSeconds);
		    	record_time.setText("正在录音  " + time);
		    	
		    	// Because the test is greater than 60, the recording stops in the 61st second and
		    	// is stored.
		    	if (recordSeconds > 60) {
		    		stopAudioRecord(true);
		    	}
	    	}    	
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// False only when an exception ended the capture.
	    	if (!result) {
	    		ShowMessage("录制声音失败!");
	    	}
	    }
	}   
	
	 /**
	  * Deletes mRecord, which showRecordData loaded, and closes the screen only on success.
	  */
	 private void handleDeleteRecord() {	 
			if (RecordDataManager.getInstance(this).DeleteRecord(mRecord))
			{
				finish();
			}
			else {
				showAlert(R.string.delete_fail);
			}	
	 }
	 
	 /**
	  * Does nothing in NEW mode, because no stored record has been loaded.
	  */
	 private void deleteRecord() {
			if (mEditMode != EditMode.NEW)
			{
				new AlertDialog.Builder(RecordEditActivity.this)				
				.setMessage("确认要删当前显示的病程吗？")
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						handleDeleteRecord();
					}
				}).show();	
			}
	  }
	 
	 /**
	  * A new lock is made on each call. With reference counting off, one release frees it. It
	  * keeps the screen bright during recording and playback, and ON_AFTER_RELEASE restarts the
	  * screen timeout when the lock is released.
	  */
	 @SuppressLint("Wakelock")
	 private void keepScreenWake() {
		 PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		 mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,"byk");
		 mWakeLock.setReferenceCounted(false);
		 mWakeLock.acquire();
	 }
	 
	 /**
	  * Releases the last lock made; the field keeps pointing at it.
	  */
	 private void closeScreenWake() {
		 if (mWakeLock != null) {
			 mWakeLock.release();
		 }
	 }
	
	 /**
	  * Back in NEW or EDIT saves first. A failed save consumes the key so the screen stays; a
	  * successful one lets the default handling close it.
	  */
	 @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {		   
		  if (keyCode == KeyEvent.KEYCODE_BACK && (mEditMode == EditMode.EDIT || mEditMode == EditMode.NEW)) {
			  if (!saveRecord(true)) {
					showAlert(R.string.save_fail);
					return true;
				}			
			}
		   return super.onKeyDown(keyCode, event);
	 }
	 
	 /**
	  * Does nothing when the view isn't attached to a window; any exception is ignored.
	  */
	 private void hideIM(View edt) {
			try {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				IBinder windowToken = edt.getWindowToken();
				if (windowToken != null) {
					im.hideSoftInputFromWindow(windowToken, 0);
				}
			} catch (Exception e) {
			}
	 }
	
	 /**
	  * One value for each bar switched by setToolBarMode.
	  */
	 public enum ToolBarMode {
		 View, Edit, Record, Play
     }
	
	/**
	 * One queued file: fileName is the source path before conversion, and mimeType is one of the
	 * Document.MimeType values that CreateDocumentTask tests for.
	 */
	public static class UploadDocument {
			public String fileName;
			public String mimeType;
			public UploadDocument(String filename, String t) {
				fileName = filename;
				mimeType = t;
			}
	}
}
