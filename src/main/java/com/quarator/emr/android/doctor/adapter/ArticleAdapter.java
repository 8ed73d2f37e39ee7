/*
 * Shows a list of Knowledge articles, one row per item, with a title, a formatted publish time and
 * a small thumbnail loaded from a URI. Rows are recycled through a ViewHolder kept in the view's
 * tag. The list passed in is kept by reference, so callers that change it must notify the adapter.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.entity.Knowledge;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * @类名：ArticleAdapter
 * @说明：配置文章列表Adapter
 */

public class ArticleAdapter extends BaseAdapter{
	private List<Knowledge> mArticles;
	private Context mContext;
	
	public ArticleAdapter(Context context, List<Knowledge> articles) {
		mContext = context;
		mArticles = articles;
	}
	
	@Override
	public int getCount() {
		// The list given to the constructor must be non-null, because size() is called on it with
		// no guard.
		return mArticles.size();
	}

	@Override
	public Object getItem(int position) {
		return mArticles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Knowledge article = (Knowledge) getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_article, null);
			TextView tvTitle = (TextView)convertView.findViewById(R.id.tvtitle);
			holder = new ViewHolder();
			holder.tvTitle = tvTitle;
			
			TextView tvPTime = (TextView)convertView.findViewById(R.id.tvptime);
			holder.tvPTime = tvPTime;
			
			ImageView ivThumb = (ImageView)convertView.findViewById(R.id.ivthumb);
			holder.ivThumb = ivThumb;
			
			// The holder is stored on the row, so a recycled row skips the findViewById lookups on
			// later binds.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.tvTitle.setText(article.getTitle());
		// The publish time is scaled by 1000 to milliseconds before formatting, for example 86400
		// becomes 86,400,000. The long literal keeps the multiply in long arithmetic so large
		// values do not overflow int.
		holder.tvPTime.setText(Utils.ConvertDateToString(article.getPublish_Time() * 1000L, "yyyy年MM月dd日 HH:mm"));
		
		holder.ivThumb.setDrawingCacheEnabled(true); 
		String sFileName = "";
		if (article.getContentUrl().startsWith("/storage")){
			sFileName = article.getImg_Small();
		}
		else{
			sFileName = article.getImg_Small();
		}
		// The image string is parsed as-is into a URI, so it must be a form that
		// ImageView.setImageURI can open, such as a file path or content URI.
		Uri uri = Uri.parse(sFileName);
		holder.ivThumb.setImageURI(uri);
		
		return convertView;
	}

	private class ViewHolder {
		public TextView tvTitle;
		public TextView tvPTime;
		public ImageView ivThumb;
	};

}
