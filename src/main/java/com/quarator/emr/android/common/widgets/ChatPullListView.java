/*
 * A ListView with a hidden header that the user drags into view from the top of the list to ask
 * for older entries. Touches go through handlePull only once a listener is set. It tracks a
 * gesture from its start point and moves mState between DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH
 * and REFRESHING. changeHeaderViewByState updates the tip, spinner and offset for each state, and
 * the header's position comes from its top padding. Loading ends only when the owner calls
 * onRefreshComplete.
 */
package com.quarator.emr.android.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarator.emr.android.common.R;

/**
 * 聊天记录列表：在列表顶部下拉并松开，加载更早的记录
 * 
 * The list has exactly one header view (the pull header), so adapter item k is at list position
 * k + 1. The header is hidden except while pulling or refreshing.
 */
public class ChatPullListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** 手指移动距离与头部露出距离之比 */
	private static final int RATIO = 3;

	private static final String TIP_PULL = "下拉加载更多";
	private static final String TIP_RELEASE = "松开加载更多";
	private static final String TIP_REFRESHING = "正在加载...";

	private View mHeadView;
	private LinearLayout mHeadContentLayout;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	private int mHeadHeight;
	/**
	 * The content layout's own top padding, read once; header offsets are added to it, so an
	 * offset of 0 restores it.
	 */
	private int mHeadPaddingTop;

	private int mState = DONE;
	/**
	 * True while a gesture that started with the list at the top is under way; mStartY is only
	 * meaningful then.
	 */
	private boolean mRecording;
	private int mStartY;

	private OnRefreshListener mRefreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public ChatPullListView(Context context) {
		super(context);
		init(context);
	}

	public ChatPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChatPullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeadView = LayoutInflater.from(context).inflate(R.layout.pull_chat_list_head, this,
				false);
		mHeadContentLayout = (LinearLayout) mHeadView.findViewById(R.id.head_contentLayout);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);

		mHeadPaddingTop = mHeadContentLayout.getPaddingTop();
		// Measured by hand because the header has not been laid out yet, and its height is needed
		// to hide it.
		measureView(mHeadView);
		mHeadHeight = mHeadView.getMeasuredHeight();

		// Added as not selectable; the state update right after hides it by moving it up by its
		// own height.
		addHeaderView(mHeadView, null, false);
		changeHeaderViewByState();
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(p);
		}
		// No parent size is known here, so the width spec carries none; only the measured height
		// is used afterwards.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 下拉加载的监听；设置后才能下拉
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * 加载完成，收起头部。Safe to call at any time, also when nothing is loading.
	 */
	public void onRefreshComplete() {
		if (mState != DONE) {
			mState = DONE;
			changeHeaderViewByState();
		}
	}

	/**
	 * 不经下拉，直接显示“正在加载”。The caller does the loading itself and ends it with
	 * onRefreshComplete; the listener is not called.
	 */
	public void clickToRefresh() {
		mState = REFRESHING;
		// Forgets the start point of any gesture in progress; later moves start a fresh one.
		mRecording = false;
		changeHeaderViewByState();
	}

	/**
	 * The position is clamped to the list, so a position past the end selects the last row.
	 */
	@Override
	public void setSelection(int position) {
		int count = getCount();
		if (count > 0) {
			position = Math.max(0, Math.min(position, count - 1));
		}
		super.setSelection(position);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshListener != null) {
			handlePull(event);
		}
		return super.onTouchEvent(event);
	}

	private void handlePull(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag only counts if it starts while position 0, the header, is the first visible
			// row.
			if (getFirstVisiblePosition() == 0 && !mRecording) {
				mRecording = true;
				mStartY = y;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Also begins a gesture when a scroll reaches the top partway through, taking the
			// point where that happens as the start.
			if (!mRecording && getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = y;
			}
			if (!mRecording || mState == REFRESHING) {
				break;
			}
			int distance = (y - mStartY) / RATIO;
			switch (mState) {
			case DONE:
				if (distance > 0) {
					mState = PULL_TO_REFRESH;
					changeHeaderViewByState();
				}
				break;
			case PULL_TO_REFRESH:
				// Keeps the header as the first row while the finger drags.
				setSelection(0);
				// Needs a drag of RATIO times the header height, for example 180 px for a 60 px
				// header, before a release will load.
				if (distance >= mHeadHeight) {
					mState = RELEASE_TO_REFRESH;
					changeHeaderViewByState();
				} else if (distance <= 0) {
					mState = DONE;
					changeHeaderViewByState();
				}
				break;
			case RELEASE_TO_REFRESH:
				setSelection(0);
				if (distance <= 0) {
					mState = DONE;
					changeHeaderViewByState();
				} else if (distance < mHeadHeight) {
					mState = PULL_TO_REFRESH;
					changeHeaderViewByState();
				}
				break;
			default:
				break;
			}
			if (mState == PULL_TO_REFRESH || mState == RELEASE_TO_REFRESH) {
				// Offset is distance minus header height: 50 px into a 60 px header gives -10, so
				// all but 10 px of it show.
				setHeadTop(distance - mHeadHeight);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == PULL_TO_REFRESH) {
				mState = DONE;
				changeHeaderViewByState();
			} else if (mState == RELEASE_TO_REFRESH) {
				mState = REFRESHING;
				changeHeaderViewByState();
				// Called after the header has switched to the spinner, so the owner starts loading
				// with that state already shown.
				mRefreshListener.onRefresh();
			}
			// Every gesture ends here, so the next one takes a new start point.
			mRecording = false;
			break;

		default:
			break;
		}
	}

	private void setHeadTop(int top) {
		mHeadContentLayout.setPadding(mHeadContentLayout.getPaddingLeft(), top
				+ mHeadPaddingTop, mHeadContentLayout.getPaddingRight(),
				mHeadContentLayout.getPaddingBottom());
	}

	private void changeHeaderViewByState() {
		switch (mState) {
		// The two drag states leave the offset to handlePull, which sets it from the finger
		// position.
		case PULL_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText(TIP_PULL);
			break;
		case RELEASE_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText(TIP_RELEASE);
			break;
		case REFRESHING:
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText(TIP_REFRESHING);
			setHeadTop(0);
			break;
		case DONE:
		default:
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText(TIP_PULL);
			setHeadTop(-mHeadHeight);
			break;
		}
	}
}
