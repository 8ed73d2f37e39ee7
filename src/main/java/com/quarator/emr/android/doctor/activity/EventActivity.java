/*
 * Shows one calendar event and lets the user create a to-do or edit an existing one. onCreate
 * reads the mode, event id and a preselected date from the launching intent and loads the entity.
 * setView then fills one shared form layout, choosing labels, visible rows and listeners by the
 * event's category, or builds an empty new to-do form when no entity was found. Date and time
 * fields open picker dialogs through onCreateDialog, and mDialogFlag tells the shared picker
 * listeners which field to fill. Leaving the screen while it is editable calls submitChange, which
 * validates, saves through EventDataManager, schedules an alarm at the start time and sets result
 * code 3 with the saved event.
 */
package com.quarator.emr.android.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarator.emr.android.common.dao.entity.EventEntity;
import com.quarator.emr.android.common.data.EventDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.entity.CalendarEvent;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.broadcastreciever.AlarmReceiver;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.Date;

public class EventActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mode is VIEW when the intent has no edit_mode extra, and the id is 0 when it has no
		// event_id. When the lookup returns null, setView builds the new to-do form.
		mEditMode = this.getIntent().getIntExtra("edit_mode", EditMode.VIEW);
		mEventId = this.getIntent().getIntExtra("event_id", 0);
		mEvent = EventDataManager.getInstance(this).GetEventEntityById(mEventId);
		// This value is written unchanged into both date fields of the new form, and the pickers
		// and the validation later parse those fields as yyyy-MM-dd.
		mSelectedDate = this.getIntent().getStringExtra("selectdate");
		// This is read before setView because setView uses it as the height of the edit and delete
		// button icons.
		mButtonImageDimen = (int) getResources().getDimension(R.dimen.buttondrawablecompound);
		// setView must run before the mode checks below, because showEventData and setViewEditable
		// use the views it looks up.
		setView();
		// setView has already run with the mode from the intent, and mEvent was loaded from the
		// intent id. The restored values only decide whether showEventData runs and whether the
		// fields open editable.
		if (savedInstanceState != null) {
			mEditMode = savedInstanceState.getInt("edit_mode");
			mEventId = savedInstanceState.getInt("event_id");
		}

		// NEW mode loads nothing, so the form keeps the selected date that setView wrote.
		if (mEditMode == EditMode.VIEW || mEditMode == EditMode.EDIT) {
			showEventData();
		}
		if (mEditMode == EditMode.EDIT) {
			setViewEditable(true);
		}
	}

	/**
	 * These are plain ints compared with ==. NONE is only the field default until onCreate reads
	 * the intent.
	 */
	public static class EditMode {
		public static int NEW = 1;
		public static int EDIT = 2;
		public static int VIEW = 3;
		public static int NONE = 0;
	};

	private Button mBack;
	private Button mSave;
	private TextView mPageTitle;
	private LinearLayout mToolbar;
	private TextView mStartDate, mEndDate;
	private TextView mStartTime, mEndTime;
	private EditText mTitle;
	private CheckBox mAllday;
	private String mSelectedDate;

	private EditText mDescription;

	/**
	 * This is true only after setViewEditable(true). The back button and the back key read it to
	 * decide whether to save before leaving.
	 */
	private boolean mEditable;

	private int mEditMode = EditMode.NONE;

	private EventEntity mEvent;

	/**
	 * After a successful first save this holds the new row's id, so a later save in EDIT mode
	 * modifies that row instead of adding another.
	 */
	private int mEventId;

	private int mButtonImageDimen;

	/**
	 * Each branch assigns mTitle, mDescription, mStartDate and mEndDate, which setViewEditable and
	 * the listeners use afterwards. A loaded event of category 20 gets a read-only form. Category
	 * 30 gets a read-only form that the edit button can unlock. No entity gives an editable new
	 * form.
	 */
	private void setView() {
		setContentView(R.layout.activity_events);

		mBack = (Button) findViewById(R.id.btnback);
		mBack.setOnClickListener(mListener);
		mSave = (Button) findViewById(R.id.btneditsave);
		mSave.setOnClickListener(mListener);
		mPageTitle = (TextView) findViewById(R.id.tvtitle);
		mToolbar = (LinearLayout) findViewById(R.id.lltabs);
		mStartTime = (TextView) findViewById(R.id.tvstarttime);
		mEndTime = (TextView) findViewById(R.id.tvendtime);
		mAllday = (CheckBox) findViewById(R.id.chkallday);
		// Checking all-day hides both time fields. submitChange then ignores their text and stores
		// 00:00 to 23:59.
		mAllday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int visibility = isChecked ? View.GONE : View.VISIBLE;
				mStartTime.setVisibility(visibility);
				mEndTime.setVisibility(visibility);
			}
		});

		if (mEvent != null) {
			CalendarEvent ce = mEvent.getEvent();
			// In this branch no listeners are put on the date fields, and the toolbar and all-day
			// box are hidden, so nothing on this form can be edited.
			if (ce.getCategoryId() == 20L) {
				// 会议类型
				( (TextView) findViewById(R.id.tvt1) ).setText("名称");
				mTitle = (EditText) findViewById(R.id.etv1);
				mTitle.setText(ce.getTitle());
				mPageTitle.setText(R.string.meetingdetail);
				TextView tvAddressT = ( (TextView) findViewById(R.id.tvt2) );
				tvAddressT.setText("地点");
				TextView tvAddressV = ( (TextView) findViewById(R.id.tvv2) );
				tvAddressV.setText(ce.getLocation());
				TextView tvFromT = ( (TextView) findViewById(R.id.tvt3) );
				tvFromT.setText("开始日期");
				mStartDate = ( (TextView) findViewById(R.id.tvv3) );
				mStartDate.setText(ce.getEventDateStr());
				mStartTime.setVisibility(View.GONE);
				TextView tvToT = ( (TextView) findViewById(R.id.tvt4) );
				tvToT.setText("结束日期");
				mEndDate = ( (TextView) findViewById(R.id.tvv4) );
				mEndDate.setText(ce.getEndDateStr());
				mEndTime.setVisibility(View.GONE);
				TextView tvContactT = ( (TextView) findViewById(R.id.tvt5) );
				tvContactT.setText("联系人");
				TextView tvContactV = ( (TextView) findViewById(R.id.tvv5) );
				tvContactV.setText(ce.getContactName());
				TextView tvContactPhoneT = ( (TextView) findViewById(R.id.tvt6) );
				tvContactPhoneT.setText("联系电话");
				TextView tvContactPhoneV = ( (TextView) findViewById(R.id.tvv6) );
				tvContactPhoneV.setText(ce.getContactPhone());
				TextView tvHostT = ( (TextView) findViewById(R.id.tvt7) );
				tvHostT.setText("主办方");
				TextView tvHostV = ( (TextView) findViewById(R.id.tvv7) );
				tvHostV.setText(ce.getSponsor());
				TextView tvDescrip = ( (TextView) findViewById(R.id.tvt8) );
				tvDescrip.setText("详情");
				mDescription = (EditText) findViewById(R.id.etv8);
				mDescription.setText(ce.getDescription());
				mTitle.setEnabled(false);
				mDescription.setEnabled(false);

				LinearLayout lltabs = (LinearLayout) findViewById(R.id.lltabs);
				lltabs.setVisibility(View.GONE);
				mAllday.setVisibility(View.GONE);
				mDescription.setHint("");
			} else if (ce.getCategoryId() == 30L) {
				// todo类型
				( (TextView) findViewById(R.id.tvt1) ).setText("名称");
				mTitle = (EditText) findViewById(R.id.etv1);
				mTitle.setText(ce.getTitle());
				mPageTitle.setText(R.string.tododetail);
				RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.rl2);
				rl2.setVisibility(View.GONE);
				TextView tvFromT = ( (TextView) findViewById(R.id.tvt3) );
				tvFromT.setText("开始日期");
				mStartDate = ( (TextView) findViewById(R.id.tvv3) );
				mStartDate.setText(ce.getEventDateStr());
				// Times are shown as HH:mm strings, the same format the pickers write and that
				// submitChange appends seconds to.
				mStartTime.setText(Utils.ConvertTimestampToString(ce.getStartTime(), "HH:mm"));

				TextView tvToT = ( (TextView) findViewById(R.id.tvt4) );
				tvToT.setText("结束日期");
				mEndDate = ( (TextView) findViewById(R.id.tvv4) );
				mEndDate.setText(ce.getEndDateStr());
				mEndTime.setText(Utils.ConvertTimestampToString(ce.getEndTime(), "HH:mm"));
				// A to-do stored from 00:00 to 23:59 is shown as all-day, matching how
				// submitChange stores one. For example, "00:00" and "23:59" check the box, and the
				// box's listener also hides the times.
				if (mStartTime.getText().toString().equals("00:00") && mEndTime.getText().toString().equals("23:59")) {
					mStartTime.setVisibility(View.GONE);
					mEndTime.setVisibility(View.GONE);
					mAllday.setChecked(true);
				}
				RelativeLayout rl5 = (RelativeLayout) findViewById(R.id.rl5);
				rl5.setVisibility(View.GONE);
				RelativeLayout rl6 = (RelativeLayout) findViewById(R.id.rl6);
				rl6.setVisibility(View.GONE);
				RelativeLayout rl7 = (RelativeLayout) findViewById(R.id.rl7);
				rl7.setVisibility(View.GONE);
				TextView tvDescrip = ( (TextView) findViewById(R.id.tvt8) );
				tvDescrip.setText("详情");
				mDescription = (EditText) findViewById(R.id.etv8);
				mDescription.setText(ce.getDescription());
				mTitle.setEnabled(false);
				mDescription.setEnabled(false);

				// Listeners are wired here while the fields are disabled, so they take effect only
				// once the edit button calls setViewEditable(true).
				mStartDate.setOnClickListener(mListener);
				mStartDate.setOnFocusChangeListener(mFocusChangeListener);
				mEndDate.setOnClickListener(mListener);
				mEndDate.setOnFocusChangeListener(mFocusChangeListener);
				mStartTime.setOnClickListener(mListener);
				mEndTime.setOnClickListener(mListener);
				mStartDate.setEnabled(false);
				mEndDate.setEnabled(false);
				mStartTime.setEnabled(false);
				mEndTime.setEnabled(false);
				
				LinearLayout lltodo = (LinearLayout) findViewById(R.id.lltodo);
				LinearLayout llapply = (LinearLayout) findViewById(R.id.llapply);
				lltodo.setVisibility(View.VISIBLE);
				llapply.setVisibility(View.GONE);
				Button btnEditTODO = (Button) findViewById(R.id.btnedittodo);
				Drawable drawable = getResources().getDrawable(R.drawable.editcod);
				// The icon width is 0.763 of its height. For example, a dimension of 40 px gives
				// bounds of 30 by 40 px, because 30.52 truncates to 30.
				drawable.setBounds(0, 0, (int) (mButtonImageDimen * 0.763), mButtonImageDimen);
				btnEditTODO.setCompoundDrawables(null, drawable, null, null);
				Button btnDelTODO = (Button) findViewById(R.id.btndeltodo);
				drawable = getResources().getDrawable(R.drawable.delpatient);
				drawable.setBounds(0, 0, (int) (mButtonImageDimen * 0.763), mButtonImageDimen);
				btnDelTODO.setCompoundDrawables(null, drawable, null, null);

				btnEditTODO.setOnClickListener(mListener);
				btnDelTODO.setOnClickListener(mListener);

				mAllday.setVisibility(View.VISIBLE);
				mAllday.setEnabled(false);
			}

			// The save button is hidden for every loaded event, so changes are saved through the
			// back handlers.
			mSave.setVisibility(View.GONE);
		} else {
			// todo类型
			( (TextView) findViewById(R.id.tvt1) ).setText("名称");
			mTitle = (EditText) findViewById(R.id.etv1);
			mPageTitle.setText(R.string.newtodo);
			RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.rl2);
			rl2.setVisibility(View.GONE);
			TextView tvFromT = ( (TextView) findViewById(R.id.tvt3) );
			tvFromT.setText("开始日期");
			mStartDate = ( (TextView) findViewById(R.id.tvv3) );
			// These calls find the same two views already assigned at the top of setView.
			mStartTime = ( (TextView) findViewById(R.id.tvstarttime) );

			TextView tvToT = ( (TextView) findViewById(R.id.tvt4) );
			tvToT.setText("结束日期");
			mEndDate = ( (TextView) findViewById(R.id.tvv4) );
			mEndTime = ( (TextView) findViewById(R.id.tvendtime) );
			// With no selectdate extra the fields get null text, which shows as empty, and their
			// pickers then open on today's date.
			mStartDate.setText(mSelectedDate);
			mEndDate.setText(mSelectedDate);
			RelativeLayout rl5 = (RelativeLayout) findViewById(R.id.rl5);
			rl5.setVisibility(View.GONE);
			RelativeLayout rl6 = (RelativeLayout) findViewById(R.id.rl6);
			rl6.setVisibility(View.GONE);
			RelativeLayout rl7 = (RelativeLayout) findViewById(R.id.rl7);
			rl7.setVisibility(View.GONE);
			TextView tvDescrip = ( (TextView) findViewById(R.id.tvt8) );
			tvDescrip.setText("详情");
			mDescription = (EditText) findViewById(R.id.etv8);

			mStartDate.setOnClickListener(mListener);
			mStartDate.setOnFocusChangeListener(mFocusChangeListener);
			mEndDate.setOnClickListener(mListener);
			mEndDate.setOnFocusChangeListener(mFocusChangeListener);
			mStartTime.setOnClickListener(mListener);
			mEndTime.setOnClickListener(mListener);
			LinearLayout lltabs = (LinearLayout) findViewById(R.id.lltabs);
			lltabs.setVisibility(View.GONE);
			
			Button btnEditTODO = (Button) findViewById(R.id.btnedittodo);
			Drawable drawable = getResources().getDrawable(R.drawable.editcod);
			drawable.setBounds(0, 0, (int) (mButtonImageDimen * 0.763), mButtonImageDimen);
			btnEditTODO.setCompoundDrawables(null, drawable, null, null);
			Button btnDelTODO = (Button) findViewById(R.id.btndeltodo);
			drawable = getResources().getDrawable(R.drawable.delpatient);
			drawable.setBounds(0, 0, (int) (mButtonImageDimen * 0.763), mButtonImageDimen);
			btnDelTODO.setCompoundDrawables(null, drawable, null, null);
			
			// The new form opens editable, so leaving by back or the back key runs submitChange.
			setViewEditable(true);
			mSave.setVisibility(View.GONE);

			mAllday.setVisibility(View.VISIBLE);
		}

		// This looks up the same etv8 view that every branch has already assigned.
		mDescription = (EditText) findViewById(R.id.etv8);
		mTitle.setOnFocusChangeListener(mFocusChangeListener);
	}

	/**
	 * This toggles the enabled state and the text colour of the input fields together, blue when
	 * editable and black when not. It also sets the page title from the mode. The toolbar is only
	 * ever hidden here, never shown again, and mEditable is updated last.
	 */
	private void setViewEditable(boolean editable) {
		mTitle.setEnabled(editable);
		mDescription.setEnabled(editable);
		mStartDate.setEnabled(editable);
		mEndDate.setEnabled(editable);
		mStartTime.setEnabled(editable);
		mEndTime.setEnabled(editable);
		mAllday.setEnabled(editable);
		mSave.setVisibility(View.GONE);
		int color;

		if (editable) {
			color = getResources().getColor(R.color.blue);
			if (mEditMode == EditMode.NEW) {
				mPageTitle.setText(R.string.newtodo);
			} else {
				mPageTitle.setText(R.string.edittodo);
			}
			mToolbar.setVisibility(View.GONE);
		} else {
			color = getResources().getColor(R.color.black);
			mPageTitle.setText(R.string.tododetail);
		}
		mTitle.setTextColor(color);
		mDescription.setTextColor(color);
		mStartDate.setTextColor(color);
		mEndDate.setTextColor(color);
		mStartTime.setTextColor(color);
		mEndTime.setTextColor(color);

		mEditable = editable;
	}

	View.OnClickListener mListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				// isEventInfoValid returns 0 only in NEW mode, for an untouched form, which closes
				// without saving. A result of -1 keeps the screen open under the toast or alert,
				// and 1 locks the form and finishes.
				if (mEditable) {
					int result = submitChange();
					if (result == 0) {
						if (mEditMode == EditMode.NEW) {
							finish();
						}
					} else if (result >= 0) {
						setViewEditable(false);
						finish();
					}
				} else {
					finish();
				}
				break;
			case R.id.btneditsave:
				submitChange();
				finish();
				break;
			case R.id.btnedittodo:
				// The mode is set before setViewEditable so that the page title reads edittodo
				// rather than newtodo.
				mEditMode = EditMode.EDIT;
				setViewEditable(true);
				break;
			case R.id.btndeltodo:
				delEvent();
				break;
			// Each date or time field maps to its dialog id. The flag set here is also set again
			// in onCreateDialog.
			case R.id.tvv3:
				mDialogFlag = DIALOG_START_DATE;
				// Activity's managed dialogs call onCreateDialog only on the first showDialog for
				// an id and reuse that dialog afterwards.
				showDialog(DIALOG_START_DATE);
				break;
			case R.id.tvstarttime:
				mDialogFlag = DIALOG_START_TIME;
				showDialog(DIALOG_START_TIME);
				break;
			case R.id.tvv4:
				mDialogFlag = DIALOG_END_DATE;
				showDialog(DIALOG_END_DATE);
				break;
			case R.id.tvendtime:
				mDialogFlag = DIALOG_END_TIME;
				showDialog(DIALOG_END_TIME);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The date fields also open their picker when they gain focus, so moving focus into one has
	 * the same effect as tapping it.
	 */
	View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.tvv3:
				if (hasFocus) {
					mDialogFlag = DIALOG_START_DATE;
					showDialog(DIALOG_START_DATE);
				}
				break;
			case R.id.tvstarttime:
				if (hasFocus) {
					mDialogFlag = DIALOG_START_TIME;
					showDialog(DIALOG_START_TIME);
				}
				break;
			case R.id.tvv4:
				if (hasFocus) {
					mDialogFlag = DIALOG_END_DATE;
					showDialog(DIALOG_END_DATE);
				}
				break;
			case R.id.tvendtime:
				if (hasFocus) {
					mDialogFlag = DIALOG_END_TIME;
					showDialog(DIALOG_END_TIME);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is added only when the mode is NEW or EDIT at the moment the menu is built.
		if (mEditMode == EditMode.NEW || mEditMode == EditMode.EDIT)
			menu.add(0, 1, 0, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// These keys are read back both in onCreate and in onRestoreInstanceState.
		outState.putInt("edit_mode", mEditMode);
		outState.putInt("event_id", mEventId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Nothing happens on the new form, where mEvent is null. Only category 30 events can be
	 * deleted, after the user confirms. Any other category only gets a message.
	 */
	protected void delEvent() {
		if (this.mEvent != null) {
			if (this.mEvent.getEvent().getCategoryId() == 30L) {
				// 20:会议，30:待办事项
				FlurryAgent.logEvent("执行删除事件操作");
				new AlertDialog.Builder(this)
					.setMessage("确认要删当前事件吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The activity closes only when the delete succeeds. On failure an
							// alert is shown and the screen stays open.
							if (EventDataManager.getInstance(EventActivity.this).DeleteEvent(mEvent)) {
								EventActivity.this.finish();
							} else {
								showAlert(R.string.delete_fail);
							}
						}
					}).show();
			} else {
				this.ShowMessage("公共事件不能删除！");
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs after onCreate and sets the same two fields from the same bundle.
			mEditMode = savedInstanceState.getInt("edit_mode");
			mEventId = savedInstanceState.getInt("event_id");
		}
	}

	private void showEventData() {
		// The event is looked up again by mEventId rather than taken from mEvent, and the get_fail
		// alert is shown when the lookup returns null.
		EventEntity event = EventDataManager.getInstance(this).GetEventEntityById(mEventId);
		if (event != null) {
			setViewData(event.getEvent());
		} else
			showAlert(R.string.get_fail);
	}

	private void setViewData(CalendarEvent event) {

	}

	protected void back() {
		this.finish();
	}

	/**
	 * Returns -1 when validation or the save failed and a message was shown, 0 when title and
	 * description of a new to-do are both empty so there is nothing to save, and 1 otherwise.
	 */
	protected int submitChange() {
		// Only a positive validation result proceeds. The 0 and -1 results are returned as they
		// are.
		int vresult = isEventInfoValid();
		if (vresult > 0) {
			CalendarEvent event;
			if (mEditMode == EditMode.NEW) {
				event = new CalendarEvent();
			} else {
				event = EventDataManager.getInstance(this).GetEventEntityById(mEventId).getEvent();
			}
			// The owner is the session user, and the category is forced to 30, so every save
			// stores a to-do.
			event.setProviderId(SessionManager.getInstance(this).getSession().getUserId());
			event.setTitle(mTitle.getText().toString().trim());
			event.setDescription(mDescription.getText().toString().trim());
			event.setCategoryId(30L);
			event.setEventDate(mStartDate.getText().toString());
			event.setEndDate(mEndDate.getText().toString());
			String startTime, endTime;
			String startDate = mStartDate.getText().toString();
			String endDate = mEndDate.getText().toString();
			// Empty times fall back to the same bounds as all-day. For example, a blank start and
			// "18:30" give "<date> 00:00:00" and "<date> 18:30:00".
			if (mAllday.isChecked()) {
				startTime = "00:00";
				endTime = "23:59";
			} else {
				startTime = mStartTime.getText().toString();
				endTime = mEndTime.getText().toString();
				if (startTime.trim().length() == 0) {
					startTime = "00:00";
				}
				if (endTime.trim().length() == 0) {
					endTime = "23:59";
				}
			}
			// The string passed here has the form yyyy-MM-dd HH:mm:ss, built from the date text,
			// the HH:mm time and ":00".
			event.setStartTime(Utils.ConvertTimestamp(startDate + " " + startTime + ":00"));
			event.setEndTime(Utils.ConvertTimestamp(endDate + " " + endTime + ":00"));

			boolean result = false;
			if (mEditMode == EditMode.NEW) {
				EventEntity resultEntity = EventDataManager.getInstance(this).AddEvent(event, State.CREATED);
				if (resultEntity != null) {
					// Storing the new id, together with the switch to EDIT below, makes a second
					// save modify this row.
					mEventId = resultEntity.getId();
					result = true;
				}
			} else {
				EventEntity entity = EventDataManager.getInstance(this).GetEventEntityById(mEventId);
				entity.setEvent(event);
				result = EventDataManager.getInstance(this).ModifyEvent(entity);
			}
			if (result) {
				// 添加闹铃
				Intent intent = new Intent(EventActivity.this, AlarmReceiver.class);
				// The start millis are part of the action, so each distinct start time gets its
				// own PendingIntent. Extras are not part of intent equality, so saving again with
				// the same start time reuses the PendingIntent, and set replaces that alarm.
				intent.setAction(AlarmReceiver.REMINDER_ACTION + "/" + event.getStartTime().getTime());
				Bundle bundle = new Bundle();
				// The start time in epoch millis is passed to the receiver under the oatime key.
				bundle.putLong("oatime", event.getStartTime().getTime());
				intent.putExtras(bundle);
				PendingIntent pi = PendingIntent.getBroadcast(EventActivity.this, 0, intent, 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, event.getStartTime().getTime(), pi);
				mEditMode = EditMode.EDIT;
				Intent resultIntent = new Intent();
				// putExtra with this object compiles only because CalendarEvent is Serializable or
				// Parcelable. Callers read result code 3 with the event extra.
				resultIntent.putExtra("event", event);
				setResult(3, resultIntent);
			} else {
				showAlert(R.string.save_fail);
			}
			// A failed save returns -1 like failed validation, so the back handlers keep the screen
			// and its input under the alert.
			vresult = result ? 1 : -1;
		}
		return vresult;
	}

	/**
	 * This returns -1 after showing a toast, 0 for an empty title and description on a new to-do,
	 * and 1 when the start is not after the end.
	 */
	public int isEventInfoValid() {
		int result = -1;
		// An empty title with a description, or on an existing to-do, is an error. When both are
		// empty on a new to-do the form is treated as untouched and the method returns 0.
		if (mTitle.getText().toString().equals("")) {
			if (!mDescription.getText().toString().equals("") || mEditMode != EditMode.NEW) {
				Toast.makeText(this, "事项名称不能为空", Toast.LENGTH_LONG).show();
			} else {
				result = 0;
			}
		} else {
			String startDate = mStartDate.getText().toString();
			String endDate = mEndDate.getText().toString();
			String startTime = mStartTime.getText().toString();
			String endTime = mEndTime.getText().toString();
			// Empty times count as 00:00 and 23:59 for this check, as submitChange saves them, so
			// two empty times on the same date pass.
			if (startTime.trim().length() == 0) {
				startTime = "00:00";
			}
			if (endTime.trim().length() == 0) {
				endTime = "23:59";
			}
			// Both values are parsed as yyyy-MM-dd HH:mm. For example, "10:00" to "09:30" on the
			// same date fails. Equal times pass, because after() is strict.
			Date start = Utils.ConvertDatetime(startDate + " " + startTime, "yyyy-MM-dd HH:mm");
			Date end = Utils.ConvertDatetime(endDate + " " + endTime, "yyyy-MM-dd HH:mm");
			if (start.after(end)) {

				Toast.makeText(this, "开始时间不能晚于结束时间", Toast.LENGTH_LONG).show();

			} else {
				result = 1;
			}
		}
		return result;

	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Hours and minutes are padded to two digits, so 9 and 5 give "09:05", while 14 and 30
			// stay "14:30".
			String HH = String.valueOf(hourOfDay);
			if (hourOfDay <= 9) {
				HH = "0" + hourOfDay;
			}

			String MM = String.valueOf(minute);
			if (minute <= 9) {
				MM = "0" + minute;
			}
			if (mDialogFlag == DIALOG_START_TIME) {
				mStartTime.setText(HH + ":" + MM);
			} else if (mDialogFlag == DIALOG_END_TIME) {
				mEndTime.setText(HH + ":" + MM);
			}

		}
	};
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String mm;
			// DatePicker months start at 0, so values 0 to 8 become "01" to "09". For example, 8
			// gives "09" and 9 gives "10".
			if (monthOfYear < 9) {
				mm = "0" + (monthOfYear + 1);
			} else {
				mm = String.valueOf(monthOfYear + 1);
			}

			String dd;
			if (dayOfMonth <= 9) {
				dd = "0" + dayOfMonth;
			} else {
				dd = String.valueOf(dayOfMonth);
			}
			if (mDialogFlag == DIALOG_START_DATE) {
				mStartDate.setText(String.valueOf(year) + "-" + mm + "-" + dd);
			} else if (mDialogFlag == DIALOG_END_DATE) {
				mEndDate.setText(String.valueOf(year) + "-" + mm + "-" + dd);
			}
		}
	};

	/**
	 * These ids are shared by showDialog, onCreateDialog and mDialogFlag, so the picker listeners
	 * know which field to fill.
	 */
	private final int DIALOG_START_DATE = 1;
	private final int DIALOG_START_TIME = 2;
	private final int DIALOG_END_DATE = 3;
	private final int DIALOG_END_TIME = 4;

	private int mDialogFlag;

	/**
	 * Each picker opens on the current date or time unless its field has text. In that case the
	 * text is parsed to seed the picker. Times get a fixed date prefix so they can be parsed with
	 * the yyyy-MM-dd HH:mm pattern.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		Calendar cal = Calendar.getInstance();
		int mYear = cal.get(Calendar.YEAR);
		int mMonth = cal.get(Calendar.MONTH);
		int mDay = cal.get(Calendar.DATE);
		int mHour = cal.get(Calendar.HOUR_OF_DAY);
		int mMinute = cal.get(Calendar.MINUTE);
		// Setting the flag here too keeps the picker listeners writing to the field that matches
		// this dialog.
		mDialogFlag = id;
		switch (id) {
		case DIALOG_START_DATE:
			if (mStartDate.getText().toString().length() != 0) {
				Date dd = Utils.ConvertDatetime(mStartDate.getText().toString(), "yyyy-MM-dd");
				cal.setTime(dd);
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH);
				mDay = cal.get(Calendar.DATE);
			}
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		case DIALOG_START_TIME:
			if (mStartTime.getText().toString().length() != 0) {
				// Only the hour and minute of the parsed value are used, so the date prefix has no
				// effect on the picker.
				Date dd = Utils.ConvertDatetime("1900-01-01 " + mStartTime.getText().toString(), "yyyy-MM-dd HH:mm");
				cal.setTime(dd);
				mHour = cal.get(Calendar.HOUR_OF_DAY);
				mMinute = cal.get(Calendar.MINUTE);
			}
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
			break;
		case DIALOG_END_DATE:
			if (mEndDate.getText().toString().length() != 0) {
				Date dd = Utils.ConvertDatetime(mEndDate.getText().toString(), "yyyy-MM-dd");
				cal.setTime(dd);
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH);
				mDay = cal.get(Calendar.DATE);
			}
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		case DIALOG_END_TIME:
			if (mEndTime.getText().toString().length() != 0) {
				Date dd = Utils.ConvertDatetime("1900-01-01 " + mEndTime.getText().toString(), "yyyy-MM-dd HH:mm");
				cal.setTime(dd);
				mHour = cal.get(Calendar.HOUR_OF_DAY);
				mMinute = cal.get(Calendar.MINUTE);
			}
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// This mirrors the back button. A result of 1, or 0 in NEW mode, passes the key on to the
		// default handling. Any other result returns true, which consumes the key and keeps the
		// screen, without the setViewEditable(false) call the button makes.
		if (keyCode == KeyEvent.KEYCODE_BACK && mEditable) {
			int result = submitChange();
			if (result == 0) {
				if (mEditMode == EditMode.NEW) {
					return super.onKeyDown(keyCode, event);
				}
			} else if (result >= 0) {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
