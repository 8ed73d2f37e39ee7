/*
 * Shows a swipeable viewer for a set of stored documents. The launching Intent supplies an "index"
 * extra for the first page and a "list" of integer document IDs. Each ID is resolved through
 * DocumentDataManager into mImageList, which backs an ImagePagerAdapter. The activity listens to
 * its own pager so the page_text label tracks the selected page, and it opens and closes a Flurry
 * session in onStart and onStop.
 */
package com.quarator.emr.android.doctor.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.doctor.adapter.ImagePagerAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private List<DocumentEntity> mImageList = new ArrayList<DocumentEntity>();

	private ViewPager mViewPager = null;
	private ImagePagerAdapter mAdapter = null;
	private int mIndex;
	private Button mBackButton;
	private TextView pageText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		// Defaults to 0 when the extra is absent, so the viewer then opens on the first document.
		mIndex = getIntent().getIntExtra("index", 0);

		ArrayList<Integer> list = getIntent()
				.getIntegerArrayListExtra("list");

		// Lookups run in list order, so positions in mImageList match the positions of the IDs in
		// the extra, and the index extra refers to those positions.
		for (int i = 0; i < list.size(); i++) {
			mImageList.add(DocumentDataManager.getInstance(this)
					.GetDocumentEntityById(list.get(i)));
		}

		mViewPager = (ViewPager) findViewById(R.id.image_page_view);
		mAdapter = new ImagePagerAdapter(this, mImageList);
		mViewPager.setAdapter(mAdapter);
		pageText =(TextView) findViewById(R.id.page_text);
		mAdapter.notifyDataSetChanged();

		mViewPager.setCurrentItem(mIndex);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setEnabled(false);
		// The label is one-based: with index 2 and five documents it reads "3/5".
		pageText.setText( String.valueOf(mIndex+1) + "/" + mImageList.size());
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Receives a zero-based position and rebuilds the label in the same format as onCreate.
	 */
	@Override
	public void onPageSelected(int currentPage) {
		pageText.setText( String.valueOf(currentPage+1) + "/" + mImageList.size());

	}

	View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btnback:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动图像查看");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
