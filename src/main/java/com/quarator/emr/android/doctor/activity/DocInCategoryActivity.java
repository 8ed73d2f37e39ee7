/*
 * Shows the documents of one patient record that share a catalog tag, or every document of a
 * history record, and lets the user add images, text and voice recordings, play audio, and delete
 * or retag items. New content reaches either mFileList or a text string from the image picker, the
 * recorder or a text dialog, usually passes through DocCatelogActivity for tagging, and is stored
 * by CreateDocumentTask, which then rebuilds the list with loadDocuments. When no record exists
 * yet, saveRecord inserts one first and may start a SyncDataTask over Wi-Fi. Playback uses the
 * static MediaPlayer, with mIsPlaying and mIsPlayingPause acting as a small state machine, while
 * recording runs in RecordAudioTask until mIsRecording is cleared. On pause the caller receives
 * RESULT_OK when any document was added, changed or deleted.
 */
package com.quarator.emr.android.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.quarator.emr.android.common.entity.Document.MimeType;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.FileUtils;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.activity.EditRecordActivity.UploadDocument;
import com.quarator.emr.android.doctor.adapter.DocumentListPAdapter;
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
import java.util.List;

public class DocInCategoryActivity extends BaseActivity {
	/**
	 * Request codes for startActivityForResult. onActivityResult routes on them, and any code
	 * other than 8, 10 and 11 falls into the image branch, which only acts on 2.
	 */
	private static final int REQUEST_CODE_PICK_CUSTOM_IMAGE = 2;

	private static final int REQUEST_EDIT_DOC_CATEGORY = 8;

	private static final int REQUEST_CODE_EDIT_TAG = 10;

	private static final int REQUEST_CODE_EDIT_TEXT = 11;

	/**
	 * -1 means no patient was passed; the value goes unchanged to AddRecord when a record is
	 * created here.
	 */
	private int mPatientID = -1;
	/**
	 * -1 means no record yet; insertRecord replaces it with the new record's id, and loadDocuments
	 * queries by it.
	 */
	private int recordID = -1;
	/**
	 * A positive value selects history mode: every document is listed, text goes through a plain
	 * dialog, and new documents skip DocCatelogActivity. Other checks test for a negative value,
	 * so with 0 the list is filtered like a normal record, but the edit-tag menu item is hidden
	 * and a finished sync does not close the page.
	 */
	private int isHistory = -1;
	/**
	 * Null until a record exists. saveDocument and the text branch of onActivityResult insert one
	 * when it is null, and CreateDocumentTask reads the patient and record ids from it.
	 */
	private RecordEntity mRE;
	/**
	 * Catalog tag shown in the title and used to filter documents; the caller's no-category label
	 * is turned into the empty string.
	 */
	private String category;

	private LinearLayout mMediaBar;
	private RelativeLayout mAudioBar,mPlayBar;
	private ImageView record_start,record_play,close_audiu;//播放文件的图标，录制的开始图标
	private TextView record_time,record_stop;//录制的时间 ,停止录制按钮
	private TextView  record_leng_time,record_play_time;//播放文件的总时间,播放过的时间

	private ListView mlstDocs;
	private DocumentListPAdapter mDocAdapter;
	/**
	 * Shared with the adapter and cleared and refilled in place by loadDocuments, so the adapter
	 * keeps the same reference.
	 */
	private List<DocumentEntity> mDocs = new ArrayList<DocumentEntity>();

	/**
	 * Static, so one player is shared by every instance of this activity. stopMp3 releases it and
	 * sets it back to null, and PlayAudioTask stops polling once it is null. Both hold the class's
	 * lock meanwhile, so no poll reaches a released player.
	 */
	public static MediaPlayer mMediaPlayer = null;
	/**
	 * Playback state: playing and not paused means the player is running, both true means paused,
	 * and playing false means there is no player or it has finished. mIsRecording is also the stop
	 * signal read by RecordAudioTask's loop.
	 */
	private boolean mIsPlaying = false;
	private boolean mIsPlayingPause = false;
	private boolean mIsRecording = false;
	
	/**
	 * Set just before a record is created for a document. SyncDataTask's completion then clears it
	 * instead of closing the page, so the document save can go on.
	 */
	private boolean mbIsSavingDocForNewRec = false;

	/**
	 * Id of the audio document loaded for playback, passed to the adapter so it can mark that row;
	 * 0 marks none.
	 */
	private int mCurrentVoicePlayId = 0;

	/**
	 * Used both by recording, which takes a new temp path, and by playback, which takes a local or
	 * downloaded file, so starting either one overwrites the other's path.
	 */
	private String audioFilePath = "";

	private String[] mAllImagesPath;
	/**
	 * Files waiting to be stored, each with a MIME type. The image result or a finished recording
	 * fills it, and CreateDocumentTask clears it once all of them are stored.
	 */
	private ArrayList<UploadDocument> mFileList = new ArrayList<UploadDocument>();

	/**
	 * Catalog tag given to each new document; it comes from DocCatelogActivity's result, or is the
	 * history label in history mode.
	 */
	private String msTag = "";

	/**
	 * Wall-clock ms at the start of recording and at the latest progress update; their difference
	 * in whole seconds drives the timer and the 300-second limit.
	 */
	long recordStartTime = 0;
	long recordStopTime = 0;
	int recordSeconds = 0;

