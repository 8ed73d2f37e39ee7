/*
 * Draws a line chart of systolic, diastolic and pulse readings with day labels along the bottom.
 * SetInfo stores the four arrays and invalidates. onDraw works out the plot rectangle from padding
 * and text size and derives the vertical top value from all readings. It then draws the legend,
 * the y grid with the dashed 140/90 reference lines, the x labels and finally the three lines. All
 * drawing shares one text paint whose alignment is switched per step and set back to LEFT
 * afterwards, which the legend relies on.
 */
package com.quarator.emr.android.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 血压折线图：收缩压、舒张压、心率三条线，横轴为日期
 * 
 * SetInfo gives the day labels and three index-aligned value arrays. When there is one value per
 * label, value i is drawn above label i; otherwise the values are spread evenly from the first
 * label to the last. A value of 0 or less means "no reading" and leaves a gap that the line
 * skips over.
 */
public class BPChartView extends View {
	private static final int COLOR_SBP = Color.rgb(0xe5, 0x39, 0x35);
	private static final int COLOR_DBP = Color.rgb(0x1e, 0x88, 0xe5);
	private static final int COLOR_PULSE = Color.rgb(0x43, 0xa0, 0x47);
	private static final int COLOR_AXIS = Color.rgb(0x99, 0x99, 0x99);
	private static final int COLOR_GRID = Color.rgb(0xe0, 0xe0, 0xe0);
	private static final int COLOR_TEXT = Color.rgb(0x66, 0x66, 0x66);

	/** 纵轴刻度间隔 */
	private static final int Y_STEP = 40;
	/** 纵轴最小上限 */
	private static final int Y_MIN_TOP = 200;
	/** 横轴标签最多显示的个数，多了就隔几个显示一个 */
	private static final int MAX_X_LABELS = 8;
	/** 高压、低压参考线 */
	private static final int SBP_LIMIT = 140;
	private static final int DBP_LIMIT = 90;

	/**
	 * Never null: SetInfo swaps null for an empty array, so the drawing code reads lengths without
	 * checks.
	 */
	private String[] mDays = new String[0];
	private int[] mSBPs = new int[0];
	private int[] mDBPs = new int[0];
	private int[] mPulses = new int[0];

	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLimitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixels per dp from the display; every chart size is given in dp and scaled by this.
	 */
	private float mDensity;

	public BPChartView(Context context) {
		super(context);
		init();
	}

