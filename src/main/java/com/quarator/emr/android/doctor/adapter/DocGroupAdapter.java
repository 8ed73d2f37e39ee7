/*
 * Feeds document groups into list rows, each showing the group tag as a title, up to four image
 * slots and the content of the group's first text entry. Checkbox state lives in mChecked, one
 * flag per group by position, which initCheckboxState must fill before select mode or
 * getSelectedDocGroups reads it. Select mode, switched by setSelectMode or setItemChecked, shows
 * the checkboxes, and each change of selection pushes the delete button state to the host, so the
 * context must be an EditRecordActivity. JPEG images load through the Universal Image Loader
 * singleton set up in the constructor.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.doctor.activity.EditRecordActivity;
import com.quarator.emr.android.doctor.activity.EditRecordActivity.DocGroup;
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
import java.util.List;

public class DocGroupAdapter extends BaseAdapter {
	/**
	 * Starts empty, so it has no entries until initCheckboxState runs.
	 */
	private List<Boolean> mChecked = new ArrayList<Boolean>();
	private boolean mIsSelectMode = false;
	
	private Context context;
	private ArrayList<DocGroup> mDocGroups;
	public ImageLoader imageLoader;
	
	public DocGroupAdapter(Context ctx, ArrayList<DocGroup> docGroups) {
		mDocGroups = docGroups;
		context = ctx;
		initImageLoader();
	}
	
	/**
	 * Sizes the flags to the current group count, all unchecked, and disables the delete button;
	 * run it again whenever the group list changes size, or getView in select mode and
	 * getSelectedDocGroups index past the flags.
	 */
	public void initCheckboxState() {
		mChecked.clear();
		for (int i=0;i<mDocGroups.size();i++) 
			mChecked.add(false);
		EditRecordActivity activity = (EditRecordActivity) context;
		activity.setDelBtnEnabled(false);
	}

	@Override
	public int getCount() {
		return mDocGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return mDocGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		DocGroup dg = mDocGroups.get(pos);
		ViewHolder vh;
		// A recycled row carries its ViewHolder as tag, set at the end of this method, so the
		// lookups below run once per inflated row.
		if (convertView != null) {
			vh = (ViewHolder) convertView.getTag();
		} else {
			
			vh = new ViewHolder();
        	
        	convertView = LayoutInflater.from(context).inflate(R.layout.listitem_docgroup, null);
        	
        	TextView tvTitle = (TextView)convertView.findViewById(R.id.tvtitle);
        	LinearLayout llimages = (LinearLayout)convertView.findViewById(R.id.llimages);
        	TextView tvDesc = (TextView)convertView.findViewById(R.id.tvdesc);
        	ImageView ivImg1 = (ImageView)convertView.findViewById(R.id.ivimg1);
        	ImageView ivImg2 = (ImageView)convertView.findViewById(R.id.ivimg2);
        	ImageView ivImg3 = (ImageView)convertView.findViewById(R.id.ivimg3);
        	ImageView ivImg4 = (ImageView)convertView.findViewById(R.id.ivimg4);
        	
        	vh.llImages = llimages;
        	vh.tvTitle = tvTitle;
        	vh.tvDesc = tvDesc;
        	vh.ivImg1 = ivImg1;
        	vh.ivImg2 = ivImg2;
        	vh.ivImg3 = ivImg3;
        	vh.ivImg4 = ivImg4;
        	vh.chkSelect = (CheckBox)convertView.findViewById(R.id.chkselect);
		}
        
        // Groups without images drop the whole strip; otherwise all four slots stay in the layout,
        // unused ones INVISIBLE so the filled ones keep their positions. With 2 images, slots 0
        // and 1 show and 2 and 3 are hidden; images past the fourth are not shown.
        if (dg.getImageCount() == 0) {
        	vh.llImages.setVisibility(View.GONE);
        } else {
	        vh.llImages.setVisibility(View.VISIBLE);
	        ImageView[] imgs = { vh.ivImg1, vh.ivImg2, vh.ivImg3, vh.ivImg4 };
	        for (int i=0;i<4;i++) {
	        	if (i >= dg.getImageCount()) {
	        		imgs[i].setVisibility(View.INVISIBLE);
	        	} else {
	        		imgs[i].setVisibility(View.VISIBLE);
	        		final ImageView img = imgs[i];
	        		DocumentEntity de = dg.getImage(i);
	        		if (de.getDocument().getMimetype().equals(Document.MimeType.IMAGE_JPEG)){
	        			try {
	        				String iUri = "file://" + de.getFilePath();
	        				imageLoader.displayImage(iUri, img, new SimpleImageLoadingListener() 
	        				{

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									img.setImageResource(R.drawable.placeholder);
									super.onLoadingStarted(imageUri, view);
								}
								
	        					
	        				});
	        			} catch (Exception ex) { ex.printStackTrace(); }
	        		} else if (de.getDocument().getMimetype().equals(Document.MimeType.AUDIO_WAV)) {
	        			img.setImageResource(R.drawable.shengyin_s);
	        		}
	        	}
	        }
        }
        
        if (mIsSelectMode) {
        	vh.chkSelect.setVisibility(View.VISIBLE);
        	// The listener of the row this view showed before must not take this row's state.
        	vh.chkSelect.setOnCheckedChangeListener(null);
        	vh.chkSelect.setChecked(mChecked.get(pos));
        	// Unchecking the last box turns select mode off, which redraws the list and hides
        	// every checkbox; checking any box keeps it on.
        	vh.chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mChecked.set(pos, isChecked);
					EditRecordActivity activity = (EditRecordActivity) context;
					activity.setDelBtnEnabled(isAnyChecked());
					setSelectMode(isAnyChecked());
				}
			});
        } else {
        	vh.chkSelect.setVisibility(View.GONE);
        }
        
        vh.tvTitle.setText(dg.getTag());
        // Only the first text entry is shown; groups with none hide the description line.
        if (dg.getTextCount() == 0) {
        	vh.tvDesc.setVisibility(View.GONE);
        } else {
        	vh.tvDesc.setVisibility(View.VISIBLE);
        	DocumentEntity de = dg.getText(0);
        	vh.tvDesc.setText(de.getDocument().getContent());
        }
        convertView.setTag(vh);
		return convertView;
	}
	
	/**
	 * An empty flag list gives false.
	 */
	public boolean isAnyChecked() {
		boolean anychecked = false;
		for (int i=0;i<mChecked.size();i++) {
			if (anychecked || mChecked.get(i)) anychecked = true;
		}
		return anychecked;
	}
	
	private class ViewHolder {
		public TextView tvTitle;
		public LinearLayout llImages;
		public TextView tvDesc;
		public ImageView ivImg1;
		public ImageView ivImg2;
		public ImageView ivImg3;
		public ImageView ivImg4;
		public CheckBox chkSelect;
	}
	
	private void initImageLoader(){  
        try {  
            // Cache folder is a hidden directory on external storage, created first so the disc
            // cache can write to it; any exception is swallowed.
            String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.temp_tmp";  
            new File(CACHE_DIR).mkdirs();
            File cacheDir = StorageUtils.getOwnCacheDirectory(context, CACHE_DIR);  
  
            // Images are cached on disc, scaled down to the target view size and held as RGB_565,
            // two bytes per pixel instead of four.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()  
                    .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)  
                    .build();  
            // The memory cache holds bitmaps by weak reference, so the garbage collector may
            // reclaim them at any time.
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)  
                    .defaultDisplayImageOptions(defaultOptions)  
                    .discCache(new UnlimitedDiscCache(cacheDir))  
                    .memoryCache(new WeakMemoryCache());  
              
            ImageLoaderConfiguration config = builder.build();  
            imageLoader = ImageLoader.getInstance();  
            imageLoader.init(config);  
              
        } catch (Exception e) {  
        }  
    }
	
	public boolean isSelectMode() { 
		return mIsSelectMode; 
	}
	public void setSelectMode(boolean mode) {
		mIsSelectMode = mode;
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the groups whose flag is set, in list order.
	 */
	public ArrayList<DocGroup> getSelectedDocGroups() {
		ArrayList<DocGroup> result = new ArrayList<DocGroup>();
		for (int i=0;i<mDocGroups.size();i++) {
			if (mChecked.get(i)) result.add(mDocGroups.get(i));
		}
		return result;
	}

	/**
	 * 把所有chkbox都设置成未选中
	 */
	public void resetSelection() {
		// Clears the flags only: rows on screen and the delete button keep their old state until
		// something else refreshes them.
		for (int i=0;i<mChecked.size();i++) {
			mChecked.set(i, false);
		}
	}
	
	/**
	 * 切换指定位置(idx-1)的Item的Checkbox状态
	 */
	public void setItemChecked(int idx) {
		boolean checkstate;
		// idx is one-based: idx 1 toggles the flag at position 0. Select mode and the delete
		// button then follow whether any flag remains set, so clearing the last one leaves select
		// mode.
		if (mChecked.get(idx-1)) checkstate = false;
		else checkstate = true;
		
		mChecked.set(idx-1, checkstate);
		if (isAnyChecked()) setSelectMode(true);
		else
			setSelectMode(false);
		EditRecordActivity acti = (EditRecordActivity) context;
		acti.setDelBtnEnabled(isAnyChecked());
	}
}