	/**
	 * Sync bookkeeping written by SyncDataTask and read by handleSyncResult; the last sync time is
	 * saved only when every pending item was uploaded.
	 */
	private long mLastSyncTime = 0;
	private int mSyncTotalCount = 0;
	private int mSyncSuccessCount = 0;

	private ProgressDialog progressDialog = null;
	private boolean mbSyncing = false;

	/**
	 * Set when any document is added, edited or deleted; onPause turns it into RESULT_OK for the
	 * caller.
	 */
	private boolean mDirty = false;

	/**
	 * Item ids for the list's context menu, matched in onContextItemSelected.
	 */
	private final int ACTION_VIEW = 1;
	private final int ACTION_EDIT_TAG = 2;
	private final int ACTION_DELETE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		// The -1 defaults stand for a missing extra.
		mPatientID = i.getIntExtra("patient_id", -1);
		recordID = i.getIntExtra("record_id", -1);
		isHistory = i.getIntExtra("recordhistory", -1);

		category = i.getStringExtra("category");
		// The extra must be present, since equals is called on it. The no-category label is stored
		// as the empty string, which loadDocuments matches against both empty and labelled
		// catalogs.
		if (category.equals("(无分类)")) {
			category = "";
		}

		// Must run before loadDocuments, which uses mDocAdapter.
		initControls();

