/*
 * Shows one medical record, chosen by the "record_id" intent extra: its provider, type, date and
 * vitals go in the header, and its attached documents fill the list. Tapping an image document
 * opens ImageViewActivity with the ids of every image document. Tapping an audio document plays it
 * in the bottom audio bar, from a local copy if one exists and otherwise after DownloadAudioTask
 * fetches it. Playback state lives in mIsPlaying, mIsPlayingPause and the static mMediaPlayer.
 * PlayAudioTask polls the player once a second off the UI thread to update the elapsed time.
 * Playback stops when the audio completes, when the bar is closed and when the activity is
 * destroyed.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.FileUtils;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.DocumentListPAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MyRecordActivity extends BaseActivity 
{
	private Button mBackButton;
	private View mHeader;
	private ImageView record_play;
	private ImageView close_audiu;
	private TextView record_play_time;
	private TextView record_leng_time;
	private RelativeLayout mAudioBar;
	/**
	 * Static, so it is shared by every instance of this activity. stopMp3 releases it and sets it
	 * to null, and PlayAudioTask's polling loop ends once it is null. Both hold the class's lock
	 * meanwhile, so no poll reaches a released player.
	 */
	public static MediaPlayer mMediaPlayer = null;
	int recordSeconds=0;
	
	long recordStartTime = 0,recordStopTime = 0;
	long playingStartTime = 0,playingStopTime = 0;
	/**
	 * Together with mIsPlayingPause this gives three states: stopped (false, false), playing
	 * (true, false) and paused (true, true). mIsPlaying stays true through a pause.
	 */
	private boolean mIsPlaying=false;
	private boolean mIsPlayingPause=false;
	/**
	 * Set by downloadAudio for a local file or by handleDownloadAudio after a download; playMp3
	 * reads it when playback starts fresh.
	 */
	private String audioFilePath = "";
	/**
	 * Set by the list's item click just before ViewDocument runs; downloadAudio reads it
	 * afterwards.
	 */
	private DocumentEntity mSelectedDocument = null;
	/**
	 * The adapter gets this same list instance, so the rows show whatever is added here once
	 * notifyDataSetChanged is called. Row position p maps to index p-1.
	 */
	private List<DocumentEntity> mDocs = new ArrayList<DocumentEntity>();
    private int mRecordID;

    private DocumentListPAdapter mDocAdapter;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myrecord);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		
		mHeader = View.inflate(this, R.layout.listheader_myrecord, null);
		
		record_play_time = (TextView) findViewById(R.id.record_play_time);
		record_leng_time = (TextView) findViewById(R.id.record_leng_time);
		
		record_play = (ImageView)findViewById(R.id.record_play);
		close_audiu = (ImageView)findViewById(R.id.close_audiu);
		mAudioBar=(RelativeLayout)findViewById(R.id.play_rl);
		
		close_audiu.setOnClickListener(mListener);
		record_play.setOnClickListener(mListener);
		
		DisplayMetrics dMetrics =new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		int ScreenWIDTH = dMetrics.widthPixels;
		float density = dMetrics.density;
		ListView lstDocs= (ListView) findViewById(R.id.lstdocs);
		lstDocs.addHeaderView(mHeader);
		mDocAdapter=new DocumentListPAdapter(this,mDocs,ScreenWIDTH,density);
		lstDocs.setAdapter(mDocAdapter);
		lstDocs.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position,long id) 
			{
				// position 0 is the list header
				if(position>=1&&position<=mDocs.size()) 
				{
					mSelectedDocument = mDocs.get(position-1);
					ViewDocument();
				}
			}
		});
		registerForContextMenu(lstDocs);
		
		// With the default of -1, nothing is loaded and the header and list stay empty.
		mRecordID = getIntent().getIntExtra("record_id", -1);
		if(mRecordID>=0)
			loadRecordByID(mRecordID);
	}
	
	/**
	 * Fills the title with the patient's first name and the header fields from the record. It then
	 * appends the record's documents to mDocs. Numeric vitals become text through +"", so a pulse
	 * of 72 shows as "72". The record and its patient must both exist, or the chained getters
	 * fail.
	 */
	private void loadRecordByID(int recordid)
	{
		RecordEntity re=RecordDataManager.getInstance(this).GetRecordEntityById(recordid);
		
		TextView tvTitle = (TextView) findViewById(R.id.tvtitle);
		tvTitle.setText(PatientDataManager.getInstance(this).GetPatientEntityById(re.getLocalPatientId()).getPatient().getFirstName());
		
		Record r=re.getRecord();
	
		TextView tvHospital=(TextView)findViewById(R.id.tvhospital);
		tvHospital.setText("");
		TextView tvDrName=(TextView)findViewById(R.id.tvdrname);
		tvDrName.setText(r.getProviderName());
		TextView tvType=(TextView)findViewById(R.id.tvtype);
		tvType.setText(r.getTypeString());
		TextView tvVisitDay=(TextView)findViewById(R.id.tvvisitday);
		tvVisitDay.setText(Utils.ConvertDateToString(r.getCreateTime(),"yyyy年MM月dd日 HH:mm"));
		
		EditText tvOpinion=(EditText)mHeader.findViewById(R.id.etopinion);
		tvOpinion.setText(r.getDiagnosis());
		
		EditText etHP=(EditText)mHeader.findViewById(R.id.etv1);
		etHP.setText(r.getBps()+"");
		EditText etLP=(EditText)mHeader.findViewById(R.id.etv2);
		etLP.setText(r.getBpd()+"");
		EditText etHR=(EditText)mHeader.findViewById(R.id.etv3);
		etHR.setText(r.getPulse()+"");
		EditText etTG=(EditText)mHeader.findViewById(R.id.etv4);
		etTG.setText(r.getTg()+"");
		EditText etTC=(EditText)mHeader.findViewById(R.id.etv5);
		etTC.setText(r.getTc()+"");
		EditText etLDLC=(EditText)mHeader.findViewById(R.id.etv6);
		etLDLC.setText(r.getLdl_c()+"");
		EditText etHDLC=(EditText)mHeader.findViewById(R.id.etv7);
		etHDLC.setText(r.getHdl_c()+"");
		EditText etBS=(EditText)mHeader.findViewById(R.id.etv8);
		etBS.setText(r.getBloodSugar()+"");
		
		// addAll appends rather than replaces; onCreate calls this once, on an empty list.
		List<DocumentEntity> docs = DocumentDataManager.getInstance(this).GetDocumentListByRecordId(recordid);
		this.mDocs.addAll(docs);
		mDocAdapter.initCheckboxState();
		mDocAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Stopping here also clears the keep-screen-on flag and releases the shared static player.
		stopAudioPlay();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	protected void back()
	{
		this.finish();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Handles the back button, the play/pause icon and the close icon of the audio bar.
	 */
	View.OnClickListener mListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.btnback:
				back();
				break;
			case R.id.record_play:
				startAudioPlay();
				break;
			case R.id.close_audiu:
				closeAudioPlayView();
				break;
			case R.id.feedback_btn_submit:
				FlurryAgent.logEvent("点击危险评估按钮");
				break;
			}
		}
	};
	
	/**
	 * stopAudioPlay releases the player on completion, so the next tap on play starts the file
	 * again from the beginning.
	 */
	MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() { // 播放完成事件监听器
		public void onCompletion(MediaPlayer mp) {
			// 停止播放
			stopAudioPlay();
		}
	};
	
	/**
	 * Works as a toggle. While playing it pauses and clears the adapter's highlighted id to 0.
	 * Otherwise it highlights mCurrentVoicePlayId, keeps the screen on, and either resumes the
	 * paused player or builds a new one from audioFilePath.
	 */
	private void startAudioPlay(){
		
		if(mIsPlaying&&!mIsPlayingPause){
			mDocAdapter.setVoicePlayId(0);
			mDocAdapter.notifyDataSetChanged();
			pauseAudioPlay();
		}else{
			
			mIsPlaying=true;
			record_play.setBackgroundResource(R.drawable.pause);
			mDocAdapter.setVoicePlayId(mCurrentVoicePlayId);
			mDocAdapter.notifyDataSetChanged();
			keepScreenWake();
			if(mIsPlayingPause){
				mIsPlayingPause=false;
				resumeMp3();
			}else{
				playMp3(audioFilePath);
			}
		}
		
	}

	
	
    /**
     * Id of the audio document last chosen for playback; 0 means none. It is passed to the adapter
     * while audio plays.
     */
    private int mCurrentVoicePlayId=0;

	
	  private void keepScreenWake() {  
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } 
	  private void closeScreenWake() {  
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } 
	
	/**
	 * Resets both flags and releases the player, then resets the bar and the list highlight. It
	 * can be called when nothing plays, because stopMp3 checks for null.
	 */
	private void stopAudioPlay(){
		
		mIsPlaying=false;
		mIsPlayingPause=false;
		stopMp3();
		record_play_time.setText("00:00");
		record_play.setBackgroundResource(R.drawable.begin);

		mDocAdapter.setVoicePlayId(0);
		mDocAdapter.notifyDataSetChanged();
		closeScreenWake();
	}
	
	/**
	 * Keeps the player alive and leaves mIsPlaying true, so the next startAudioPlay takes the
	 * resume branch.
	 */
	private void pauseAudioPlay(){
		mIsPlayingPause=true;
		pauseMp3();
		record_play.setBackgroundResource(R.drawable.begin);
		closeScreenWake();
	}
	/**
	 * The flags are reset to stopped so that startAudioPlay takes the fresh-play branch. The
	 * length text stays blank until playMp3 fills it.
	 */
	private void showAudioPlayView()
	{
		mIsPlaying=false;
		mIsPlayingPause=false;
		record_leng_time.setText("");
		record_play_time.setText("00:00");
		mAudioBar.setVisibility(View.VISIBLE);
		startAudioPlay();
	}
	
	
	private void closeAudioPlayView()
	{
		stopAudioPlay();
		mAudioBar.setVisibility(View.GONE);
	}
	
    /**
     * Builds a new player on each fresh play and stores it in the static field, then prepares it
     * synchronously from a file path and starts it. Duration is in milliseconds: 125000 ms becomes
     * 125 s and shows as "02:05".
     */
    private void  playMp3(String fileName)
    {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);//设置播放完成监听器
         try
         {
        	 mMediaPlayer.reset();
             mMediaPlayer.setDataSource(fileName);
             mMediaPlayer.prepare();
             mMediaPlayer.start();
             mMediaPlayer.setLooping(false);
             record_leng_time.setText(formatSecond(mMediaPlayer.getDuration()/1000));
             // The polling task starts only after start() succeeds, so it always sees a prepared
             // player.
             PlayAudioTask task=new PlayAudioTask();
             task.execute("");
         }catch (Exception e) 
         {
               e.printStackTrace();
               // A file that cannot be opened or prepared: the player is released and the bar
               // shows stopped.
               synchronized (MyRecordActivity.class) {
                   mMediaPlayer.release();
                   mMediaPlayer = null;
               }
               stopAudioPlay();
         }
   }
    
    /**
     * Does nothing when the player was already released.
     */
    private void resumeMp3(){
    	if(mMediaPlayer!=null){
    		mMediaPlayer.start();
    	}
    }
    /**
     * Pauses only a player that is actually playing.
     */
    private void pauseMp3(){
    	if(mMediaPlayer!=null&&mMediaPlayer.isPlaying())
    	mMediaPlayer.pause();
    }
	/**
	 * Reads the total duration once, then sleeps one second before each position read. It ends
	 * when the position reaches the total or the player becomes null. If the player is released
	 * mid-sleep, the last position read is published one more time.
	 */
	class PlayAudioTask extends AsyncTask<String, Integer, Void>{

		@Override
		protected Void doInBackground(String... params) {
			if(mMediaPlayer!=null){
				int CurrentPosition=0;
				int total=mMediaPlayer.getDuration();
				
				while(mMediaPlayer!=null&&CurrentPosition<total){
					
					try {
						Thread.sleep(1000);
						synchronized (MyRecordActivity.class) {
							if(mMediaPlayer!=null)
							CurrentPosition=mMediaPlayer.getCurrentPosition();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Delivered to onProgressUpdate on the UI thread, in milliseconds.
					publishProgress(Integer.valueOf(CurrentPosition));
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 61500 ms becomes 61 s and shows as "01:01".
			record_play_time.setText(formatSecond(progress[0].intValue()/1000));

		}
		
		@Override
		protected void onPostExecute(Void result) {
			// When polling ends, the elapsed time shown returns to "00:00".
			record_play_time.setText(formatSecond(0));

		}
		
	}
	/**
	 * Stop, release and null all happen under the class lock that the poll also takes, so a poll
	 * sees either a live player or null.
	 */
	private void stopMp3(){
		synchronized (MyRecordActivity.class) {
			if(mMediaPlayer!=null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer=null;
			}
		}
	}
    

	/**
	 * Splits a count of seconds into minutes and remainder, each zero-padded to two digits: 125
	 * gives 2 and 5, so "02:05".
	 */
	private String formatSecond(int recordSeconds){
		
		int minute=recordSeconds/60;
		int second=recordSeconds%60;
		return String.format("%1$,02d", minute)+":"+String.format("%1$,02d", second);
	}
	
	/**
	 * Uses the document's stored file path when it is non-empty and the file exists. Otherwise,
	 * with no network it shows the network-settings dialog, and with a network it shows a progress
	 * dialog and downloads from the document's URL.
	 */
	private void downloadAudio(){
		//检查本地是否存在
		if(mSelectedDocument.getFilePath()!=null&&!mSelectedDocument.getFilePath().equals("")&&FileUtils.fileIsExists(mSelectedDocument.getFilePath())) {
			audioFilePath = mSelectedDocument.getFilePath();
			showAudioPlayView();
		} else {
			if(!NetworkHelper.isNetworkConnected(getApplicationContext())) {
				showNetSettingDialog();
			} else {
				startProgressDialog("文件下载中...");
				String audioUrl = mSelectedDocument.getDocument().getDocUrl();					
				new DownloadAudioTask().execute(audioUrl);
			}
		}
	}
	
	/**
	 * Maps the URL to a file in the temp cache and reuses that file without any network access if
	 * it already exists. It returns the absolute path, or "" on any failure.
	 */
	private class DownloadAudioTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			File f = FileCache.getInstance().getFileFromTemp(url);
	        if(!f.exists()) { 			
	        	try {
					URL downloadUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)downloadUrl.openConnection();
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);
					conn.setInstanceFollowRedirects(true);
					// try-with-resources closes both streams, and the finally block disconnects
					// even when the copy throws.
					try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
						Utils.CopyStream(is, os);
					} finally {
						conn.disconnect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// A partial file would pass for the whole one on the next attempt.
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
	 * Closes the progress dialog opened in downloadAudio. A result of "" or a file that has
	 * vanished ends in an alert instead of playback.
	 */
	private void handleDownloadAudio(String result) {
		stopProgressDialog();
		if(!result.equals("")&&FileUtils.fileIsExists(result)) {
			audioFilePath = result;
			showAudioPlayView();
		}else
		{
			this.showAlert("声音文件下载失败！");
		}
	}
    
    /**
     * For an image, collects the ids of all image documents in list order and passes the position
     * of the selected one. For example, documents [image 5, audio 7, image 9] with 9 selected give
     * list [5, 9] and index 1. Audio selection toggles playback, as described below.
     */
    private void ViewDocument(){
		if(mSelectedDocument.getDocument().getType().equals(Document.DocumentType.IMAGE)) {
			ArrayList<Integer> imageList = new ArrayList<Integer>();
			for(int i = 0; i < mDocs.size(); i++) {
				if(mDocs.get(i).getDocument().getType().equals(Document.DocumentType.IMAGE))
					imageList.add(mDocs.get(i).getId());
			}
			//查看图片
			Intent intent = new Intent(this, ImageViewActivity.class);
			intent.putIntegerArrayListExtra("list", imageList);
			intent.putExtra("index", imageList.indexOf(mSelectedDocument.getId()));
			startActivity(intent);
		}
		else if(mSelectedDocument.getDocument().getType().equals(Document.DocumentType.AUDIO)){
			//播放声音
			boolean wasPlaying=mIsPlaying;
			if(mIsPlaying){
				
				closeAudioPlayView();
			}
			// Selecting a different audio document, or any when none plays, starts it. Selecting
			// the one playing again resets the id to 0, so a second tap only stops playback.
			if(!wasPlaying||mCurrentVoicePlayId!=mSelectedDocument.getId()){
			mCurrentVoicePlayId=mSelectedDocument.getId();
				downloadAudio();
			}else{
				mCurrentVoicePlayId=0;
			}
		}

	}
}
