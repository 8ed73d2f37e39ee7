/*
 * Edits one medication reminder, held as a Prescription, and hands it back to the calling activity
 * as a result. onCreate reads the edit mode, a semicolon-separated string of drug ids and, except
 * in NEW mode, a parcelable prescription that loadPrescription copies into the views. The name
 * field filters a drug list from SystemDataManager, and stepper buttons set the dose in 0.5 steps
 * and the daily count from 1 to 4; the count decides how many time rows are visible, and each
 * row's time is chosen in a time-picker dialog. saveReminder copies the views back into the
 * prescription, matching mTimeN to time_N by reflection, and returns it with RESULT_OK. The back
 * button and the back key offer to save when a name has been entered.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarator.emr.android.common.dao.entity.DrugAlarmEntity;
import com.quarator.emr.android.common.dao.entity.DrugEntity;
import com.quarator.emr.android.common.data.SystemDataManager;
import com.quarator.emr.android.common.entity.Prescription;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.DrugAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MedicationReminderEditActivity extends BaseActivity {

	/**
	 * Values of the "edit_mode" intent extra; VIEW is the default when the extra is absent, and
	 * every mode other than NEW loads an existing prescription.
	 */
	public static class EditMode {
		public static int NEW = 1;
		public static int EDIT = 2;
		public static int VIEW = 3;
		public static int NONE = 0;
	}

	private TextView mTitle;
	private EditText mMedName;
	private TextView mAmount;
	private TextView mTimes;
	private TextView mUnit;

	private RelativeLayout mSchedule1;
	private RelativeLayout mSchedule2;
	private RelativeLayout mSchedule3;
	private RelativeLayout mSchedule4;
	private TextView mTime1;
	private TextView mTime2;
	private TextView mTime3;
	private TextView mTime4;
	private Prescription mPrescription;
	/**
	 * Pending choice in the units dialog, copied into mUnit only when OK is pressed.
	 */
	protected CharSequence mSelectedUnit;
	private List<DrugEntity> mAllDrugs;
	private DrugAdapter mAdapter;
	private ListView mlstDrugs;
	private int mEditMode = EditMode.NONE;
	/**
	 * Id of the drug picked from the list; 0 means the name was typed freely, and any user edit of
	 * the name resets it to 0.
	 */
	private int mSelectedDrugId;
	
	/**
	 * Ids from the caller, each followed by ';', read by checkDrugIsSelected.
	 */
	private String mSelectedDrugIds = "";
	private TextView mtvDesc;
	private ImageView mivDesc;
	/**
	 * This same list instance backs mAdapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<DrugEntity> mFilteredDrugs = new ArrayList<DrugEntity>();
	/**
	 * Makes the TextWatcher ignore the first text change, which in edit mode is loadPrescription
	 * filling in the stored name; NEW mode clears it at once so the first keystroke already
	 * filters.
	 */
	private Boolean mIsFirstInit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medreminder_new);

		// Must run before the branches below, which write into the views it looks up.
		initControls();
		mEditMode = this.getIntent().getIntExtra("edit_mode", EditMode.VIEW);
		mSelectedDrugIds = this.getIntent().getStringExtra("selectedDrugsId");
		if (mEditMode == EditMode.NEW) {
			mTitle.setText("添加提醒");
			refreshSchedule(1);
			mAmount.setText("1");
			mPrescription = new Prescription();
			mIsFirstInit = false;
		} else {
			mTitle.setText("编辑提醒");
			mPrescription = this.getIntent().getParcelableExtra("prescription");
			// Without a prescription there is nothing to edit, so the activity closes without
			// setting a result.
			if (mPrescription == null) {
				finish();
				return;
			}
			loadPrescription();
		}
	}

	/**
	 * Fills the views from mPrescription; the name is set before mSelectedDrugId so that the
	 * TextWatcher pass it triggers, skipped by mIsFirstInit, cannot disturb the stored id.
	 */
	private void loadPrescription() {
		mMedName.setText(mPrescription.getDrugName());
		mTimes.setText("" + mPrescription.getQuantity());
		mAmount.setText("" + mPrescription.getSize());
		mUnit.setText(mPrescription.getDrugunit());
		mSelectedDrugId = mPrescription.getDrugID();

		// Copy the prescription's time_N values into the matching mTimeN views
		for (int i = 1; i <= mPrescription.getQuantity(); i++) {
			Field viewField;
			try {
				// Fields are found by name, so renaming mTimeN here or time_N in Prescription
				// makes the lookup fail, and that time is skipped without error; with quantity 3
				// the loop fills mTime1 to mTime3.
				viewField = this.getClass().getDeclaredField("mTime" + i);
				viewField.setAccessible(true);
				TextView tv = (TextView) viewField.get(this);
				Field timeField = mPrescription.getClass().getDeclaredField("time_" + i);
				timeField.setAccessible(true);
				tv.setText("" + Utils.ConvertDateToString(timeField.getLong(mPrescription), "HH:mm"));

				String text = tv.getText().toString();
				System.out.println(text);
			} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
				continue;
			}
		}

		// Also writes the quantity into mTimes and shows just that many time rows.
		refreshSchedule(mPrescription.getQuantity());
	}

	private void initControls() {
		mlstDrugs = (ListView) findViewById(R.id.lstdrugs);
		mTitle = (TextView) findViewById(R.id.tvtitle);
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-blank name asks whether to save; otherwise the activity closes with
				// RESULT_CANCELED.
				String med = mMedName.getText().toString();
				if (med.trim().length() > 0) {
					showSaveConfirmationDialog();
				} else {
					MedicationReminderEditActivity.this.setResult(RESULT_CANCELED);
					MedicationReminderEditActivity.this.finish();
				}
			}
		});

		Button btnDone = (Button) findViewById(R.id.btndone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveReminder();
			}
		});

		mMedName = (EditText) findViewById(R.id.etmedname);
		mAmount = (TextView) findViewById(R.id.tvunits);
		mTimes = (TextView) findViewById(R.id.tvtimes);
		mUnit = (TextView) findViewById(R.id.tvunit);

		// mAllDrugs keeps a copy of the full catalog, while mFilteredDrugs starts with all drugs
		// and is narrowed by filterDrug.
		List<DrugEntity> alldrugs = SystemDataManager.getInstance(this).GetAllDrugList();
		mAllDrugs = new ArrayList<DrugEntity>();
		mAllDrugs.addAll(alldrugs);
		mFilteredDrugs.addAll(alldrugs);

		mAdapter = new DrugAdapter(this, mFilteredDrugs);
		// The list stays hidden until the name field is tapped or edited.
		mlstDrugs.setVisibility(View.GONE);
		mlstDrugs.setAdapter(mAdapter);
		mlstDrugs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mFilteredDrugs, which is the list the adapter shows.
				DrugEntity de = mFilteredDrugs.get(position);
				String dispname = de.getName();
				if (de.getUnit() != null) {
					dispname += de.getUnit();
				}
				// This setText fires the TextWatcher, which zeroes mSelectedDrugId and reopens the
				// list; the lines after it run afterwards, so the picked id and the hidden list
				// are what remain.
				mMedName.setText(dispname);
				mSelectedDrugId = de.getId();
				
				mlstDrugs.setVisibility(View.GONE);
				Utils.hideBoard(MedicationReminderEditActivity.this);
				mtvDesc.setVisibility(View.VISIBLE);
				mivDesc.setVisibility(View.VISIBLE);
			}
		});

		mMedName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mlstDrugs.setVisibility(View.VISIBLE);
			}
		});
		mMedName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any user edit unlinks the catalog drug and shows matches for the new text.
				if (!mIsFirstInit) {
					mSelectedDrugId = 0;
					mlstDrugs.setVisibility(View.VISIBLE);
					mtvDesc.setVisibility(View.INVISIBLE);
					mivDesc.setVisibility(View.INVISIBLE);
					filterDrug(s.toString());
				}
				mIsFirstInit = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUnitsDialog();
			}
		});

		Button btnIncAmount = (Button) findViewById(R.id.btninc1);
		btnIncAmount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mAmount.getText().toString();
				// The dose steps by 0.5 while below 10, so the largest value shown is 10.0; for
				// example "1" becomes "1.5".
				float value = Float.valueOf(text);
				if (value < 10) {
					mAmount.setText(new StringBuilder(String.valueOf(value += (float) 0.5)).toString());
				}
			}
		});

		Button btnDecAmount = (Button) findViewById(R.id.btndec1);
		btnDecAmount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mAmount.getText().toString();
				float value = Float.valueOf(text);
				// Decrements stop once the value is 0.5, so the dose never reaches zero; "1.0"
				// becomes "0.5" and stays there.
				if (value > 0.5) {
					mAmount.setText(new StringBuilder(String.valueOf(value -= (float) 0.5)).toString());
				}
			}
		});

		final Button btnIncTimes = (Button) findViewById(R.id.btninc2);
		final Button btnDecTimes = (Button) findViewById(R.id.btndec2);
		btnIncTimes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mTimes.getText().toString();
				int value = Integer.valueOf(text);
				// The count is kept between 1 and 4; reaching 4 switches this button's background
				// to inc_d, and the decrement button is reset to its normal background.
				if (value < 4) {
					value++;
					int res = R.drawable.btn_inc_back;
					if (value == 4) {
						res = R.drawable.inc_d;
					}
					btnIncTimes.setBackgroundResource(res);
					btnDecTimes.setBackgroundResource(R.drawable.btn_dec_back);
					// refreshSchedule rewrites mTimes, so the next click reads the new count.
					refreshSchedule(value);
				}
			}
		});

		mtvDesc = (TextView) findViewById(R.id.tvdesc);
		mtvDesc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openDescActivity();

			}
		});
		
		mivDesc = (ImageView) findViewById(R.id.ivdesc);
		mivDesc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openDescActivity();

			}
		});

		btnDecTimes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mTimes.getText().toString();
				int value = Integer.valueOf(text);
				// Mirrors the increment: the count stops at 1, where this button gets the dec_d
				// background.
				if (value > 1) {
					value--;
					int res = R.drawable.btn_dec_back;
					if (value == 1) {
						res = R.drawable.dec_d;
					}
					btnDecTimes.setBackgroundResource(res);
					btnIncTimes.setBackgroundResource(R.drawable.btn_inc_back);
					refreshSchedule(value);
				}
			}
		});

		mSchedule1 = (RelativeLayout) findViewById(R.id.rlschedule1);
		mSchedule2 = (RelativeLayout) findViewById(R.id.rlschedule2);
		mSchedule3 = (RelativeLayout) findViewById(R.id.rlschedule3);
		mSchedule4 = (RelativeLayout) findViewById(R.id.rlschedule4);

		// Each row's listener carries the id of the TextView inside that row, so a tap anywhere on
		// the row edits that row's time.
		mSchedule1.setOnClickListener(new TimeSelectOnClickListener(R.id.tvschedule1));
		mSchedule2.setOnClickListener(new TimeSelectOnClickListener(R.id.tvschedule2));
		mSchedule3.setOnClickListener(new TimeSelectOnClickListener(R.id.tvschedule3));
		mSchedule4.setOnClickListener(new TimeSelectOnClickListener(R.id.tvschedule4));
		mTime1 = (TextView) findViewById(R.id.tvschedule1);
		mTime2 = (TextView) findViewById(R.id.tvschedule2);
		mTime3 = (TextView) findViewById(R.id.tvschedule3);
		mTime4 = (TextView) findViewById(R.id.tvschedule4);
	}

	/**
	 * Checks run in order: a blank name shows a toast, a drug already in mSelectedDrugIds shows
	 * another, and only then are the views copied and the activity finished.
	 */
	protected void saveReminder() {
		if (mMedName.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "请输入药品名称", Toast.LENGTH_LONG).show();
		} else {
			mPrescription.setDrugName(mMedName.getText().toString().trim());
			// Only catalog-linked drugs are checked; a freely typed name (id 0) always passes.
			if (mSelectedDrugId != 0 && checkDrugIsSelected(mSelectedDrugId)==false){
				Toast.makeText(this, "该药品已选择，请重新输入药品", Toast.LENGTH_LONG).show();
				return;
			}
			ArrayList<DrugAlarmEntity> das = new ArrayList<DrugAlarmEntity>();
			// The steppers keep mAmount and mTimes numeric, which these parses rely on.
			mPrescription.setSize(Float.valueOf(mAmount.getText().toString()));
			mPrescription.setQuantity(Integer.valueOf(mTimes.getText().toString()));
			mPrescription.setDrugunit(mUnit.getText().toString());
			mPrescription.setDrugID(mSelectedDrugId);
			// Store each visible mTimeN value into the prescription's time_N field
			for (int i = 1; i <= mPrescription.getQuantity(); i++) {
				Field viewField;
				try {
					viewField = this.getClass().getDeclaredField("mTime" + i);
					TextView tv = (TextView) viewField.get(this);
					Field timeField = mPrescription.getClass().getDeclaredField("time_" + i);
					timeField.setAccessible(true);
					timeField.setLong(mPrescription, Utils.ConvertDatetimeLong(tv.getText().toString(), "HH:mm"));

					DrugAlarmEntity da = new DrugAlarmEntity(0, mPrescription.getDrugName(), timeField.getLong(mPrescription), mPrescription.getSize(), mPrescription.getDrugunit());
					das.add(da);
				} catch (NoSuchFieldException e) {
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {

					continue;
				}
			}

			// The result uses the same "prescription" key under which the prescription was
			// received.
			Intent data = new Intent().putExtra("prescription", mPrescription);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private Boolean checkDrugIsSelected(int drugId) {
		// The prescription's own drug always passes, so editing a reminder is not refused because
		// its drug appears in the caller's list.
		if (mPrescription.getDrugID() == drugId){
			return true;
		}
		// Returns true when the drug may be used. That is the case when it is the prescription's
		// own drug, or when the whole id does not occur in mSelectedDrugIds. For example, id 12 is
		// refused when the string contains "12;", and id 2 is not.
		return (";" + mSelectedDrugIds).indexOf(";" + drugId + ";") < 0 ? true : false;
	}

	/**
	 * An empty name leaves the list empty; otherwise the search results replace its contents, and
	 * no match hides the list and the description controls.
	 */
	protected void filterDrug(String name) {
		mFilteredDrugs.clear();
		if (!name.equals("")) {
			List<DrugEntity> filtered = SystemDataManager.getInstance(this).SearchDrugByName(name);
			mFilteredDrugs.addAll(filtered);
			
			if (filtered.size() == 0) {
				mlstDrugs.setVisibility(View.GONE);
				mtvDesc.setVisibility(View.INVISIBLE);
				mivDesc.setVisibility(View.INVISIBLE);
			}
		}

		// Needed because the adapter's list was changed in place.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows rows 1 to value and makes the rest INVISIBLE, so they keep their layout space; value 2
	 * shows rows 1 and 2 and hides 3 and 4.
	 */
	protected void refreshSchedule(int value) {
		mTimes.setText(new StringBuilder(String.valueOf(value)).toString());
		for (int i = 1; i < 5; i++) {
			Field field;
			try {
				field = this.getClass().getDeclaredField("mSchedule" + i);
				RelativeLayout rl = (RelativeLayout) field.get(this);
				rl.setVisibility(i <= value ? View.VISIBLE : View.INVISIBLE);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private class TimeSelectOnClickListener implements View.OnClickListener {
		private int mTextViewID;

		public TimeSelectOnClickListener(int tvid) {
			mTextViewID = tvid;
		}

		@Override
		public void onClick(View v) {
			// Searches inside the clicked row, whose id was fixed when the listener was created.
			TextView tvTime = (TextView) v.findViewById(mTextViewID);
			selectTimeForView(tvTime);
		}
	}

	/**
	 * Reuses a date-and-time layout with the date parts hidden; the picker starts at the time
	 * already shown, or at the current time when the text is empty.
	 */
	public void selectTimeForView(final TextView tvTime) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = View.inflate(this, R.layout.dialog_datepicker_reminder, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		TextView date = (TextView) view.findViewById(R.id.tvdate);
		datePicker.setVisibility(View.GONE);
		date.setVisibility(View.GONE);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		timePicker.setVisibility(View.VISIBLE);
		builder.setView(view);

		Calendar cal = Calendar.getInstance();

		if (tvTime.getText().toString().length() > 0) {
			cal.setTimeInMillis(Utils.ConvertDatetimeLong(tvTime.getText().toString(), "HH:mm"));
		} else {
			cal.setTimeInMillis(System.currentTimeMillis());
		}

		// The date picker is hidden, but it is still initialized from the same calendar.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		timePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		builder.setTitle("选取提醒时间");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {

				// Only the minute is zero-padded: 8:05 gives "8:05" and 14:30 gives "14:30", the
				// text that saveReminder later parses with "HH:mm".
				String sb = "" + (timePicker.getCurrentMinute() < 10 ? "0" : "") + timePicker.getCurrentMinute();
				sb = timePicker.getCurrentHour() + ":" + sb;
				tvTime.setText(sb);

				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void showUnitsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("请选择药品单位");
		// A unit not found in this array leaves selectIndex at -1, so no item starts checked.
		final String[] units = { "粒", "片", "袋", "支" };

		int selectIndex = -1;
		String currentUnit = mUnit.getText().toString();
		mSelectedUnit = currentUnit;
		for (int i = 0; i < units.length; i++) {
			if (units[i].equals(currentUnit)) {
				selectIndex = i;
			}
		}

		builder.setSingleChoiceItems(units, selectIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSelectedUnit = units[which];
			}
		});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mSelectedUnit starts as the current unit and changes only when an item is
				// tapped, so OK without a tap keeps the unit.
				mUnit.setText(mSelectedUnit);
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * "Save and return" runs saveReminder, which may show a toast and stay open; "Don't save"
	 * finishes without setResult, so the caller gets RESULT_CANCELED; the neutral button only
	 * closes the dialog.
	 */
	protected void showSaveConfirmationDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setCancelable(true).setMessage("是否要保存您所作的修改？").setNegativeButton("保存并返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				saveReminder();
			}
		}).setPositiveButton("不保存返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same rule as the back button, so both exits ask before
		// discarding an entered name.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String med = mMedName.getText().toString();
			if (med.trim().length() > 0) {
				showSaveConfirmationDialog();
				return true; // the dialog decides whether to leave
			} else {
				this.finish();
			}
		}

		return super.onKeyDown(keyCode, event); // 继续原有的处理
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session starts here and is ended in onStop, so every start has a matching
		// end.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动编辑提醒");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	
	/**
	 * A description can only be opened for a drug picked from the catalog; a freely typed name
	 * shows a message instead.
	 */
	private void openDescActivity() {
		String drugName = mMedName.getText().toString().trim();
		if (drugName.length() >= 0) {
			if (mSelectedDrugId!=0){
				Intent i = new Intent();
				i.putExtra("drugid", mSelectedDrugId);
	
				i.setClass(MedicationReminderEditActivity.this, DrugDescriptionActivity.class);
				startActivity(i);
			}
			else{
				ShowMessage("该药品没有说明书");
			}

		}
		
	}
	
	
}
