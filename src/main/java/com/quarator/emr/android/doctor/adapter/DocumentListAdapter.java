/*
 * Builds one row per document entity: image documents use one layout and get a picture, every
 * other type uses a second layout left as inflated. If a thumbnail file is on disk, the image is
 * decoded locally at the list's column width; otherwise it comes from the document's icon URL
 * through the project's ImageLoader. Checkbox flags live in mChecked, filled unchecked by the
 * constructor, and checkboxes show only while setEditable(true) is in effect.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.util.FileUtils;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;
import java.util.List;

public class DocumentListAdapter extends BaseAdapter {

	private Context context;
	public ImageLoader imageLoader;
	private int mListWidth = 0;
	private float mDensity = 0;
	private List<DocumentEntity> mDocumentList;
	private boolean mEditable;
	
	/**
	 * Indexed by position and public, so the selection can be read from outside the adapter.
	 */
	public List<Boolean> mChecked = new ArrayList<Boolean>();
	
    public void initCheckboxState() {
    	mChecked.clear();
    	for(int i=0;i<mDocumentList.size();i++) mChecked.add(false);
    }

	public DocumentListAdapter(Context ctx, List<DocumentEntity> documentList, int listWidth, float density) {
        mDocumentList = documentList;
        context = ctx;
        mListWidth = listWidth;
        imageLoader = new ImageLoader(ctx);
        mDensity = density;
        initCheckboxState();
	}

	@Override
	public int getCount() {
		  // A null list counts as zero rows.
		  return mDocumentList !=null && mDocumentList.size()>0? mDocumentList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return mDocumentList.get(position);
	}

	@Override 
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;  
        final DocumentEntity docEntity = mDocumentList.get(position);
        // Each call inflates a fresh view and ignores convertView, so no row state carries over
        // between positions.
        ViewHolder viewHolder = new ViewHolder();  
        if (docEntity.getDocument().getType().equals(Document.DocumentType.IMAGE)) {
        	view = LayoutInflater.from(context).inflate(R.layout.listitemdoc, null);
        	viewHolder.imgThumb = (ImageView) view.findViewById(R.id.ivimage); 
            viewHolder.select = (CheckBox) view.findViewById(R.id.chkselect);
        } else {
        	view = LayoutInflater.from(context).inflate(R.layout.listitemdoc_a, null);
        	viewHolder.imgThumb = (ImageView) view.findViewById(R.id.ivimage); 
            viewHolder.select = (CheckBox) view.findViewById(R.id.chkselect);
        }
        	view.setTag(viewHolder);

        if (docEntity.getDocument().getType().equals(Document.DocumentType.IMAGE)) {
			// The full-size file is decoded only when the thumbnail file exists.
			if (docEntity.getThumbFilePath() != null && !docEntity.getThumbFilePath().equals("") && FileUtils.fileIsExists(docEntity.getThumbFilePath())) {
				Bitmap bitmap;
				int listMargin = 24;
		    	// Column width is the list width less 24 dp of margin: a 720 px list at density 2
		    	// gives 672 px, used as both decode target and view width.
		    	float columnWidth = mListWidth - listMargin*mDensity;
		        int sampleSizeWidth = (int)columnWidth;
		        bitmap = ImageHelper.getBitmap(docEntity.getFilePath(), sampleSizeWidth);
		        // A full file that is missing or cannot be decoded gives way to the thumbnail.
		        if (bitmap == null) {
		        	bitmap = ImageHelper.getBitmap(docEntity.getThumbFilePath(), sampleSizeWidth);
		        }
		        // Height keeps the bitmap's aspect ratio at that width: a 1344x1000 bitmap gives
		        // ratio 2.0 and a 500 px view; FIT_XY then fills exactly those bounds.
		        double ratio=bitmap.getWidth()/(columnWidth*1.0);  
		        int scaledHeight=(int)(bitmap.getHeight()/ratio);
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)columnWidth, scaledHeight);
		        viewHolder.imgThumb.setLayoutParams(params);
				viewHolder.imgThumb.setImageBitmap(bitmap);
				viewHolder.imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				imageLoader.DisplayImage(docEntity.getDocument().getIconUrl(), viewHolder.imgThumb);
			}
		}
		
		
		viewHolder.select.setVisibility(mEditable ? View.VISIBLE : View.GONE);
		// Needs a flag at this position, so initCheckboxState must run again whenever the list changes.
		viewHolder.select.setChecked(mChecked.get(position));
		// A click listener rather than a checked-change listener, so the setChecked call above
		// never writes back into mChecked.
		viewHolder.select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				mChecked.set(position, cb.isChecked());
			}
		});
		
        return view;  
	}
	
	public void setEditable(boolean editable) {
		this.mEditable = editable;
		this.notifyDataSetChanged();
	}

	private class ViewHolder {  
        public ImageView imgThumb;  
        public CheckBox select;  
    }
	
	/**
	 * areAllItemsEnabled returning false makes the list ask this for each position.
	 */
	@Override
	public boolean isEnabled(int position) {
		return position<mDocumentList.size();
	}
	@Override
	 public boolean areAllItemsEnabled() {
         return false;
     }

}
