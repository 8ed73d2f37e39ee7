/*
 * Shows one page of a three-page introduction, picking the layout and its three images from a page
 * index that must be set before the view is created. onCreateView inflates the layout for that
 * index, and setupImageView fills its images through the same three-way branch, so the layout and
 * the pictures stay matched. Only the last page gets a button; tapping it closes the host
 * activity, records that the guide was seen, and opens the home or login screen depending on the
 * login state. onDestroyView frees the bitmaps again.
 */
package com.quarator.emr.android.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.PreferenceUtils;
import com.quarator.emr.android.doctor.activity.HomeActivity;
import com.quarator.emr.android.doctor.activity.LoginActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;

public class GuideFragment extends Fragment {

	/**
	 * Index 0 and 1 select the first two pages; any other value, negative ones included, selects
	 * the third page.
	 */
	private int mPageIndex = 0;
	private View mOwnView;

	private Button mButtonGo;

	private ImageView mImageViewMain;
	private ImageView mImageViewSlogan;
	private ImageView mImageViewTop;

	/**
	 * Only attached on the last page, since btn_go exists only in that layout.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_go:
				// leave the guide and mark it as visited
				getActivity().finish();
				// finish() only asks for the activity to close, so the rest of this handler still
				// runs and can use getActivity().
				PreferenceUtils.getInstance(getActivity())
						.setGuidePageVisited();
				// Logged-in users skip the login screen and go straight to home.
				if (BykApplication.getInstance().isLogin()) {
					// go to home
					Intent mIntent = new Intent(getActivity(), HomeActivity.class);
					startActivity(mIntent);
				} else {
					// go to login page.
					Intent mIntent = new Intent(getActivity(), LoginActivity.class);
					startActivity(mIntent);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 根据pageIndex不同，镜像不同布局的加载。
		if (mPageIndex == 0) {
			mOwnView = inflater.inflate(R.layout.fragment_guide_1, container,
					false);
		} else if (mPageIndex == 1) {
			mOwnView = inflater.inflate(R.layout.fragment_guide_2, container,
					false);
		} else {
			mOwnView = inflater.inflate(R.layout.fragment_guide_3, container,
					false);
			// mButtonGo stays null on the first two pages because their layouts have no button.
			mButtonGo = (Button) mOwnView.findViewById(R.id.btn_go);
			mButtonGo.setOnClickListener(mListener);
		}

		// Every layout must contain these three ids, because setupImageView uses the views without
		// null checks.
		mImageViewMain = (ImageView) mOwnView.findViewById(R.id.iv_main);
		mImageViewSlogan = (ImageView) mOwnView.findViewById(R.id.im_slogan);
		mImageViewTop = (ImageView) mOwnView.findViewById(R.id.im_top);

		setupImageView();

		return mOwnView;
	}

	/**
	 * The branches must match onCreateView's, or a page would show another page's images.
	 */
	private void setupImageView() {
		// 根据pageIndex不同，镜像不同布局的加载。
		if (mPageIndex == 0) {
			mImageViewMain.setImageBitmap(ImageHelper.readBitMap(getActivity(),
					R.drawable.guide_page1_main));
			mImageViewSlogan.setImageBitmap(ImageHelper.readBitMap(
					getActivity(), R.drawable.guide_page1_slogan));
			mImageViewTop.setImageBitmap(ImageHelper.readBitMap(getActivity(),
					R.drawable.guide_page1_top));
		} else if (mPageIndex == 1) {
			mImageViewMain.setImageBitmap(ImageHelper.readBitMap(getActivity(),
					R.drawable.guide_page2_main));
			mImageViewSlogan.setImageBitmap(ImageHelper.readBitMap(
					getActivity(), R.drawable.guide_page2_slogan));
			mImageViewTop.setImageBitmap(ImageHelper.readBitMap(getActivity(),
					R.drawable.guide_page2_top));
		} else {
			mImageViewMain.setImageBitmap(ImageHelper.readBitMap(getActivity(),
					R.drawable.guide_page3_main));
			mImageViewSlogan.setImageBitmap(ImageHelper.readBitMap(
					getActivity(), R.drawable.guide_page3_slogan));
			mImageViewTop.setImageBitmap(ImageHelper.readBitMap(getActivity(),
					R.drawable.guide_page3_top));
		}
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	/**
	 * Only takes effect the next time onCreateView runs; it does not reload a view that already
	 * exists.
	 */
	public void setPageIndex(int pageIndex) {
		mPageIndex = pageIndex;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// release resources
		ImageHelper.releaseImageView(mImageViewMain);
		ImageHelper.releaseImageView(mImageViewTop);
		ImageHelper.releaseImageView(mImageViewSlogan);
	}
}
