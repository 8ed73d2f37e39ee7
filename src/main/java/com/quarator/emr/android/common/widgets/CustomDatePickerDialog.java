/*
 * A dialog with one date picker and one confirm button; it reports the chosen date to an optional
 * listener and closes itself. The picker exists only once onCreate has run.
 */
package com.quarator.emr.android.common.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.quarator.emr.android.common.R;

/**
 * 日期选择对话框：一个日期选择器和一个“确定”按钮
 * 
 * On apply it reports the picked date to the listener (month zero-based, as DatePickerDialog
 * does) and closes.
 */
public class CustomDatePickerDialog extends Dialog {
	private final DatePickerDialog.OnDateSetListener mCallBack;
	private final int mInitialYear;
	private final int mInitialMonth;
	private final int mInitialDay;
	private DatePicker mDatePicker;

	/**
	 * @param theme 对话框主题，0 为默认
	 * @param monthOfYear 从 0 开始的月份
	 */
	public CustomDatePickerDialog(Context context, String title,
			DatePickerDialog.OnDateSetListener callBack, int theme, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, theme);
		mCallBack = callBack;
		mInitialYear = year;
		mInitialMonth = monthOfYear;
		mInitialDay = dayOfMonth;
		setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_date_dialog);

		mDatePicker = (DatePicker) findViewById(R.id.startDatePicker);
		// With a null listener, changes in the picker are not reported until the button is
		// pressed.
		mDatePicker.init(mInitialYear, mInitialMonth, mInitialDay, null);

		Button apply = (Button) findViewById(R.id.apply);
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus commits a value still being typed into a picker field before it
				// is read.
				mDatePicker.clearFocus();
				if (mCallBack != null) {
					mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(),
							mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
				}
				// Dismissed even with no listener, so the button always closes the dialog.
				dismiss();
			}
		});
	}
}