	public BPChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BPChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mDensity = getResources().getDisplayMetrics().density;

		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2 * mDensity);

		mPointPaint.setStyle(Paint.Style.FILL);

		mAxisPaint.setColor(COLOR_AXIS);
		mAxisPaint.setStrokeWidth(1 * mDensity);

		mGridPaint.setColor(COLOR_GRID);
		// One raw pixel, not scaled by density, so grid lines stay thin on dense screens.
		mGridPaint.setStrokeWidth(1);

		mLimitPaint.setStyle(Paint.Style.STROKE);
		mLimitPaint.setStrokeWidth(1 * mDensity);
		// Dashes and gaps of 4 dp each, used only for the reference lines.
		mLimitPaint.setPathEffect(new DashPathEffect(new float[] { 4 * mDensity, 4 * mDensity }, 0));

		mTextPaint.setColor(COLOR_TEXT);
		mTextPaint.setTextSize(11 * mDensity);
	}

	/**
	 * 设置图表数据
	 * 
	 * @param days 横轴的日期标签，从早到晚
	 * @param sbps 收缩压
	 * @param dbps 舒张压
	 * @param pulses 心率
	 */
	public void SetInfo(String[] days, int[] sbps, int[] dbps, int[] pulses) {
		// The arrays are kept as given, not copied, so changing them later alters the next redraw.
		mDays = days != null ? days : new String[0];
		mSBPs = sbps != null ? sbps : new int[0];
		mDBPs = dbps != null ? dbps : new int[0];
		mPulses = pulses != null ? pulses : new int[0];
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float textHeight = mTextPaint.getFontSpacing();
		// The left margin fits a three-digit y label such as "200" plus a 6 dp gap.
		float left = getPaddingLeft() + mTextPaint.measureText("000") + 6 * mDensity;
		// room for half of the last day label, which is centred on the last slot
		float right = getWidth() - getPaddingRight()
				- Math.max(12 * mDensity, mTextPaint.measureText("00/00") / 2 + 2 * mDensity);
		// Two text lines above the plot: one holds the legend, and the other keeps the top tick
		// label clear of it.
		float top = getPaddingTop() + textHeight * 2;
		float bottom = getHeight() - getPaddingBottom() - textHeight - 6 * mDensity;
		// A view too small for these margins draws nothing, not even axes.
		if (right <= left || bottom <= top) {
			return;
		}

		int yTop = getYTop();
		drawLegend(canvas, left, getPaddingTop() + textHeight);
		drawYAxis(canvas, left, right, top, bottom, yTop);
		drawXAxis(canvas, left, right, bottom, textHeight);

		// Axes come first, so an empty chart still shows its frame with the placeholder text in
		// the middle.
		if (!hasReading()) {
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("暂无血压数据", (left + right) / 2, (top + bottom) / 2, mTextPaint);
			mTextPaint.setTextAlign(Paint.Align.LEFT);
			return;
		}

		drawLine(canvas, mSBPs, COLOR_SBP, left, right, top, bottom, yTop);
		drawLine(canvas, mDBPs, COLOR_DBP, left, right, top, bottom, yTop);
		drawLine(canvas, mPulses, COLOR_PULSE, left, right, top, bottom, yTop);
	}

	/**
	 * 纵轴上限：不小于 200，能容下最大值，取 Y_STEP 的整数倍
	 */
	private int getYTop() {
		int max = Math.max(max(mSBPs), Math.max(max(mDBPs), max(mPulses)));
		int top = Math.max(Y_MIN_TOP, max);
		// Rounds up to a multiple of Y_STEP: a highest reading of 215 gives (215 + 39) / 40 * 40 =
		// 240, while anything up to 200 stays at 200.
		return (top + Y_STEP - 1) / Y_STEP * Y_STEP;
	}

	private static int max(int[] values) {
		// Starting at 0 means an empty array, or one with only zero or negative values, yields 0.
		int max = 0;
		for (int v : values) {
			max = Math.max(max, v);
		}
		return max;
	}

	private boolean hasReading() {
		return max(mSBPs) > 0 || max(mDBPs) > 0 || max(mPulses) > 0;
	}

	private void drawLegend(Canvas canvas, float x, float baseline) {
		String[] names = { "收缩压", "舒张压", "心率" };
		int[] colors = { COLOR_SBP, COLOR_DBP, COLOR_PULSE };
		float mark = 12 * mDensity;
		for (int i = 0; i < names.length; i++) {
			mLinePaint.setColor(colors[i]);
			// Puts the legend mark about a third of the text size above the baseline, so it sits
			// near the middle of the glyphs.
			float y = baseline - mTextPaint.getTextSize() / 3;
			canvas.drawLine(x, y, x + mark, y, mLinePaint);
			// Each entry advances x by the mark, a 4 dp gap, the name width and a 12 dp space
			// before the next entry.
			x += mark + 4 * mDensity;
			canvas.drawText(names[i], x, baseline, mTextPaint);
			x += mTextPaint.measureText(names[i]) + 12 * mDensity;
		}
	}

	private void drawYAxis(Canvas canvas, float left, float right, float top, float bottom,
			int yTop) {
		mTextPaint.setTextAlign(Paint.Align.RIGHT);
		float textOffset = mTextPaint.getTextSize() / 3;
		for (int v = 0; v <= yTop; v += Y_STEP) {
			float y = valueToY(v, top, bottom, yTop);
			// No grid line at 0, because the x axis is drawn there.
			if (v > 0) {
				canvas.drawLine(left, y, right, y, mGridPaint);
			}
			canvas.drawText(String.valueOf(v), left - 4 * mDensity, y + textOffset, mTextPaint);
		}
		mTextPaint.setTextAlign(Paint.Align.LEFT);

		// 参考线：收缩压 140，舒张压 90
		float y = valueToY(SBP_LIMIT, top, bottom, yTop);
		mLimitPaint.setColor(COLOR_SBP);
		canvas.drawLine(left, y, right, y, mLimitPaint);
		y = valueToY(DBP_LIMIT, top, bottom, yTop);
		mLimitPaint.setColor(COLOR_DBP);
		canvas.drawLine(left, y, right, y, mLimitPaint);

		// Axes are drawn after the grid and reference lines so they stay on top.
		canvas.drawLine(left, top, left, bottom, mAxisPaint);
		canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
	}

	private void drawXAxis(Canvas canvas, float left, float right, float bottom, float textHeight) {
		int count = mDays.length;
		if (count == 0) {
			return;
		}
		// show the last label (the end date) and every step-th one before it
		int step = (count + MAX_X_LABELS - 1) / MAX_X_LABELS;
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = count - 1; i >= 0; i -= step) {
			float x = slotToX(i, count, left, right);
			canvas.drawLine(x, bottom, x, bottom + 3 * mDensity, mAxisPaint);
			canvas.drawText(mDays[i] == null ? "" : mDays[i], x, bottom + textHeight, mTextPaint);
		}
		mTextPaint.setTextAlign(Paint.Align.LEFT);
	}

	private void drawLine(Canvas canvas, int[] values, int color, float left, float right,
			float top, float bottom, int yTop) {
		mLinePaint.setColor(color);
		mPointPaint.setColor(color);
		float radius = 3 * mDensity;
		boolean hasLast = false;
		float lastX = 0;
		float lastY = 0;
		for (int i = 0; i < values.length; i++) {
			// hasLast stays set across skipped entries, so the segment runs from the previous
			// positive reading straight to this one.
			if (values[i] <= 0) {
				continue;
			}
			float x = valueIndexToX(i, values.length, left, right);
			float y = valueToY(values[i], top, bottom, yTop);
			if (hasLast) {
				canvas.drawLine(lastX, lastY, x, y, mLinePaint);
			}
			// The dot is drawn after the segment so it covers the line's end.
			canvas.drawCircle(x, y, radius, mPointPaint);
			hasLast = true;
			lastX = x;
			lastY = y;
		}
	}

	private float valueToY(int value, float top, float bottom, int yTop) {
		// Linear map from 0..yTop onto bottom..top: with top 20, bottom 220 and yTop 200, value
		// 140 lands at 220 - 200 * 140 / 200 = 80.
		return bottom - (bottom - top) * value / yTop;
	}

	/**
	 * 第 index 个日期标签的横坐标；只有一个标签时居中
	 */
	private float slotToX(int index, int count, float left, float right) {
		float margin = 10 * mDensity;
		if (count <= 1) {
			return (left + right) / 2;
		}
		// The first slot sits margin inside left and the last at right: left 40, right 340, margin
		// 10 and count 4 give 50, 146.7, 243.3 and 340.
		return left + margin + (right - left - margin) * index / (count - 1);
	}

	private float valueIndexToX(int index, int valueCount, float left, float right) {
		// Both branches call slotToX with the value count as count, so values always spread evenly
		// over the same span whatever the label count.
		if (valueCount == mDays.length) {
			return slotToX(index, mDays.length, left, right);
		}
		return slotToX(index, valueCount, left, right);
	}
}
