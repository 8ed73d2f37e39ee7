/*
 * Draws a fixed column of 27 index letters, each in an equal slice of the view's height. On touch
 * it maps the finger's y to a slice and scrolls the attached ListView to the matching section.
 * setListView supplies the list; until then, touches only tint the background. An adapter wrapped
 * by the ListView is unwrapped before looking for the SectionIndexer, and the header count is
 * added back to the position.
 */
package com.quarator.emr.android.doctor.easemob.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/**
 * 通讯录右侧的字母索引：按下或滑过一个字母，列表滚动到该字母的分组
 * 
 * The list's adapter supplies the groups as a SectionIndexer whose sections are the header
 * letters ("#", "A".."Z"); a letter with no group does nothing.
 */
public class Sidebar extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private ListView mListView;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Sidebar(Context context) {
		super(context);
		init();
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setColor(Color.parseColor("#666666"));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a height of 540 gives slices of 20, and letter i is drawn on the baseline 20 ×
		// (i + 1) - 4.
		float itemHeight = (float) getHeight() / LETTERS.length;
		// The text size is 80% of a slice but at most 70% of the width, so letters fit a narrow
		// bar.
		mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.7f));
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], x, itemHeight * (i + 1) - itemHeight * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The background stays tinted while pressed and is cleared on up or cancel.
			setBackgroundColor(Color.parseColor("#22000000"));
			selectLetter(letterAt(event.getY()));
			// Returning true on down keeps the following move and up events coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private String letterAt(float y) {
		// Example: y = 250 in a height of 540 gives index 12, letter "L"; a y above the top or
		// below the bottom is clamped to "#" or "Z".
		int index = (int) (y / getHeight() * LETTERS.length);
		return LETTERS[Math.max(0, Math.min(index, LETTERS.length - 1))];
	}

	/**
	 * 滚动到该字母的分组；没有该分组时不动
	 */
	private void selectLetter(String letter) {
		if (mListView == null) {
			return;
		}
		ListAdapter adapter = mListView.getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		// Sections are compared by their string form, and the first match wins; a negative
		// position counts as no group.
		for (int i = 0; sections != null && i < sections.length; i++) {
			int position = indexer.getPositionForSection(i);
			if (letter.equals(String.valueOf(sections[i])) && position >= 0) {
				// Adapter positions do not include header views, so the header count is added to
				// get the list position.
				mListView.setSelection(position + mListView.getHeaderViewsCount());
				return;
			}
		}
	}
}
