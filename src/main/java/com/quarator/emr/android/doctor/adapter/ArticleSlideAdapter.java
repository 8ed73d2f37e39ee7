/*
 * Shows Knowledge items in a ViewPager, one large image per page. All page views are built in
 * instantiateViews and kept in mViews. instantiateItem only attaches a stored view and destroyItem
 * detaches it. notifyDataSetChanged rebuilds every view from mContents. Tapping an image opens
 * ArticleActivity with the item's content URL.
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

import com.quarator.emr.android.common.entity.Knowledge;
import com.quarator.emr.android.doctor.activity.ArticleActivity;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;

/**
 * @类名：ArticleSlideAdapter
 * @说明：配置文章图片上的详细文章
 */

public class ArticleSlideAdapter extends PagerAdapter{
	
	private Context mContext;
	private ArrayList<View> mViews = new ArrayList<View>();
	private ArrayList<Knowledge> mContents;
	
	public ArticleSlideAdapter(Context context, ArrayList<Knowledge> contents){
		mContents = contents;
		mContext = context;
		// Views are built here so getCount is correct before the pager first asks for pages.
		instantiateViews();
	}

	@Override
	public int getCount() {
		// The count follows the built views, not mContents, so changes to mContents show only
		// after notifyDataSetChanged.
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
    @Override  
    public void destroyItem(ViewGroup container, int position, Object object)   {  
    	container.removeView((View) object); 
    }  
	
	@Override  
    public Object instantiateItem(ViewGroup container, int position)   {  
        container.addView(mViews.get(position));  
        // The view itself is the page key, which the identity check in isViewFromObject relies on.
        return mViews.get(position);  
    }
	
    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone after a change. The rebuilt views are new objects, so the
        // pager must drop and re-instantiate all pages.
        return POSITION_NONE;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Views are rebuilt before calling super, so the pager finds the new views when it asks
        // for pages again.
        instantiateViews();
        super.notifyDataSetChanged();
    }
	
	private void instantiateViews(){
		// Clearing first stops repeated rebuilds from piling up duplicate pages.
		mViews.clear();
		for ( int i=0; i < mContents.size(); i++) {
			View v = LayoutInflater.from(mContext).inflate(R.layout.picslide, null);
			final Knowledge item = mContents.get(i);
			
			ImageView iv = (ImageView)v.findViewById(R.id.pic);
			String sFileName = "";
			if (item.getContentUrl().startsWith("/storage")){
				sFileName = item.getImg_Large();
			}else{
				sFileName = item.getImg_Large();
			}
			Uri uri = Uri.parse(sFileName);
			iv.setImageURI(uri);
			
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap does nothing when the content URL is null or empty.
					if((item.getContentUrl() != null) && (item.getContentUrl().length() > 0)){
						Intent i = new Intent();
						i.setClass(mContext, ArticleActivity.class);
						i.putExtra("url", item.getContentUrl());
						mContext.startActivity(i);
					}
				}
			});
			
			mViews.add(v);
		}
	}
	
}
