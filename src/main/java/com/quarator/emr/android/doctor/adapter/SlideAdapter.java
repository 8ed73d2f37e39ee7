/*
 * Supplies ViewPager pages from SlideItems, and each item caches its own inflated view so a page
 * is built once and can be re-added later. instantiateItem returns that view as the page key,
 * isViewFromObject matches it by identity, and destroyItem removes it from the container while the
 * item keeps it cached.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarator.emr.android.common.entity.SlideItem;
import com.quarator.emr.android.doctor.activity.AboutUsActivity;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;

public class SlideAdapter extends PagerAdapter {
	private ArrayList<SlideItem> mContents;
	private Context mContext;

	public SlideAdapter(Context context, ArrayList<SlideItem> contents) {
		mContents = contents;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mContents.get(position).getItemView());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		final SlideItem item = mContents.get(position);
		View view = item.getItemView();
		if (view == null) {
			// The click listener is attached only here, on first inflation, so a cached view keeps
			// a listener bound to its own item.
			view = LayoutInflater.from(mContext).inflate(R.layout.picslide,null);
			ImageView iv = (ImageView) view.findViewById(R.id.pic);
			iv.setImageResource(item.getResID());
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A null URL makes the tap do nothing, an empty one opens AboutUsActivity, and
					// any other is handed to a viewer through ACTION_VIEW.
					if(item.getUrl()!=null){
						if(item.getUrl().length()>0){
							Uri uri = Uri.parse(item.getUrl());
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							mContext.startActivity(it);
						}else{
							Intent mIntent = new Intent(mContext, AboutUsActivity.class);
							mContext.startActivity(mIntent);	
						}
					}
				}
			});
		} else {
			ImageView iv = (ImageView) view.findViewById(R.id.pic);
			iv.setImageResource(item.getResID());
		}

		container.addView(view, 0);
		item.setItemView(view);

		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager re-instantiate every page on a data change, which re-sets
		// each image from its item.
		return POSITION_NONE;
	}
}
