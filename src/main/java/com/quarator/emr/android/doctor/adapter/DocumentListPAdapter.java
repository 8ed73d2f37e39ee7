/*
 * Backs a list of document rows (image, audio, or anything else shown as text) and keeps a
 * parallel list of selection flags indexed by the same positions. getView inflates a fresh row on
 * every call and chooses its layout from the document type. A tap on the row's type icon, or a
 * call to setItemChecked, plays a shrink-then-grow animation; when the shrink ends, the flag
 * flips, the icon and background are swapped, and the host's delete button is re-evaluated.
 * Because mChecked is read by position, initCheckboxState has to rebuild it whenever the document
 * list changes size. Image rows are loaded through the Universal Image Loader singleton that the
 * constructor configures.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.util.FileUtils;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.activity.DocInCategoryActivity;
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

public class DocumentListPAdapter extends BaseAdapter {

	/**
	 * Held as passed, not copied, so later edits to the caller's list show up here; mChecked must
	 * then be resized to match.
	 */
	private List<DocumentEntity> mDocumentList;

	private Context context;
	
	public ImageLoader imageLoader;

	/**
	 * One flag per row position, true meaning selected; public, so callers can read or alter it
	 * directly.
	 */
	public List<Boolean> mChecked = new ArrayList<Boolean>();

	/**
	 * Compared with each audio document's id in getView to decide which row runs its playing
	 * animation; a change only shows once rows are rebuilt.
	 */
	private int mVoicePlayId = 0;
	
	/**
	 * context is assigned before both init calls because both use it. Only a DocInCategoryActivity
	 * has a delete button to enable; MyRecordActivity shows the list read-only.
	 */
	public DocumentListPAdapter(Context ctx,
			List<DocumentEntity> documentList, int itemWidth,
			float density) {
		mDocumentList = documentList;
		context = ctx;
		initImageLoader();
		initCheckboxState();
	}

    //imageloader
    private void initImageLoader()
    {
    	try
    	{
	    	// The disc cache lives in a hidden folder at the root of external storage; mkdirs
	    	// returns false without throwing when the folder already exists.
	    	String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";  
		    new File(CACHE_DIR).mkdirs();
	    	File cacheDir = StorageUtils.getOwnCacheDirectory(context,CACHE_DIR);
		    
	    	// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap
	    	// memory; EXACTLY scales decoded images down to the target view size.
	    	DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
    		.cacheOnDisc(true)
    		.imageScaleType(ImageScaleType.EXACTLY)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.build();
	    	
	    	// UnlimitedDiscCache never evicts files, while WeakMemoryCache holds bitmaps through
	    	// weak references so the garbage collector can reclaim them.
	    	ImageLoaderConfiguration.Builder builder =	new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(defaultOptions)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.memoryCache(new WeakMemoryCache());
	    	ImageLoaderConfiguration config = builder.build();
	    	// getInstance returns one process-wide loader, so this configuration is shared by
	    	// every adapter instance; if any step above throws, the exception is dropped and
	    	// construction carries on.
	    	imageLoader = ImageLoader.getInstance();
	    	imageLoader.init(config);
    	}
    	catch(Exception e)
    	{
    		
    	}    	
    }    
	/**
	 * Sizes mChecked to the current list with every flag false, and disables the host's delete
	 * button because nothing is selected any more.
	 */
	public void initCheckboxState() {
		mChecked.clear();
		for (int i = 0; i < mDocumentList.size(); i++)
			mChecked.add(false);
		if (context instanceof DocInCategoryActivity)
			((DocInCategoryActivity) context).setDelBtnEnabled(false);
	}

	/**
	 * A null list reports zero rows.
	 */
	public int getCount() {
		return mDocumentList != null ? mDocumentList.size() : 0;
	}

	public Object getItem(int position) {
		return mDocumentList.get(position);
	}

	/**
	 * The position doubles as the id, so ids shift when rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is never reused: each call inflates a new row, so no holder state carries over
	 * from another position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		int white = context.getResources().getColor(R.color.white);
		int grey = context.getResources().getColor(R.color.themebackgrey);
		final DocumentEntity docEntity = mDocumentList.get(position);
		final ViewHolder holder = new ViewHolder();
		View itemView;
		int resId;
		// Three branches: IMAGE, AUDIO, and every other type, which is shown as a text row.
		if (docEntity.getDocument().getType().equals(Document.DocumentType.IMAGE)) {
			itemView = LayoutInflater.from(context).inflate(R.layout.listitemdocp, null);
			holder.imgThumb = (ImageView) itemView.findViewById(R.id.ivimage);
			holder.btnDelDoc = (Button) itemView.findViewById(R.id.btndeldoc);
			resId = R.drawable.timage;
		} else if (docEntity.getDocument().getType().equals(Document.DocumentType.AUDIO)) {
			itemView = LayoutInflater.from(context).inflate(R.layout.listitemdocp_a, null);
			holder.imgThumb = (ImageView) itemView.findViewById(R.id.ivimage);
			holder.btnDelDoc = (Button) itemView.findViewById(R.id.btndeldoc);
			ImageView voicePlayAnimation = (ImageView)itemView.findViewById(R.id.img_voice_play_round);
			// The cast assumes the play indicator's background is an AnimationDrawable; it starts
			// only on the row whose document id equals mVoicePlayId.
			AnimationDrawable animationDrawable = (AnimationDrawable)voicePlayAnimation.getBackground();
			holder.voiceDuration = (TextView)itemView.findViewById(R.id.tv_voice_duration);
			if(mVoicePlayId == docEntity.getId())
				animationDrawable.start();
			resId = R.drawable.taudio;		
		} else {
			itemView = LayoutInflater.from(context).inflate(R.layout.listitemdoct, null);
			holder.tvContent = (TextView) itemView.findViewById(R.id.tvcontent);
			holder.btnDelDoc = (Button) itemView.findViewById(R.id.btndeldoc);
			resId = R.drawable.ttext;
		}
		// itemroot and ivi must exist in all three layouts, because the selection code below uses
		// them whatever the type.
		holder.vRoot = itemView.findViewById(R.id.itemroot);
		holder.ivSelect = (ImageView) itemView.findViewById(R.id.ivi);
		holder.ivSelect.setImageResource(resId);
		// Example: flag false, tap the icon: it shrinks for 250 ms, becomes docselected, the flag
		// turns true and the row turns grey; a second tap restores the type icon and white.
		holder.ivSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// X scales from 1 to 0 around the centre while Y stays at 1, so the icon folds to
				// a vertical line, and the image swap happens while it is invisible.
				Animation sAnima = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				sAnima.setDuration(250);
				sAnima.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						Animation sa2 = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
						sa2.setDuration(250);
						// The flag is read when the shrink ends, not at tap time, so any change
						// made during the 250 ms is taken into account.
						boolean selected = mChecked.get(position).booleanValue();
						int resid;
						if (docEntity
								.getDocument()
								.getType()
								.equals(Document.DocumentType.IMAGE)) {
							// A currently selected row is about to be deselected, so it gets its
							// type icon back; otherwise it shows docselected.
							if (selected)
								resid = R.drawable.timage;
							else
								resid = R.drawable.docselected;
						} else if (docEntity
							.getDocument()
							.getType()
							.equals(Document.DocumentType.AUDIO)) {
							if (selected)
								resid = R.drawable.taudio;
							else
								resid = R.drawable.docselected;
						} else {
							if (selected)
								resid = R.drawable.ttext;
							else
								resid = R.drawable.docselected;
						}
						holder.ivSelect.setImageResource(resid);
						holder.ivSelect.startAnimation(sa2);
						mChecked.set(position, selected ? false : true);
						holder.ivSelect.startAnimation(sa2);
						// Uses the value from before the flip: a row that was selected turns
						// white, one that was not turns grey.
						holder.vRoot.setBackgroundColor(selected ? white
								: grey);
						if (context instanceof DocInCategoryActivity)
							((DocInCategoryActivity) context).setDelBtnEnabled(isAnyChecked());
					}
				});
				holder.ivSelect.startAnimation(sAnima);
			}
		});
		// Restores the stored selection on bind, so rebuilt rows show grey for the rows that are
		// checked.
		boolean selected = this.mChecked.get(position).booleanValue();
		holder.vRoot.setBackgroundColor(selected ? grey : white);
		// The holder is kept as the tag so that setItemChecked can reach the icon and root of an
		// existing row.
		itemView.setTag(holder);
		if (docEntity.getDocument().getType().equals(Document.DocumentType.IMAGE)) {
			// A thumbnail is used only if its path is non-null, non-empty and the file exists;
			// otherwise the document's icon URL is loaded instead.
			if (docEntity.getThumbFilePath() != null	&& !docEntity.getThumbFilePath().equals("")&& FileUtils.fileIsExists(docEntity.getThumbFilePath())) {
				Uri uri = Uri.parse(docEntity.getThumbFilePath());
				holder.imgThumb.setImageURI(uri);
				try{
			    	imageLoader.displayImage("file://" + docEntity.getFilePath(), holder.imgThumb, new SimpleImageLoadingListener()
		    		{
		    			public void onLoadingStarted(String imageUri, View view)
		    			{
		    				// Keeps the thumbnail on show while the full image loads.
		    				holder.imgThumb.setImageURI(uri);
		    				super.onLoadingStarted(imageUri, view);
		    			}			    	
		    			@Override
		    		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		    			{    				    				
		    				super.onLoadingComplete(imageUri, view, loadedImage);
		    				// Wide images are shrunk to 800 px wide with the same aspect ratio:
		    				// 1600×1200 gives 1200*800/1600 = 600 in height. Multiplying before
		    				// dividing keeps integer precision, and images 800 px wide or less are
		    				// left as the loader displayed them.
		    				int iwidth = 800;
		    				if(loadedImage.getWidth() > iwidth)
		    				{
		    					int iheight = loadedImage.getHeight() * iwidth / loadedImage.getWidth();
	    						Bitmap resized = ThumbnailUtils.extractThumbnail(loadedImage, iwidth, iheight); 	
	    						holder.imgThumb.setImageBitmap(resized);
		    				}
		    			}    			
		    		});
			    }
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
			} else {
				imageLoader.displayImage(docEntity.getDocument().getIconUrl(), holder.imgThumb);	
			}
		} else if (docEntity.getDocument().getType().equals(Document.DocumentType.AUDIO)) {
			// A duration above zero is shown through Utils.long2str with a trailing double quote;
			// zero or negative hides the label.
			if(docEntity.getDocument().getDuration() > 0)
			{
				holder.voiceDuration.setVisibility(View.VISIBLE);
				holder.voiceDuration.setText(Utils.long2str(docEntity.getDocument().getDuration())+"\"");	
			}
			else
			{
				holder.voiceDuration.setVisibility(View.GONE);
			}
		} else {
			holder.tvContent.setText(docEntity.getDocument().getContent());
		}
		// On bind, a selected row of any kind switches to the docselected icon.
		if (selected) {
			holder.ivSelect.setImageResource(R.drawable.docselected);
		}
		// The delete button is hidden on every row type.
		holder.btnDelDoc.setVisibility(View.GONE);
		return itemView;
	}
	
	public int getVoicePlayId() {
		return mVoicePlayId;
	}
	/**
	 * Does not refresh the list; the caller must trigger a redraw for the animation to move to
	 * another row.
	 */
	public void setVoicePlayId(int mVoicePlayId) {
		this.mVoicePlayId = mVoicePlayId;
	}
	/**
	 * Once a true flag is seen, anychecked stays true for the rest of the loop: [false, true,
	 * false] gives true, and an empty list gives false.
	 */
	public boolean isAnyChecked() {
		boolean anychecked = false;
		for (int i = 0; i < mChecked.size(); i++)
			if (anychecked || mChecked.get(i).booleanValue())
				anychecked = true;
			else
				anychecked = false;

		return anychecked;
	}
	/**
	 * No-op.
	 */
	public void setEditable(boolean isEditable) {
	}
	/**
	 * Positions beyond the document list are disabled; because areAllItemsEnabled returns false,
	 * ListView checks each position.
	 */
	public boolean isEnabled(int position) {
		return position >= mDocumentList.size() ? false : true;
	}
	public boolean areAllItemsEnabled() {
		return false;
	}
	/**
	 * Returns the checked documents in list order; it iterates over the document list, so mChecked
	 * must be at least as long.
	 */
	public ArrayList<DocumentEntity> getSelectedDocs() {
		ArrayList<DocumentEntity> result = new ArrayList<DocumentEntity>();
		for (int i = 0; i < mDocumentList.size(); i++) {
			if (mChecked.get(i).booleanValue())
				result.add(mDocumentList.get(i));
		}
		return result;
	}

	/**
	 * Same toggle as tapping the icon, started by the caller; view must be the row currently bound
	 * to idx, and a view without a holder tag is ignored.
	 */
	public void setItemChecked(View view, final int idx) {
		int white = context.getResources().getColor(R.color.white);
		int grey = context.getResources().getColor(R.color.themebackgrey);
		final DocumentEntity docEntity = mDocumentList.get(idx);
		final ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return;
		}
		Animation sAnima = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sAnima.setDuration(250);
		sAnima.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Animation sa2 = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				sa2.setDuration(250);
				boolean selected = mChecked.get(idx).booleanValue();
				int resid;
				if (docEntity.getDocument().getType()
						.equals(Document.DocumentType.IMAGE)) {
					if (selected)
						resid = R.drawable.timage;
					else
						resid = R.drawable.docselected;
				} else if (docEntity.getDocument().getType()
						.equals(Document.DocumentType.AUDIO)) {
					if (selected)
						resid = R.drawable.taudio;
					else
						resid = R.drawable.docselected;
				} else {
					if (selected)
						resid = R.drawable.ttext;
					else
						resid = R.drawable.docselected;
				}
				holder.ivSelect.setImageResource(resid);
				holder.ivSelect.startAnimation(sa2);
				mChecked.set(idx, selected ? false : true);
				holder.ivSelect.startAnimation(sa2);
				holder.vRoot.setBackgroundColor(selected ? white : grey);
				if (context instanceof DocInCategoryActivity)
					((DocInCategoryActivity) context).setDelBtnEnabled(isAnyChecked());
			}
		});
		holder.ivSelect.startAnimation(sAnima);
	}
	/**
	 * Which fields are filled depends on the row kind: imgThumb for image and audio, voiceDuration
	 * for audio, tvContent for the rest.
	 */
	private class ViewHolder {
		public TextView tvContent;
		public ImageView imgThumb;
		public TextView voiceDuration;
		public Button btnDelDoc;
		public ImageView ivSelect;
		public View vRoot;
	}
}