		// A history record is created at once when none was passed, so recordID is set before
		// anything is added.
		if (isHistory > 0) {
			msTag = "既往史";
			if (recordID >= 0) {
				mRE = RecordDataManager.getInstance(this).GetRecordEntityById(recordID);
				loadDocuments(recordID, category);
			} else {
				saveRecord(true);
				recordID = mRE.getId();
			}
		} else {
			// For a new record mRE may be absent. saveDocument, or onActivityResult for a text,
			// inserts the record before the first document is stored.
			mRE = RecordDataManager.getInstance(this).GetRecordEntityById(recordID);
			if (recordID >= 0) {
				loadDocuments(recordID, category);
			}
		}

	}

	/**
	 * Inflates the layout and wires every control. The media bar, the recording bar and the play
	 * bar share one area, and each handler shows one of them and hides the others.
	 */
	private void initControls() {
		setContentView(R.layout.activity_docincategory);

		TextView tvTitle = (TextView) findViewById(R.id.tvtitle);
		tvTitle.setText(this.category);
		if (category.length() == 0) {
			tvTitle.setText("(无分类)");
		}
		
		mMediaBar = (LinearLayout) findViewById(R.id.llmediabar);
		
		mAudioBar = (RelativeLayout) findViewById(R.id.rlrecord);
		
		record_start = (ImageView) findViewById(R.id.record_start);
		record_time = (TextView) findViewById(R.id.record_time);
		record_stop = (TextView) findViewById(R.id.record_stop);
		
		
		record_start.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				startAudioRecord();
			}});

		record_stop.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				cancelAudioRecord();
			}
		});
		
		close_audiu = (ImageView) findViewById(R.id.close_audiu);
		close_audiu.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				closeAudioPlayView();
			}});
		
		record_play_time = (TextView) findViewById(R.id.record_play_time);
		record_leng_time = (TextView) findViewById(R.id.record_leng_time);
		
		record_play = (ImageView) findViewById(R.id.record_play);
		record_play.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				startAudioPlay();
			}});
		
		mPlayBar = (RelativeLayout) findViewById(R.id.play_rl);
		 
		Button btnImage = (Button) findViewById(R.id.btnimage);
		btnImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showImageSourceSelectDialog();
			}
		});
		Button btnText = (Button) findViewById(R.id.btntext);
		btnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// History mode takes text in a plain dialog and stores it directly. Otherwise the
				// application's file list is cleared and DocCatelogActivity collects the text and
				// tag, which come back through REQUEST_EDIT_DOC_CATEGORY with type 0.
				if (isHistory > 0) {
					showEnterTextDocumentDialog();
				} else {
					((BykApplication) getApplication()).setFileList(null);

					Intent i = new Intent();
					i.putExtra("category", category);
					i.setClass(DocInCategoryActivity.this, DocCatelogActivity.class);
					startActivityForResult(i, REQUEST_EDIT_DOC_CATEGORY);
				}
			}
		});
		Button btnVoice = (Button) findViewById(R.id.btnaudio);
		btnVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showRecordBar();
			}
		});
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ImageButton btnDel = (ImageButton) findViewById(R.id.btndel);
		// Hidden until setDelBtnEnabled reports checked items; the handler asks for confirmation,
		// then deletes whatever the adapter has selected.
		btnDel.setVisibility(View.INVISIBLE);
		btnDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<DocumentEntity> docs = mDocAdapter.getSelectedDocs();
				if (docs.size() != 0) {
					showDeleteDocDialog(docs);
				}
			}
		});

		mlstDocs = (ListView) findViewById(R.id.lstdocs);
		mlstDocs.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while recording, and positions at or past the end of mDocs are
				// skipped.
				if (!mIsRecording && position < mDocs.size()) {
					DocumentEntity de = mDocs.get(position);
					ViewDocument(de);
				}
			}
		});
		mlstDocs.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int idx, long id) {
				// A long press toggles selection for bulk delete and then opens the context menu.
				mDocAdapter.setItemChecked(view, idx);
				return false;
			}
		});
		registerForContextMenu(mlstDocs);

		// The screen width in pixels and the density are handed to the adapter together with the
		// shared list.
		DisplayMetrics dMetrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		int ScreenWIDTH=dMetrics.widthPixels;
		float density=dMetrics.density;
		
		 mDocAdapter = new DocumentListPAdapter(this, mDocs,ScreenWIDTH,density);
		mlstDocs.setAdapter(mDocAdapter);

	}

	/**
	 * Empty input saves nothing. Non-empty text becomes a plain-text document under msTag, which
	 * in history mode is the history label.
	 */
	protected void showEnterTextDocumentDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.app_name);

		final EditText etText = new EditText(this);
		etText.setHint("输入文本内容");

		b.setView(etText);

		b.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sContent = etText.getText().toString();
				if (sContent.length() > 0) {
					CreateDocumentTask cdt = new CreateDocumentTask();
					cdt.setContent(sContent);

					cdt.execute();
				}
				dialog.cancel();
			}
		});

		b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		b.show();
	}

	/**
	 * Replaces the media bar with the recording bar; recording starts only when record_start is
	 * tapped.
	 */
	protected void showRecordBar() {
		
		 mAudioBar.setVisibility(View.VISIBLE);
		 mMediaBar.setVisibility(View.GONE);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the result is already set whenever the activity finishes.
		setResult(mDirty ? RESULT_OK : RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends a recording still running, so RecordAudioTask releases the microphone and its file.
		mIsRecording = false;
		// stopAudioPlay releases the static player and clears the keep-screen-on flag.
		stopAudioPlay();
	}

	/**
	 * An empty list shows nothing; the message differs for one document and for several.
	 */
	private void showDeleteDocDialog(final ArrayList<DocumentEntity> docs) {
		String msg = null;
		if (docs.size() > 1) {
			msg = "确认要删除这些记录吗？";
		} else if (docs.size() == 1) {
			msg = "确认要删除此记录吗？";
		} else {
			return;
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(msg).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				delDocs(docs);
			}
		}).show();

	}

	private void showDeleteDocDialog(final DocumentEntity doc) {
		if (doc != null) {
			String msg = "确认要删除此文档吗？";

			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(msg).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					delDoc(doc);
				}
			}).show();
		}
	}

	/**
	 * Deletes each document and keeps going after a failure, with one alert covering all failures.
	 * After the reload, an empty list closes the page, with the result taken from mDirty.
	 */
	protected void delDocs(ArrayList<DocumentEntity> docs) {
		boolean error = false;
		for (int i = 0; i < docs.size(); i++) {
			DocumentEntity d = docs.get(i);
			boolean result = DocumentDataManager.getInstance(this).DeleteDocument(d);
			if (!result) {
				error = true;
			} else {
				mDirty = true;
			}
		}

		if (error) {
			showAlert("删除多个文档时发生了错误。");
		}

		loadDocuments(recordID, category);
		if (mDocs.size() == 0) {
			// 如果没有Document了，退出Activity
			setResult(mDirty?RESULT_OK:RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Single-document form of delDocs, with the same reload and the same close-on-empty rule.
	 */
	private void delDoc(DocumentEntity doc) {
		boolean error = false;
		boolean result = DocumentDataManager.getInstance(this).DeleteDocument(doc);
		if (!result) {
			error = true;
		} else {
			mDirty = true;
		}

		if (error) {
			showAlert("删除文档时发生了错误。");
		}

		loadDocuments(recordID, category);
		if (mDocs.size() == 0) {
			// 如果没有Document了，退出Activity
			setResult(mDirty?RESULT_OK:RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Runs when a file plays to its end and puts the bar and the adapter row back to stopped.
	 */
	OnCompletionListener mMediaPlayerOnCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopAudioPlay();
		}
	};

	/**
	 * Clears both playback flags before releasing the player, so the next startAudioPlay creates a
	 * new player instead of resuming.
	 */
	private void stopAudioPlay() {
		mIsPlaying = false;
		mIsPlayingPause = false;
		mDocAdapter.setVoicePlayId(0);
		mDocAdapter.notifyDataSetChanged();
		stopMp3();

		record_play_time.setText("00:00");
		record_play.setBackgroundResource(R.drawable.begin);

		closeScreenWake();
	}

	/**
	 * Toggles: a second tap stops the recording and saves it. Each start takes a new temp file
	 * path and keeps the screen on.
	 */
	private void startAudioRecord() {
		if(mIsRecording) {
			stopAudioRecord(false);
		} else {
			// Set before the task starts so that its loop runs; RecordAudioTask sets it again on
			// its own thread.
			mIsRecording = true;
			record_start.setBackgroundResource(R.drawable.stoprecordtn);
			audioFilePath = FileCache.getInstance().getNewTempAudioFilePath();
			keepScreenWake();
			new RecordAudioTask().execute();
		}
	}
	
	/**
	 * isTimeOut is true only for the 300-second check in RecordAudioTask. Does nothing when no
	 * recording is running; otherwise the raw file is queued as a WAV-typed upload and passed to
	 * saveDocument. Since execute() runs tasks one at a time, a CreateDocumentTask started this
	 * way waits for RecordAudioTask to leave its loop.
	 */
	private void stopAudioRecord(boolean isTimeOut) {
		if (mIsRecording) {
			// 是因为录音已经经过300秒而被迫停止，提示用户
			if(isTimeOut) {
				ShowMessage("录音已经达到300秒!", Toast.LENGTH_LONG);
			}
			cancelAudioRecord();

			// Replaces any earlier pending files, so only this recording is saved.
			mFileList.clear();
			mFileList.add(new UploadDocument(audioFilePath, MimeType.AUDIO_WAV));
			saveDocument();
		}

	}

	/**
	 * Clears the flag that ends RecordAudioTask's loop and restores the bars without queuing the
	 * file. The stop button calls it directly, so that path records without saving.
	 */
	private void cancelAudioRecord() {
		mIsRecording = false;
		record_start.setBackgroundResource(R.drawable.recordbtn);
		record_time.setText("准备录音  00:00");
		mMediaBar.setVisibility(View.VISIBLE);
		mAudioBar.setVisibility(View.GONE);
	}

	/**
	 * Resets the flags so that startAudioPlay opens audioFilePath from the start with a new
	 * player.
	 */
	private void showAudioPlayView() {
		mIsPlaying = false;
		mIsPlayingPause = false;
		record_leng_time.setText("");
		record_play_time.setText("00:00");
		
		mPlayBar.setVisibility(View.VISIBLE);
		mMediaBar.setVisibility(View.INVISIBLE);
		
		startAudioPlay();
	}
	
	/**
	 * A missing or absent local path means the file must be downloaded, which needs a network;
	 * otherwise the stored file plays at once.
	 */
	private void downloadAudio(DocumentEntity selectedDoc) {
		if (selectedDoc.getFilePath() == null || selectedDoc.getFilePath().equals("") || !FileUtils.fileIsExists(selectedDoc.getFilePath())) {
			if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
				showNetSettingDialog();
			} else {
				startProgressDialog("文件下载中...");
				String audioUrl = selectedDoc.getDocument().getDocUrl();
				new DownloadAudioTask().execute(audioUrl);
			}
		} else {
			audioFilePath = selectedDoc.getFilePath();
			showAudioPlayView();
		}
	}
	
	/**
	 * Downloads into the cache file FileCache gives for the URL, and reuses an existing file
	 * without a request. Returns the absolute path, or the empty string on failure, which
	 * handleDownloadAudio treats as an error.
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
					// Connect and read timeouts are 30 seconds each.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					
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
	 * Runs on the main thread and closes the progress dialog before either playing the file or
	 * showing an alert.
	 */
	private void handleDownloadAudio(String result) {
		stopProgressDialog();
		
		if(result.equals("") || !FileUtils.fileIsExists(result)) {
			showAlert("声音文件下载失败！");
		} else {
			audioFilePath = result;
			showAudioPlayView();
		}
	}
	
	/**
	 * Polls once a second until the position reaches the duration or the player is released.
	 * Positions are in ms and shown as whole seconds, e.g. 65400 gives "01:05". It runs on the
	 * thread pool, since it goes on polling while paused and would hold up the serial tasks.
	 */
	class PlayAudioTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... params) {
			if (mMediaPlayer != null) {
				int CurrentPosition = 0;
				int total = mMediaPlayer.getDuration();
				while (mMediaPlayer != null && CurrentPosition < total) {
					try {
						Thread.sleep(1000);
						synchronized (DocInCategoryActivity.class) {
							if (mMediaPlayer != null) {
								CurrentPosition = mMediaPlayer.getCurrentPosition();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					publishProgress(CurrentPosition);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			record_play_time.setText(formatSecond(progress[0] / 1000));
		}

		@Override
		protected void onPostExecute(Void result) {
			// Once polling ends, the elapsed time shows 00:00 again.
			record_play_time.setText(formatSecond(0));
		}
	}

	/**
	 * Three cases: a running player is paused and its row unmarked, a paused one resumes, and
	 * otherwise a new player opens audioFilePath. In the last two the row for mCurrentVoicePlayId
	 * is marked.
	 */
	private void startAudioPlay() {
		if (mIsPlaying && !mIsPlayingPause) {
			mDocAdapter.setVoicePlayId(0);
			mDocAdapter.notifyDataSetChanged();
			pauseAudioPlay();
		} else {
			mIsPlaying = true;
			record_play.setBackgroundResource(R.drawable.pause);
			mDocAdapter.setVoicePlayId(mCurrentVoicePlayId);
			mDocAdapter.notifyDataSetChanged();
			keepScreenWake();
			if (mIsPlayingPause) {
				mIsPlayingPause = false;
				resumeMp3();
			} else {
				playMp3(audioFilePath);
			}
			
		}
	}

	/**
	 * Keeps the player so it can resume, and lets the screen turn off.
	 */
	private void pauseAudioPlay() {
		mIsPlayingPause = true;
		pauseMp3();
		record_play.setBackgroundResource(R.drawable.begin);
		closeScreenWake();
	}

	private void closeScreenWake() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void closeAudioPlayView() {
		stopAudioPlay();
		mPlayBar.setVisibility(View.GONE);
		mMediaBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Creates a new player on each call. A failure to open or prepare releases it and resets the
	 * bar to stopped. The total length is shown in whole seconds.
	 */
	private void playMp3(String fileName) {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(fileName);

			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setLooping(false);
			record_leng_time.setText(formatSecond(mMediaPlayer.getDuration() / 1000));
			new PlayAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} catch (Exception e) {
			e.printStackTrace();
			synchronized (DocInCategoryActivity.class) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			stopAudioPlay();
		}
	}

	private void keepScreenWake() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Splits a count of seconds into two-digit minutes and seconds, e.g. 125 gives "02:05".
	 * Minutes are not capped at 59, so 3725 gives "62:05".
	 */
	private String formatSecond(int recordSeconds) {
		int minute = recordSeconds / 60;
		int second = recordSeconds % 60;
		return String.format("%1$,02d", minute) + ":" + String.format("%1$,02d", second);
	}

	/**
	 * Does nothing when there is no player.
	 */
	private void stopMp3() {
		synchronized (DocInCategoryActivity.class) {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Pauses only a running player, so pausing twice or after completion does nothing.
	 */
	private void pauseMp3() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * start on the existing player continues from its paused position.
	 */
	private void resumeMp3() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	/**
	 * Ignored while recording. Both choices use REQUEST_CODE_PICK_CUSTOM_IMAGE, so
	 * onActivityResult reads their results the same way.
	 */
	private void showImageSourceSelectDialog() {
		if (!mIsRecording){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择图像来源");
		final String[] items = {"相机", "本地相册"};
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
	}

	private void goCustomGallery(Boolean isCamera) {
		if (isCamera) {
			Intent intent = new Intent(Action.ACTION_CAMERA);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		} else {
			Intent intent = new Intent(Action.ACTION_MULTIPLE_PICK);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		}
	}

	/**
	 * Stores what is in mFileList. It first creates the record if needed, then either saves
	 * directly in history mode or puts the list in the application and lets DocCatelogActivity
	 * choose the tag, with the save going on in onActivityResult.
	 */
	protected void saveDocument() {
		if (mRE == null) {
			
			// Set before saveRecord, whose Wi-Fi sync would otherwise close the page when it
			// finishes.
			mbIsSavingDocForNewRec = true;
			
			if (saveRecord(true) <= 0) {
				showAlert(R.string.save_fail);
				return;
			}
		}
		if (isHistory > 0) {
			new CreateDocumentTask().execute();
		} else {
			BykApplication app = (BykApplication) getApplication();
			app.setFileList(mFileList);

			Intent i = new Intent();
			i.putExtra("category", category);
			i.setClass(this, DocCatelogActivity.class);
			startActivityForResult(i, REQUEST_EDIT_DOC_CATEGORY);
		}
	}

	/**
	 * Only a full upload moves the saved sync time forward. For example, 3 of 5 uploaded keeps the
	 * old time and reports 3. With nothing to upload there is no alert and no change.
	 */
	private void handleSyncResult(Boolean isNetError) {
		if (isNetError) {
			showAlert("同步失败，请检查网络是否正常连接！");
		} else if (mSyncTotalCount != 0) {
			if (mSyncSuccessCount == mSyncTotalCount) {
				// 已全部同步完成
				ConfigurationManager.getInstance(this).SetLastSyncTime(mLastSyncTime);
			} else {
				showAlert("同步过程中出现错误，当前已成功同步" + mSyncSuccessCount + "条数据！");
			}
		}
	}

	private void showProgressDialog() {
		showProgressDialog("", "", ProgressDialog.STYLE_SPINNER, mSyncTotalCount, false);
	}

	/**
	 * The dialog can't be cancelled by the user; SyncDataTask closes it in onPostExecute.
	 */
	private void showProgressDialog(String title, String message, int style, int totalcount, boolean indeterminate) {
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
	 * Fetches data changed since the last sync time, then uploads local unsynced entities one at a
	 * time and stops at the first failure. A null download list counts as a network error and
	 * skips the upload.
	 */
	public class SyncDataTask extends AsyncTask<Long, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			mLastSyncTime = ConfigurationManager.getInstance(DocInCategoryActivity.this).GetLastSyncTime();
			mbSyncing = true;

			showProgressDialog();

		}

		@Override
		protected Boolean doInBackground(Long... params) {
			Boolean isNetError = false;
			mSyncSuccessCount = 0;
			SyncManager syncService = new SyncManager(DocInCategoryActivity.this);
			List<BaseEntity> downSyncData = syncService.GetLatestSyncData(mLastSyncTime);
			if (downSyncData == null) {
				isNetError = true;
			} else {
				List<BaseDataEntity> upSyncDataList = syncService.GetLocalUnSyncData();
				// The count fields are written here on the background thread and read on the main
				// thread after the task ends.
				mSyncTotalCount = upSyncDataList.size();
				for (int i = 0; i < upSyncDataList.size(); i++) {
					// Reports the total and the 1-based index of the item about to upload, e.g.
					// (5, 1) before the first of five.
					publishProgress(mSyncTotalCount, mSyncSuccessCount + 1);

					BaseDataEntity upSyncData = upSyncDataList.get(i);

					boolean result = syncService.Sync2Server(upSyncData);
					if (result) {
						mSyncSuccessCount++;
					} else {
						break;
					}
				}

				// The server time replaces mLastSyncTime only after a full, non-empty upload and
				// only when it is non-zero; handleSyncResult then saves it.
				if (mSyncTotalCount > 0 && mSyncSuccessCount == mSyncTotalCount) {
					long syncTime = syncService.GetLastSyncTime();
					if (syncTime != 0) {
						mLastSyncTime = syncTime;
					}
				}

				// Any successful upload triggers a refresh, a partial one included.
				if (mSyncSuccessCount > 0) {
					syncService.RefreshAllData();
				}

			}
			return isNetError;
		}

		// 此方法在主线程执行，更新同步进度
		@Override
		protected void onProgressUpdate(Integer... progress) {
			String syncMessage = "正在保存数据到云端……";
			progressDialog.setMessage(String.format(syncMessage, progress[0], progress[1]));
		}

		// 此方法在主线程执行，任务执行完后的收尾工作
		@Override
		protected void onPostExecute(Boolean isNetError) {
			progressDialog.cancel();
			handleSyncResult(isNetError);

			// onPreExecute sets mbSyncing, so this branch runs after every sync.
			if (mbSyncing) {
				//当同步的事件是“保存一个空白就诊时同步”则不能直接关闭本页面，因为需要保存文档，故增加如下判断。
				//简单而言是，当以上事件发生时，不需要关闭页面。剩余的则需要关闭页面。
				if(!mbIsSavingDocForNewRec){
					//如果是历史就诊，该页面用于展示已有历史就诊，则不需要在页面完成以后自动关闭
					if (isHistory < 0) {
						finish();
					}
				}
				else {
					mbIsSavingDocForNewRec = false;
				}
			}
		}
	}

	/**
	 * Records 8 kHz mono 16-bit PCM from the microphone into audioFilePath as raw samples with no
	 * header, until mIsRecording turns false. CreateDocumentTask later converts the data to MP3
	 * with the same rate and channel count.
	 */
	public class RecordAudioTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			mIsRecording = true;

			try {
				File tempAudioFile = new File(audioFilePath);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempAudioFile)));

				int SAMPLE_RATE = 8000;
				int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

				short[] buffer = new short[bufferSize];

				int bufferReadResult;
				recordStartTime = System.currentTimeMillis();
				recordSeconds = 0;

				record.startRecording();

				int r = 0;
				while (mIsRecording) {
					// read returns the number of shorts read, or a negative error code, in which
					// case nothing is written.
					bufferReadResult = record.read(buffer, 0, buffer.length);

					for (int i = 0; i < bufferReadResult; i++) {
						dos.writeShort(buffer[i]);
					}

					publishProgress(r); // 向UI线程报告当前进度
					r++; // 自增进度值
				}
				// Reached only after the loop ends; an exception skips these releases and returns
				// false.
				record.stop();
				record.release();
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Updates that arrive after the stop are ignored by this check.
			if (mIsRecording) {
				recordStopTime = System.currentTimeMillis();
				// For example, 301400 ms since the start gives 301, which is over 300, so the
				// recording stops and is saved with the timeout message.
				recordSeconds = (int) (recordStopTime - recordStartTime) / 1000;
				String time = formatSecond(recordSeconds);
				record_time.setText("正在录音  "+ time);
				//记录的录音大于300秒时，结束录音
				if(recordSeconds>300) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EDIT_DOC_CATEGORY) {
			// Only RESULT_FIRST_USER is acted on. A "type" of 0 carries new text in "content"; any
			// other value means the files saveDocument left in mFileList.
			if (resultCode == RESULT_FIRST_USER) {
				msTag = data.getStringExtra("tag");

				int type = data.getIntExtra("type", -1);
				if (type == 0) {
					// 文本
					if (mRE == null) {
						mbIsSavingDocForNewRec = true;
						if (saveRecord(true) <= 0) {
							showAlert(R.string.save_fail);
							return;
						}
					}
					String content = data.getStringExtra("content");
					CreateDocumentTask cdt = new CreateDocumentTask();
					cdt.setContent(content);
					cdt.execute();
				} else {
					// 文件列表
					new CreateDocumentTask().execute();
				}
			}
		} else if (requestCode == REQUEST_CODE_EDIT_TAG) {
			// Retagging can move the document out of this category, so a list left empty after the
			// reload closes the page.
			if (resultCode == RESULT_OK) {
				loadDocuments(recordID, category);
				//刷新UI时，如果listview里面的长度为０，关闭该Activity
				if (mDocs.size() == 0) {
					setResult(RESULT_OK);
					finish();
				}
			}
		} else if (requestCode == REQUEST_CODE_EDIT_TEXT) {
			// 编辑文本结束
			if (resultCode == RESULT_OK) {
				mDirty = true;
				loadDocuments(recordID, category);
			}
		} else {
			// 图像记录结束
			if (resultCode == RESULT_OK) {

				// Only REQUEST_CODE_PICK_CUSTOM_IMAGE goes further; any other code just clears
				// mFileList.
				mFileList.clear();

				if (requestCode == REQUEST_CODE_PICK_CUSTOM_IMAGE) {
					mAllImagesPath = data.getStringArrayExtra(PickImageActivity.EXTRA_ALL_PATH);

					// Each picked path is queued as a JPEG upload, so three paths give three
					// documents.
					for (int i = 0; i < mAllImagesPath.length; i++) {
						mFileList.add(new UploadDocument(mAllImagesPath[i], MimeType.IMAGE_JPEG));
					}

					saveDocument();
				}
			}
		}
	}

	/**
	 * Inserts mRE when it is null and updates it otherwise, returning a positive value on success
	 * and -1 on failure. A failed insert leaves mRE null, so the next call tries again. Success
	 * starts a sync when Wi-Fi is connected.
	 */
	private int saveRecord(boolean saveevenempty) {
		int result = 0;
		if (this.mRE == null) {
			this.mRE = new RecordEntity();
			Record record = new Record();
			this.mRE.setRecord(record);
			result = insertRecord(this.mRE, saveevenempty);

			if (result <= 0) {
				this.mRE = null;
			}

		} else {
			this.mRE.getRecord();
			result = updateRecord(this.mRE);
		}

		if (result > 0) {
			syncDataUnderWifi();
		}

		return result;
	}

	/**
	 * Maps the boolean result to 1 or -1, the same scale as insertRecord.
	 */
	private int updateRecord(RecordEntity re) {
		boolean updateresult = RecordDataManager.getInstance(this).ModifyRecord(re);
		return updateresult == true ? 1 : -1;
	}

	/**
	 * History records get a fixed title. On success returns 1 and replaces mRE with the stored
	 * entity, whose id recordID takes; otherwise returns -1.
	 */
	private int insertRecord(RecordEntity re, boolean saveevenempty) {
		Record record = re.getRecord();

		if (isHistory > 0) {
			record.setTitle("既往史");
		}
		RecordEntity resultEntity = RecordDataManager.getInstance(this).AddRecord(record, mPatientID);

		int i = resultEntity == null ? -1 : 1;

		if (i > 0) {
			this.mRE = resultEntity;
			recordID = resultEntity.getId();
		}

		return i;
	}

	/**
	 * Syncs only over Wi-Fi; on other networks nothing is sent.
	 */
	private void syncDataUnderWifi() {
		if (NetworkHelper.isWifiConnected(getApplicationContext())) {
			new SyncDataTask().execute();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Positions outside mDocs get no menu. The edit-tag item is left out unless isHistory is
		// negative.
		if (info.position >= 0 && info.position < mDocs.size()) {
			menu.setHeaderTitle("请选择您的操作");
			menu.add(0, ACTION_VIEW, 0, "查看");
			if (isHistory < 0) {
				menu.add(0, ACTION_EDIT_TAG, 0, "编辑分组");
			}
			menu.add(0, ACTION_DELETE, 0, "删除");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The position is not range-checked here; onCreateContextMenu adds items only for valid
		// positions.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		DocumentEntity doc = mDocs.get(position);

		switch (item.getItemId()) {
			case ACTION_VIEW:
				ViewDocument(doc);
				break;

			case ACTION_EDIT_TAG:
				if (isHistory < 0) {
					editTagofDoc(doc);
				}
				break;

			case ACTION_DELETE:
				showDeleteDocDialog(doc);
				break;

			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	private void editTagofDoc(DocumentEntity doc) {
		Intent i = new Intent();
		i.putExtra("docid", doc.getId());
		i.setClass(this, DocCatelogActivity.class);
		startActivityForResult(i, REQUEST_CODE_EDIT_TAG);
	}

	/**
	 * Images open in a viewer with the ids of every image in the list and the index of the
	 * selected one. Audio toggles playback. Other types open the text editor, whose OK result
	 * reloads the list.
	 */
	public void ViewDocument(DocumentEntity selectedDoc) {

		if (selectedDoc.getDocument().getType().equals(Document.DocumentType.IMAGE)) {

			ArrayList<Integer> imageList = new ArrayList<Integer>();
			for (int i = 0; i < mDocs.size(); i++) {
				if (mDocs.get(i).getDocument().getType().equals(Document.DocumentType.IMAGE)) {
					imageList.add(mDocs.get(i).getId());
				}
			}
			
			Intent intent = new Intent(this, ImageViewActivity.class);
			intent.putIntegerArrayListExtra("list", imageList);
			// For example, ids [4, 9, 12] with selected id 9 give index 1.
			intent.putExtra("index", imageList.indexOf(selectedDoc.getId()));
			startActivity(intent);
		} else if (selectedDoc.getDocument().getType().equals(Document.DocumentType.AUDIO)) {

			// Read before closeAudioPlayView clears mIsPlaying. Tapping the playing document again
			// only stops it; tapping a different one stops the current one and loads the new one.
			boolean wasPlaying = mIsPlaying;
			if (mIsPlaying) {
				closeAudioPlayView();
			}

			if (!wasPlaying || mCurrentVoicePlayId != selectedDoc.getId()) {
				mCurrentVoicePlayId = selectedDoc.getId();
				downloadAudio(selectedDoc);
			} else {
				mCurrentVoicePlayId = 0;
			}
		} else {
			Intent intent = new Intent(this, EditTextDocActivity.class);
			intent.putExtra("docid", selectedDoc.getId());
			startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
		}
	}

	/**
	 * On the background thread, stores either the given text as plain text or every file in
	 * mFileList, then reloads the list. The first failing file ends the run with an error message;
	 * files stored before it stay stored, and mFileList keeps all its entries.
	 */
	private class CreateDocumentTask extends AsyncTask<String, Void, String> {
		private String sContent;

		protected void setContent(String content) {
			sContent = content;
		}

		@Override
		protected void onPreExecute() {
			startProgressDialog("保存中，请稍候...");
		}
		
		@Override
		protected String doInBackground(String... params) {
			Document doc = new Document();
			DocumentEntity result = null;
			String thumbFilePath = "";

			if (sContent == null) {

				for (int i = 0; i < mFileList.size(); i++) {
					UploadDocument uploadDoc = mFileList.get(i);

					String filePath = uploadDoc.fileName;

					if (uploadDoc.mimeType == MimeType.IMAGE_JPEG) {

						// The picked file is not changed. A compressed copy is written with the
						// limits 1000 and 1000, and a thumbnail with 70 and 70 is made from that
						// copy.
						filePath = FileCache.getInstance().getNewImageFilePath();
						thumbFilePath = FileCache.getInstance().getNewThumbnailImageFilePath();
						boolean ok = ImageHelper.compressAndRotatingImage(uploadDoc.fileName, filePath, 1000, 1000);
						if (!ok) {
							return getString(R.string.save_fail);
						}

						ok = ImageHelper.compressAndRotatingImage(filePath, thumbFilePath, 70, 70);
						if (!ok) {
							return getString(R.string.save_fail);
						}

					} else if (uploadDoc.mimeType == MimeType.AUDIO_WAV) {

						// The rate and channel count match RecordAudioTask's capture; 128 is the
						// bitrate given to the encoder.
						int NUM_CHANNELS = 1;
						int SAMPLE_RATE = 8000;
						int BITRATE = 128;

						filePath = FileCache.getInstance().getNewAudioFilePath();

						FLameUtils lameUtils = new FLameUtils(NUM_CHANNELS, SAMPLE_RATE, BITRATE);
						boolean ok = lameUtils.raw2mp3(uploadDoc.fileName, filePath);
						if (!ok) {
							return "Convert Mp3 error!";
						}

						// The duration is read from the converted MP3, not from the raw recording.
						doc.setDuration(Utils.getMp3Duration(filePath));
					}

					doc.setMimetype(uploadDoc.mimeType);
					doc.setProviderId(0);
					doc.setCatalog(msTag);
					// Each file becomes its own document in the record held by mRE, which
					// saveDocument made sure exists.
					result = DocumentDataManager.getInstance(DocInCategoryActivity.this).AddDocument(doc, mRE.getLocalPatientId(), mRE.getId(), filePath, thumbFilePath);
					if (result == null) {
						return getString(R.string.save_fail);
					}

					// 存在wifi则自动同步
					if (NetworkHelper.isWifiConnected(getApplicationContext())) {
						// Each stored document is pushed right away, and the upload's outcome does
						// not change the returned message.
						SyncManager syncService = new SyncManager(DocInCategoryActivity.this);
						syncService.Sync2Server(result);
					}
				}
				// Cleared only when every file was stored.
				mFileList.clear();

			} else {
				doc.setMimetype(MimeType.PLAIN_TEXT);
				doc.setProviderId(0);
				doc.setCatalog(msTag);
				doc.setContent(sContent);

				result = DocumentDataManager.getInstance(DocInCategoryActivity.this).AddDocument(doc, mRE.getLocalPatientId(), mRE.getId(), "", "");
				if (result == null) {
					return getString(R.string.save_fail);
				}

				// 存在wifi则自动同步
				if (NetworkHelper.isWifiConnected(getApplicationContext())) {
					SyncManager syncService = new SyncManager(DocInCategoryActivity.this);
					syncService.Sync2Server(result);
				}
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			stopProgressDialog();
			// The empty string means success; anything else is the message to show.
			if (result.equals("")) {
				mDirty = true;
				loadDocuments(recordID, category);
			} else {
				showAlert(result);
			}
		}
	}

	/**
	 * History mode lists every document of the record. Otherwise a document matches when its
	 * catalog equals category, and, for the empty category, also when it carries the no-category
	 * label. Checkbox states are reset, so no selection survives a reload.
	 */
	private void loadDocuments(int recordID, String category) {
		List<DocumentEntity> docs = DocumentDataManager.getInstance(this).GetDocumentListByRecordId(recordID);

		mDocs.clear();

		if (isHistory > 0) {
			mDocs.addAll(docs);
		} else {

			for (int i = 0; i < docs.size(); i++) {
				DocumentEntity de = docs.get(i);
				if (de.getDocument().getCatalog().equals(category)) {
					mDocs.add(de);
				}

				if (category.length() == 0 && de.getDocument().getCatalog().equals("(无分类)")) {
					mDocs.add(de);
				}
			}
		}

		mDocAdapter.initCheckboxState();
		mDocAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Shows the delete button and switches the title bar colour while any item is checked, and
	 * reverses both otherwise.
	 */
	public void setDelBtnEnabled(boolean anychecked) {
		ImageButton btnDel = (ImageButton) findViewById(R.id.btndel);
		btnDel.setVisibility(anychecked ? View.VISIBLE : View.INVISIBLE);

		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rltitle);
		rlTitle.setBackgroundResource(anychecked ? R.color.themetextdarkgrey : R.color.themeteal);
	}
	
}
