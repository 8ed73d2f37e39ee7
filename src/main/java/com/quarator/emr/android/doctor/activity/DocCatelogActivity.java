/*
 * Lets the user pick a category (tag) for a text, image or audio document, either one already
 * stored or files being added. A docid extra above zero selects editing mode: the document is
 * loaded from DocumentDataManager and saved back directly with RESULT_OK. Otherwise the pending
 * files come from the shared list in BykApplication, and the tag, type and text are returned to
 * the caller with RESULT_FIRST_USER. Tag choices are a JSON string array in the user profile's
 * groups, seeded with defaults when empty; each change is saved locally and, when online, pushed
 * to the server on a background thread.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.adapter.TagAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DocCatelogActivity extends BaseActivity {

	/**
	 * Selected category; empty means uncategorised, which makes Save ask for confirmation first.
	 */
	private String msTag = "";
	/**
	 * Document kind: 0 text, 1 image, 2 audio. It decides which editing area is shown and what
	 * Save writes.
	 */
	private int miDocType = 0;	
	private ArrayList<String> mTags=new ArrayList<String>();
	private TagAdapter mAdapter;	
	private TextView mtvNote;
	private TextView mtvTag;
	/**
	 * The profile's groups string, a JSON array of category names that is parsed into mTags.
	 */
	private String mCategories;
	
	private enum Mode{NEW, EXISTING};
	private Mode mMode;
	private DocumentEntity mDE;
	/**
	 * Files to add in new mode, read from BykApplication; the first entry decides the document
	 * kind.
	 */
	private ArrayList<EditRecordActivity.UploadDocument> mFileList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Intent i = getIntent();
		msTag = i.getStringExtra("category");
		if(msTag == null) msTag = "";
		// The label shown for uncategorised documents counts as no tag.
		if(msTag.equals("(无分类)")) msTag = "";
		
		// Must run before loadDocument, which uses imageLoader to show the new-mode images.
		initImageLoader();//初始化图片加载器
		
		int docid = i.getIntExtra("docid", -1);
		// A missing extra gives -1, so only positive ids open an existing document; an id of 0
		// also falls into new mode.
		if(docid > 0){
			mMode = Mode.EXISTING;
			User.UserProfileFull profile = UserDataManager.getInstance(this).GetUserProfile();
			mCategories = profile.getGroups();
			if(mCategories == null) mCategories = "";
			if(mCategories.length()==0){
				// When the profile has no categories, editing mode seeds this default list and
				// saves it into the profile, so the next visit reads it from there.
				mCategories = "[\"主诉和现病史\", \"家族史和个人史\", \"实验室检查和辅助检查\", \"体格检查\", \"诊断\", \"鉴别诊断\", \"治疗经过\", \"思考问题\", \"经验教训\"]";
				profile.setGroups(mCategories);
				UserDataManager.getInstance(this).ModifyUser(profile);
				if ( NetworkHelper.isNetworkConnected(getApplicationContext())){
					new UpdateTagForUserThread(profile).start();
				}
			}
			parseJsonStringArray(mTags,mCategories);
			mDE = DocumentDataManager.getInstance(this).GetDocumentEntityById(docid);
			// The stored catalog of an existing document replaces any category passed in the
			// intent.
			msTag = mDE.getDocument().getCatalog();
			if(mDE.getDocument().getType().equals(Document.DocumentType.IMAGE)) miDocType = 1;
			else if(mDE.getDocument().getType().equals(Document.DocumentType.AUDIO)) miDocType = 2;
			else miDocType = 0;
			initControls();
			loadDocument(mDE);
		}
		else{
			mMode = Mode.NEW;
			BykApplication application = ((BykApplication)getApplication());
			mFileList=application.getFileList();
			User.UserProfileFull profile = UserDataManager.getInstance(this).GetUserProfile();
			mCategories = profile.getGroups();
			if(mCategories == null) mCategories = "";
			if(mCategories.length()==0){
				// New mode seeds a shorter default list than editing mode.
				mCategories = "[\"体格检查\", \"主诉\", \"病史\", \"症状\"]";
				profile.setGroups(mCategories);
				UserDataManager.getInstance(this).ModifyUser(profile);
				if ( NetworkHelper.isNetworkConnected(getApplicationContext())){
					new UpdateTagForUserThread(profile).start();
				}
			}
			parseJsonStringArray(mTags,mCategories);
			if(mFileList != null && mFileList.size() > 0){
				EditRecordActivity.UploadDocument ud = mFileList.get(0);
				// Only JPEG counts as an image; any other MIME type of the first file means audio.
				// With a null or empty list the kind stays 0, text.
				if(ud.mimeType.equals(Document.MimeType.IMAGE_JPEG)) {
					miDocType = 1;
				} else {
					miDocType = 2;
				}
			}
			initControls();
			// Text has nothing to preview; for audio the no-argument loadDocument shows nothing
			// either.
			if(miDocType > 0){
				loadDocument();
			}
		}

	}
	
	private void loadDocument(DocumentEntity de){
		// Images show a thumbnail in the first slot and audio shows nothing. Text is shown
		// disabled, so Save writes the same content back unchanged.
		if(de.getDocument().getType().equals(Document.DocumentType.IMAGE)){
			ImageView ivImg1 = (ImageView)findViewById(R.id.ivimg1);					
			ivImg1.setVisibility(View.VISIBLE);
			Bitmap bitmap=ImageHelper.getBitmap(de.getThumbFilePath(), 200);
			ivImg1.setImageBitmap(bitmap);
		} else if(de.getDocument().getType().equals(Document.DocumentType.AUDIO)){
			//语音没有显示按钮 
		}
		else{
			EditText etText = (EditText)findViewById(R.id.ettext);
			etText.setText(de.getDocument().getContent());
			etText.setEnabled(false);
		}
	}
	
	private void parseJsonStringArray(ArrayList<String> tags, String stags){
		// The list is emptied first so parsing again adds no duplicates; malformed JSON leaves it
		// empty and only logs the error.
		tags.clear();

		try {
			JSONArray ja = new JSONArray(stags);
			for(int i = 0; i < ja.length(); i++){
				String s = ja.getString(i);
				mTags.add(s);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	private void loadDocument() {
		ImageView ivImg1 = (ImageView)findViewById(R.id.ivimg1);
		ImageView ivImg2 = (ImageView)findViewById(R.id.ivimg2);
		ImageView ivImg3 = (ImageView)findViewById(R.id.ivimg3);
		ImageView ivImg4 = (ImageView)findViewById(R.id.ivimg4);
		ImageView[] imgs={ivImg1, ivImg2, ivImg3, ivImg4};
		if(miDocType == 1){
			// There are four fixed slots. With two files, slots 1 and 2 show them and slots 3 and
			// 4 become invisible; files past the fourth are not shown.
			for(int i=0;i < imgs.length;i++){
				final ImageView img = imgs[i];
				if(i >= mFileList.size()){
					imgs[i].setVisibility(View.INVISIBLE);
				} else {
					imgs[i].setVisibility(View.VISIBLE);
					try{
						// Load image, decode it to Bitmap and display Bitmap in ImageView (or any other view 
						//  which implements ImageAware interface)
						imageLoader.displayImage("file://" + mFileList.get(i).fileName, img, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								img.setImageResource(R.drawable.placeholder);
								super.onLoadingStarted(imageUri, view);
							}
						});
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		} else {
			//如果是语音文件，不显示图像
		}
	}
	private void initControls(){
		setContentView(R.layout.activity_doccatelog);		
		
		final EditText etText = (EditText)findViewById(R.id.ettext);
		LinearLayout llImage = (LinearLayout)findViewById(R.id.llimage);
		RelativeLayout rlAudio = (RelativeLayout)findViewById(R.id.rlaudio);
		// Exactly one of the text box, image strip and audio panel is visible, chosen by
		// miDocType.
		if(miDocType == 0){
			etText.setVisibility(View.VISIBLE);
			llImage.setVisibility(View.GONE);
			rlAudio.setVisibility(View.GONE);
		}
		if(miDocType == 1){
			etText.setVisibility(View.GONE);
			llImage.setVisibility(View.VISIBLE);
			rlAudio.setVisibility(View.GONE);
		}
		if(miDocType == 2){
			etText.setVisibility(View.GONE);
			llImage.setVisibility(View.GONE);
			rlAudio.setVisibility(View.VISIBLE);
		}
		
		Button btnCancel = (Button)findViewById(R.id.btncancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Button btnSave = (Button)findViewById(R.id.btnsave);		
		btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// 这里需要分两种情况，新建模式和修改模式
				if(mMode == Mode.EXISTING){	//修改模式
					// An empty tag in editing mode asks for confirmation first. Confirming saves
					// with an empty catalog; the other button only closes the dialog so a category
					// can still be picked.
					if(msTag.length()==0){
						AlertDialog.Builder b = new AlertDialog.Builder(DocCatelogActivity.this);
						b.setTitle("分类未设置");
						String msg="";
						if(miDocType == 0) msg="文本";
						if(miDocType == 1) msg="图片";
						if(miDocType == 2) msg="录音";
						// The document kind word goes into the prompt, e.g. for an image it says
						// no category was set for the picture being saved.
						msg = "您没有为要保存的" + msg + "设置分类。";
						b.setMessage(msg);
						b.setPositiveButton("不分类并保存", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if(miDocType == 0){
									String content = etText.getText().toString();
									mDE.getDocument().setContent(content);
								}
								mDE.getDocument().setCatalog("");
								DocumentDataManager.getInstance(DocCatelogActivity.this).ModifyDocument(mDE);
								setResult(RESULT_OK);
								finish();
							}
						});
						b.setNegativeButton("设置分类", new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {					
								dialog.cancel();
							}
						});
						b.show();
					}
					else{
						if(miDocType == 0){
							String content = etText.getText().toString();
							mDE.getDocument().setContent(content);
						}
						mDE.getDocument().setCatalog(msTag);
						DocumentDataManager.getInstance(DocCatelogActivity.this).ModifyDocument(mDE);
						setResult(RESULT_OK);
						finish();
					}
				}
				else{ //新建模式
					// New mode stores nothing itself. It returns the tag, the type and, for text,
					// the typed content, using RESULT_FIRST_USER rather than editing mode's
					// RESULT_OK.
					if(msTag.length()==0){
						AlertDialog.Builder b = new AlertDialog.Builder(DocCatelogActivity.this);
						b.setTitle("分类未设置");
						String msg="";
						if(miDocType == 0) msg="文本";
						if(miDocType == 1) msg="图片";
						if(miDocType == 2) msg="录音";
						msg = "您没有为要保存的" + msg + "设置分类。";
						b.setMessage(msg);
						b.setPositiveButton("不分类并保存", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent i = new Intent();
								i.putExtra("tag", "");
								i.putExtra("type", miDocType);
								if(miDocType == 0){
									String content = etText.getText().toString();
									i.putExtra("content", content);
								}
								setResult(RESULT_FIRST_USER, i);
								finish();
							}
						});
						b.setNegativeButton("设置分类", new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {					
								dialog.cancel();
							}
						});
						b.show();
					}
					else{
						Intent i = new Intent();
						i.putExtra("tag", msTag);
						i.putExtra("type", miDocType);
						if(miDocType == 0){
							String content = etText.getText().toString();
							i.putExtra("content", content);
						}
						setResult(RESULT_FIRST_USER, i);
						finish();
					}
				}
			}
		});
		
		mtvNote =(TextView)findViewById(R.id.tvnote);
		mtvTag =(TextView)findViewById(R.id.tvtag);
		mtvTag.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mtvNote.setVisibility(View.VISIBLE);
				// Tapping the shown tag clears the selection and returns to the uncategorised
				// state.
				msTag="";
				mtvTag.setVisibility(View.INVISIBLE);
			}			
		});
		// The initial display follows msTag as set in onCreate.
		if(msTag.equals(""))
		{
			mtvNote.setVisibility(View.VISIBLE);
			mtvTag.setVisibility(View.INVISIBLE);
		}
		else{
			mtvNote.setVisibility(View.INVISIBLE);
			mtvTag.setVisibility(View.VISIBLE);
			mtvTag.setText(msTag);
		}
		
		GridView grdTags = (GridView)findViewById(R.id.grdtags);
		mAdapter = new TagAdapter(this, mTags);
		grdTags.setAdapter(mAdapter);
		grdTags.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Grid positions match mTags indexes because the adapter was built on the same
				// list.
				msTag = mTags.get(position);
				mtvNote.setVisibility(View.INVISIBLE);
				mtvTag.setVisibility(View.VISIBLE);
				mtvTag.setText(msTag);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BykApplication application = ((BykApplication)getApplication());
		// Drops the shared file list so a later new-mode visit does not reuse these files.
		application.setFileList(null);
		// Deletes the cached image files on disc as well as the bitmaps in memory.
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
	}
	public void addCategory(String newtype) {
		// Appends to the same list the grid shows, then saves the whole list as the profile's JSON
		// groups string.
		mTags.add(newtype);
		mAdapter.notifyDataSetChanged();
		JSONArray a = new JSONArray(mTags);
		String sTags = a.toString();
		UserDataManager udm = UserDataManager.getInstance(this);
		User.UserProfileFull profile = udm.GetUserProfile();
		profile.setGroups(sTags);
		udm.ModifyUser(profile);
		if ( NetworkHelper.isNetworkConnected(getApplicationContext())){
			new UpdateTagForUserThread(profile).start();
		}

		// Marks the result OK without finishing; a later Cancel or Save sets a new result.
		this.setResult(RESULT_OK);
	}
	private class UpdateTagForUserThread extends Thread{

		private User.UserProfileFull mProfile;
		UpdateTagForUserThread(User.UserProfileFull p){			
			mProfile = p;
		}

		public void run(){
			// Runs on its own thread so the network call stays off the UI thread. mProfile is the
			// caller's instance, held by reference.
			super.run();
			RestClient.updateUserProfileFullById(mProfile);
		}

	}
	
	/**
	 * imageloader对象
	 */
	private ImageLoader imageLoader;
	/**
	 * 初始化image loader
	 */
	private void initImageLoader() {
		try {
			String CACHE_DIR = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/.temp_tmp";
			// mkdirs returns false when the folder already exists; the result is ignored.
			new File(CACHE_DIR).mkdirs();// 创建文件夹存储缓存图片
			// The folder is named relative to external storage, as getOwnCacheDirectory expects.
			File cacheDir = StorageUtils.getOwnCacheDirectory(getBaseContext(),
					new File(CACHE_DIR).getName());
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
					getBaseContext()).defaultDisplayImageOptions(
							defaultOptions).discCache(
									new UnlimitedDiscCache(cacheDir));//自定义缓存路径			
			// Weak references let the system reclaim cached bitmaps under memory pressure.
			builder.memoryCache(new WeakMemoryCache());
			ImageLoaderConfiguration config = builder.build();
			imageLoader = ImageLoader.getInstance();
			// Any failure here is swallowed; a failure before getInstance leaves imageLoader null.
			imageLoader.init(config);
		} catch (Exception e) {
		}
	}

}
