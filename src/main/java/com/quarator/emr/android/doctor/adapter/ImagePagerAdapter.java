/*
 * Pages through image documents full screen, building a new ImageView for each page in
 * instantiateItem and removing it in destroyItem. Each page first tries a bitmap decoded from the
 * document's local file path at screen width. Only when that gives null does the shared
 * ImageLoader load the document's address. The view itself is the page key, which isViewFromObject
 * compares by identity.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarator.emr.android.common.R;
import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.util.DensityUtil;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.ImageLoader;

import java.util.List;

/**
 * 全屏查看图片：每页一张图片文档。本地文件存在时显示本地文件，否则下载文档的地址 (带缓存)。
 */
public class ImagePagerAdapter extends PagerAdapter {
	private Context mContext;
	private List<DocumentEntity> mImages;
	private ImageLoader mImageLoader;
	private int mWidth;

	public ImagePagerAdapter(Context context, List<DocumentEntity> images) {
		mContext = context;
		mImages = images;
		// The screen width is the target size for both the local decode and the loader.
		mWidth = DensityUtil.getScreenWidth(context);
		mImageLoader = new ImageLoader(context, R.drawable.empty_image_big, mWidth);
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(mContext);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		DocumentEntity image = mImages.get(position);
		// A null list entry skips decoding and falls through to the loader with a null address.
		Bitmap bitmap = image == null ? null : ImageHelper.getBitmap(image.getFilePath(), mWidth);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		} else {
			// no readable local file: the document's address, or the placeholder without one
			mImageLoader.DisplayImage(image == null || image.getDocument() == null ? null
					: image.getDocument().getDocUrl(), iv);
		}
		// The view is added at full size in both directions so FIT_CENTER scales the image to the
		// whole page.
		container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
