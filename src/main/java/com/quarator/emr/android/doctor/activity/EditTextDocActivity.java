/*
 * Lets the user edit the text of one stored document and push it to the server. onCreate builds
 * the views, then reads the int extra "docid": a value of 0 or more loads that DocumentEntity into
 * mDE and the editor, while a missing extra closes the screen. A text watcher keeps the save
 * button enabled only while the text differs from the stored content. Saving writes the trimmed
 * text into mDE and stores it locally through DocumentDataManager. It then runs SyncDataTask,
 * which shows a blocking spinner while SyncManager uploads mDE, then sets RESULT_OK and finishes.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.sync.SyncManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;

/**
 * 该界面用于编辑文本内容。
 *
 */
public class EditTextDocActivity extends BaseActivity
{
	/**
	 * 同步过程中显示主进度条。
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * 当前编辑的文档（草稿或者已经保存的文档）
	 */
	private DocumentEntity mDE;
	/**
	 * 返回按钮。
	 */
	private Button mbtnBack;
	/**
	 * 保存按钮。
	 */
	private ImageButton mbtnSave;
	
	/**
	 * 标题头。
	 */
	private TextView mtvTitle;
	
	/**
	 * 代表文档内容的编辑框。
	 */
	private EditText metContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//设置默认的控件，在onCreate函数中只能调用一次。
		initControl();

		int docId = getIntent().getIntExtra("docid", -1);
		if (docId >= 0)
		{
			DocumentDataManager dm = DocumentDataManager.getInstance(this);
			mDE = dm.GetDocumentEntityById(docId);
			
			loadDocument(mDE);
		}
		else
		{
			finish();
		}
	}
	
	/**
	 * 设定默认的控件。
	 */
	private void initControl()
	{
		setContentView(R.layout.activity_edittext);
		
		metContent = (EditText)findViewById(R.id.etcontent);
		// The watcher is attached before mDE is loaded. When loadDocument sets the text, the
		// watcher fires once, and because the text then equals the stored content, the save button
		// is disabled.
		metContent.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String edited = s.toString();
				
				String old = mDE.getDocument().getContent();
				
				// The raw, untrimmed text is compared, so adding only trailing spaces still
				// enables save, even though saveDocument stores the trimmed form.
				setSaveButtonEnabled(!edited.equals(old));
			}
		});
		
		mtvTitle = (TextView)findViewById(R.id.tvtitle);
		
		// 设定返回按钮。
		mbtnBack = (Button)findViewById(R.id.btnback);
		mbtnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// 设定保存按钮。
		mbtnSave = (ImageButton)findViewById(R.id.btnsave);
		mbtnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String sContent = metContent.getText().toString().trim();
				
				// Blank or whitespace-only text is never saved; the click then does nothing.
				if (sContent.length() > 0)
				{
					saveDocument(sContent);
				}
			}
		});
	}
	
	/**
	 * 保存文档到本地数据库。
	 * @param sContent 文本信息。
	 */
	protected void saveDocument(String sContent)
	{
		Document d = mDE.getDocument();
		// The Document is changed in place inside mDE, so both the watcher's comparison and the
		// upload below see the new content.
		d.setContent(sContent);
		
		DocumentDataManager dm = DocumentDataManager.getInstance(this);
		dm.ModifyDocument(mDE);
		
		//调用业务进行数据上传（上传之前显示过渡框）
		new SyncDataTask().execute();
	}
	
	/**
	 * 加载文字。
	 * @param de
	 */
	private void loadDocument(DocumentEntity de)
	{
		String sContent = de.getDocument().getContent();
		if (sContent != null)
		{
			metContent.setText(sContent);
		}
		
		String sCategory = de.getDocument().getCatalog();
		if (sCategory != null)
		{
			mtvTitle.setText(sCategory);
		}
	}
	
	/**
	 * 是否使保存按钮可用
	 * @param enabled 可用。
	 */
	protected void setSaveButtonEnabled(boolean enabled)
	{
		mbtnSave.setEnabled(enabled);
		// save_e and save_d are the images for the enabled and disabled states.
		mbtnSave.setImageResource(enabled ? R.drawable.save_e : R.drawable.save_d);
	}
	
	/**
	 * 打开等待框，提示用户数据保存中。
	 */
	private void showProgressDialog()
	{
		showProgressDialog("", "正在保存数据到云端……", ProgressDialog.STYLE_SPINNER, 0, false);
	}
	
	/**
	 * 显示进度框。
	 * @param totalcount 进度总长度。
	 */
	private void showProgressDialog(String title, String message, int style,int totalcount, boolean indeterminate)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(style);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setMax(totalcount);
		progressDialog.setIndeterminate(indeterminate);
		
		// The dialog cannot be cancelled, so it stays up while the upload runs until onPostExecute
		// closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * 异步加载同步服务数据。
	 *
	 */
	public class SyncDataTask extends AsyncTask<Long, Integer, Boolean>
	{

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Long... params)
		{
			SyncManager syncService = new SyncManager(EditTextDocActivity.this);
			
			if (syncService.Sync2Server(mDE) == false)
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Closes the dialog and returns RESULT_OK to the caller whatever success holds; the local
		 * copy was already saved before the task started.
		 */
		@Override
		protected void onPostExecute(Boolean success)
		{
			//取消弹出框。
			progressDialog.cancel();

			//设置文档保存成功的标志。
			setResult(Activity.RESULT_OK);
			//关闭掉当前的界面。
			finish();
		}
	}
}
