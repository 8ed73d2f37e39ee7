/*
 * Builds a three-page introduction carousel. onCreate inflates the layout, then initPagerViewer
 * creates three GuideFragment instances with page indexes 0, 1 and 2. It hands them in that order
 * to a FragmentAdapter, attaches the adapter to the ViewPager and opens on the first page.
 */
package com.quarator.emr.android.doctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.quarator.emr.android.doctor.adapter.FragmentAdapter;
import com.quarator.emr.android.doctor.common.BaseFragmentActivity;
import com.quarator.emr.android.doctor.fragment.GuideFragment;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseFragmentActivity {
	
	public ViewPager mPagerView = null;
	private GuideFragment mGuideFragment1 = null;
	private GuideFragment mGuideFragment2 = null;
	private GuideFragment mGuideFragment3 = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		initPagerViewer();
	}

	/**
	 * List order decides page order, so each fragment's setPageIndex value matches its position in
	 * the list.
	 */
	private void initPagerViewer() {
		List<Fragment> fragments = new ArrayList<>();

		mGuideFragment1 = new GuideFragment();
		mGuideFragment2 = new GuideFragment();
		mGuideFragment3 = new GuideFragment();
		mGuideFragment1.setPageIndex(0);
		mGuideFragment2.setPageIndex(1);
		mGuideFragment3.setPageIndex(2);
		fragments.add(mGuideFragment1);
		fragments.add(mGuideFragment2);
		fragments.add(mGuideFragment3);

		FragmentAdapter mPageAdapter = new FragmentAdapter(getSupportFragmentManager(),
				fragments);
		
		// The pager can only be found after setContentView in onCreate has inflated
		// activity_guide.
		mPagerView = (ViewPager) findViewById(R.id.viewpage);		
		mPagerView.setAdapter(mPageAdapter);
		mPagerView.setCurrentItem(0);
	    mPagerView.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Every callback is empty, so page changes trigger no extra behaviour.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

	    @Override
	    public void onPageSelected(int index) {    	
	    	
	    }
	 
	    @Override
	    public void onPageScrolled(int arg0, float arg1, int arg2) {
	 
	    }
	 
	    @Override
	    public void onPageScrollStateChanged(int arg0) {
	    	
	    }
	 
	}


}
