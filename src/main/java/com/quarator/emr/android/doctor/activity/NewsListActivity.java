/*
 * Lists doctor-category articles from KnowledgeDataManager under a header of swipeable headline
 * slides with a dot indicator. loadKnowledgeBase fills the lists only once the manager reports the
 * loaded state. Otherwise it starts a refresh if the manager is idle, and RefreshTask polls every
 * 300 ms behind a spinner, then calls loadKnowledgeBase again. After loading, the latest article
 * date is saved as "LastReadArticle" in the "BYK" preferences. Tapping an article opens
 * ArticleActivity with its url, image, title and thumbnail bytes.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarator.emr.android.common.data.KnowledgeDataManager;
import com.quarator.emr.android.common.entity.Knowledge;
import com.quarator.emr.android.doctor.adapter.ArticleAdapter;
import com.quarator.emr.android.doctor.adapter.ArticleSlideAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NewsListActivity extends BaseActivity {
		
	private ArticleAdapter mAdapter;
	private ArrayList<Knowledge> mArticles = new ArrayList<Knowledge>();
	private ArrayList<Knowledge> mHeadlines = new ArrayList<Knowledge>();
	private ArticleSlideAdapter mSlideAdapter;
	private ProgressDialog progressDialog = null;
	private View mHeader;
	private ViewPager mSlidePager;
	private ImageView mIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			initControls();
			// initControls must run first, since the loaded branch uses mAdapter, mSlidePager and
			// mHeader.
			loadKnowledgeBase();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void loadKnowledgeBase(){		
		KnowledgeDataManager kdm = KnowledgeDataManager.getInstance(this, 2);
		int state = kdm.getDState();
		// state 2: loaded, 0: start a refresh and wait for it, otherwise wait for the running load
		if(state==KnowledgeDataManager.STATE_LOADED) {
			mArticles.addAll(kdm.getArticles(KnowledgeDataManager.CATEGORY_DOCTOR));
			mHeadlines.addAll(kdm.getHeadlines(KnowledgeDataManager.CATEGORY_DOCTOR)); 
			// The adapter holds mArticles itself, so only a refresh of the view is needed.
			mAdapter.notifyDataSetChanged();
			// The pager adapter is created only here. Until the data is loaded, mSlideAdapter
			// stays null and setIndicator is never called.
			initPager();
			SharedPreferences sp = getSharedPreferences("BYK", MODE_PRIVATE);
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putLong("LastReadArticle", kdm.getLatestDate(KnowledgeDataManager.CATEGORY_DOCTOR));
    		editor.commit();
		} else if(state==KnowledgeDataManager.STATE_IDLE) {
			kdm.Refresh(2);
			new RefreshTask().execute();
		} else {
			// A load is already under way, so this only waits for it.
			new RefreshTask().execute();
		}
	}

	private void initControls(){
		setContentView(R.layout.activity_knowledgebase_list);
		ListView lstKnowledge = (ListView) findViewById(R.id.lstknowledge);
		mHeader = View.inflate(this, R.layout.listheader_article, null);
		lstKnowledge.addHeaderView(mHeader);
		mAdapter = new ArticleAdapter(this, mArticles);
		lstKnowledge.setAdapter(mAdapter);
		lstKnowledge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				if(position<1) return;
				Knowledge ke = mArticles.get(position-1); 
				Intent i = new Intent();
				i.setClass(NewsListActivity.this, ArticleActivity.class);
				i.putExtra("url", ke.getContentUrl());
				i.putExtra("image", ke.getImg_Small());
				i.putExtra("title", ke.getTitle());
				ImageView iv = (ImageView)view.findViewById(R.id.ivthumb);
				// The thumbnail's drawing cache is sent as PNG bytes through getBytes.
				i.putExtra("bitmap",getBytes(iv.getDrawingCache()));
				startActivity(i);
			}
		});
		mSlidePager = (ViewPager) mHeader.findViewById(R.id.pager);
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void initPager(){
		mSlideAdapter = new ArticleSlideAdapter(this, mHeadlines);
		mSlidePager.setAdapter(mSlideAdapter);
		mIndicator = (ImageView)mHeader.findViewById(R.id.ivindicator);
		setIndicator(0);
		mSlidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Updates while the user drags, with position being the page at the left edge, as
				// well as on final selection.
				setIndicator(position);
			}

			@Override
			public void onPageSelected(int position) {
				setIndicator(position);
			}
		});
	}
	/**
	 * Draws one 20 px cell per headline, each holding a circle of radius 7 at its center; the
	 * current one uses the theme color. For 3 headlines and index 1, the bitmap is 60x20 with
	 * circles at x=10, 30 and 50, and the middle one is highlighted. Nothing changes when there
	 * are no headlines.
	 */
	private void setIndicator(int index){
		int total = mSlideAdapter.getCount();
		if(total>0){
			int current_color = getResources().getColor(R.color.themeteal);
			int default_color = getResources().getColor(R.color.light_gray1);
			Bitmap bmp = Bitmap.createBitmap(total*20, 20, Bitmap.Config.ARGB_8888); 
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			for(int i=0;i<total;i++){
				paint.setColor(default_color); 
				if(i==index)
					paint.setColor(current_color);
				canvas.drawCircle(i*20+10, 10, 7, paint);
			}
			mIndicator.setImageBitmap(bmp);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private byte[] getBytes(Bitmap bitmap){
		ByteArrayOutputStream baops = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 0 does not reduce the image.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, baops);
		return baops.toByteArray();
	}	
	private class RefreshTask extends AsyncTask<Void, Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			showProgressDialog("心e院", "正在从网络读取资讯列表。", ProgressDialog.STYLE_SPINNER, 0, false);
	    }
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			KnowledgeDataManager kdm = KnowledgeDataManager.getInstance(NewsListActivity.this, 2);
			// Sleeps at least once, then keeps polling with no time limit until the manager
			// reports loaded.
			do {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (kdm.getDState() != KnowledgeDataManager.STATE_LOADED);
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progresses) {}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	stopProgressDialog();
			// The state is now loaded, so this second call takes the branch that fills the lists.
			loadKnowledgeBase();
	    }
	}
	/**
	 * Replaces any dialog already shown. The dialog cannot be cancelled by the user.
	 */
	private void showProgressDialog(String title, String message, int style,int totalcount, boolean indeterminate) {
		if(progressDialog != null) stopProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(style);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setMax(totalcount);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	@Override
	protected void stopProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// A RefreshTask that finishes later calls stopProgressDialog, which then finds null and
		// does nothing.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
