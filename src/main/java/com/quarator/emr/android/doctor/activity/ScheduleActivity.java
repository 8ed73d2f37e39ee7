/*
 * Shows a month calendar above a list of the events on the selected day. The calendar fragment
 * sits inside the list's header view. mEventEntityList holds every event and drives which days are
 * coloured; mDateEventList holds the selected day's events and backs the list adapter. On create,
 * the activity syncs public calendar events in the background when a network is present, then
 * reloads everything from EventDataManager, and onResume reloads again. Tapping a row opens the
 * event for viewing. A long press offers modify or delete, which only run for category 30 events.
 */
package com.quarator.emr.android.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quarator.emr.android.common.dao.entity.EventEntity;
import com.quarator.emr.android.common.data.EventDataManager;
import com.quarator.emr.android.common.data.sync.SyncManager;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.EventListAdapter;
import com.quarator.emr.android.doctor.common.BaseFragmentActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleActivity extends BaseFragmentActivity{


	/**
	 * Embedded in the list header by initControls; setCalendarEvents recolours it and onSelectDate
	 * marks the chosen day.
	 */
	private CaldroidFragment caldroidFragment;
	private EventListAdapter mEventAdapter;
	private ListView mEventList;
	private LinearLayout mHeaderView;
	
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
	/**
	 * Full event set, used only to colour calendar days; handleSearchEvent refills it and
	 * handleDeleteEvent removes from it.
	 */
	private List<EventEntity> mEventEntityList = new ArrayList<EventEntity>();
	/**
	 * This same list instance is given to the adapter, so bindEventList clears and refills it in
	 * place; assigning a new list here would leave the adapter showing the old one.
	 */
	private List<EventEntity> mDateEventList = new ArrayList<EventEntity>();
	/**
	 * Set by a row click or long press before showEvent, modifyEvent or deleteEvent, which all
	 * read it.
	 */
	private EventEntity mSelectedEvent = null;
	/**
	 * Starts as today: the system date is formatted with the yyyy-MM-dd pattern and parsed back
	 * with it, so only year, month and day are carried over.
	 */
	private Date mSelectedDate = Utils.ConvertDatetime(Utils.ConvertDateToString(Utils.GetSystemDate(), "yyyy-MM-dd"),"yyyy-MM-dd");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControls();
	}
	
	private void initControls(){
		setContentView(R.layout.activity_calendar);
		mEventList = (ListView) findViewById(R.id.event_list);
		mEventList.setOnItemClickListener(mListItemListener);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(mEventList);
		mHeaderView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.head_calendar, null);
		// The header must be added before setAdapter below, because older Android versions reject
		// addHeaderView after an adapter is set. From here on, list row 0 is the calendar header,
		// which is no event: it takes no item click and no event menu.
		mEventList.addHeaderView(mHeaderView, null, false);
		mEventAdapter = new EventListAdapter(this,mDateEventList);
		mEventList.setAdapter(mEventAdapter);
		
		
		caldroidFragment = new CaldroidFragment();
		LinearLayout rl = (LinearLayout) mHeaderView.findViewById(R.id.calendar1);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
		// The calendar container gets a fixed height from a dimension resource, because it lives
		// inside a list header.
		lp.height = measureRealHeight();
		rl.setLayoutParams(lp);
		FragmentTransaction t = getSupportFragmentManager()
				.beginTransaction();
		// Puts the calendar fragment into the calendar1 container inside the header.
		t.replace(R.id.calendar1, caldroidFragment);
		t.commit();
		caldroidFragment.setCaldroidListener(listener);
		Button btnAddPatient = (Button) findViewById(R.id.btnaddpatient);
		btnAddPatient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScheduleActivity.this,EventActivity.class);
				i.putExtra("edit_mode", EventActivity.EditMode.NEW);
				// The new-event screen receives the selected day as a yyyy-MM-dd string.
				String sd = Utils.ConvertDateToString(getSelectedDate(), "yyyy-MM-dd");
				i.putExtra("selectdate", sd);
				startActivityForResult(i, 2);
			}
		});
		
		
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					ScheduleActivity.this.finish();
			}
		});
		
		// First load: sync when online, otherwise read local events only.
		searchEvent();
	}
	
	private int measureRealHeight() {
		// getDimension returns pixels as a float; the cast truncates it, for example 300.7 becomes
		// 300.
		int h = (int) (getResources().getDimension(R.dimen.calendarheight));
		System.out.println(""+Build.MODEL+"日历高度："+h);
		return h;
	}

	CaldroidListener listener = new CaldroidListener() {

		@Override
		public void onSelectDate(Date date, View view) {
			mSelectedDate = date;
			// Start and end are both the tapped date, so exactly one day is marked; refreshView
			// redraws it.
			caldroidFragment.setSelectedDates(date, date);
			caldroidFragment.refreshView();
			bindEventList();
			DateTime selected = CalendarHelper.convertDateToDateTime(date);
			// A date earlier than the converted current date hides the add button; any other date
			// shows it.
			if(selected.lt(CalendarHelper.convertDateToDateTime(new Date()))){
				setAddTODOButtonVisibility(View.GONE);
			}else{
				setAddTODOButtonVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onChangeMonth(int month, int year) {
			
		}

		@Override
		public void onLongClickDate(Date date, View view) {
			
		}

		@Override
		public void onCaldroidViewCreated() {
			
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (caldroidFragment != null) {
			caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the local store only, with no sync, so events changed in EventActivity
		// appear when returning here.
		handleSearchEvent(true);
	}

	// 展示事件选择时的菜单
	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v,
				menuInfo);
		menu.setHeaderTitle("请选择您的操作");
		// These ids are the ones onContextItemSelected switches on.
		menu.add(0, ACTION_MODIFY, 0, "修改");
		menu.add(0, ACTION_DELETE, 0, "删除");
		return;
	}

	// 展示事件时的相应动作
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean flag = false;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int mContextPosition = menuInfo.position;
		//注意由于listview含有一个headview因此需要这样计算
		mSelectedEvent = mDateEventList.get(mContextPosition-1);
		switch (item.getItemId()) {
		case ACTION_DELETE:
			FlurryAgent.logEvent("点击首页时间列表中删除事件选项");
			deleteEvent();
			flag = true;
			break;
		case ACTION_MODIFY:
			FlurryAgent.logEvent("点击首页时间列表中修改事件选项");
			modifyEvent();
			flag = true;
			break;
		default:
			// Ids this activity did not add are left to the superclass, and its answer is
			// returned.
			flag = super.onContextItemSelected(item);
			break;
		}
		return flag;
	}
	
	private void showEvent() {
		FlurryAgent.logEvent("点击事件列表中的条目");
		Intent intent = new Intent(this,EventActivity.class);
		intent.putExtra("edit_mode", EventActivity.EditMode.VIEW);
		intent.putExtra("event_id", mSelectedEvent.getId());
		// Viewing and editing both use REQUEST_CODE_EDIT.
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}
	
	// 修改事件
	private void modifyEvent() {
		
		// Only category 30 events open in edit mode; any other category just shows a message.
		if(mSelectedEvent.getEvent().getCategoryId()==30L){
			Intent intent = new Intent(this,EventActivity.class);
			intent.putExtra("edit_mode",EventActivity.EditMode.EDIT);
			intent.putExtra("event_id", mSelectedEvent.getId());
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		}else{
			ShowMessage("公共事件不能修改！");
		}
	}
	
	// 删除事件
	private void deleteEvent() {
		
		if(mSelectedEvent.getEvent().getCategoryId()==30L){
			FlurryAgent.logEvent("执行删除事件操作");
			AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);
			deleteAlert.setMessage("确认要删当前事件吗？");
			deleteAlert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			});
			deleteAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Deletion runs only from the positive button; the negative button just closes
					// the dialog.
					handleDeleteEvent();
				}
			});
			deleteAlert.show();
		}else{
			ShowMessage("公共事件不能删除！");
		}

	}
	
	//执行事件删除操作
	private void handleDeleteEvent() {
		// On success the event leaves the in-memory list, the calendar is recoloured and the day
		// list is requeried. On failure an alert is shown and both lists stay as they were.
		if (EventDataManager.getInstance(this).DeleteEvent(mSelectedEvent)) {
			mEventEntityList.remove(mSelectedEvent);
			setCalendarEvents();
			bindEventList();
		} else {
			showAlert(R.string.delete_fail);
		}
	}

	private void searchEvent() {
		// Offline, local events load at once. Online, the sync runs on a background thread and the
		// load happens in onPostExecute on the UI thread.
		if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
			handleSearchEvent(true);
		} else {
			new searchEventTask().execute();
		}
	}
	
	/**
	 * The result is not read: every call rebuilds the full list from the local store and redraws
	 * both views.
	 */
	public void handleSearchEvent(Boolean result) {
		mEventEntityList.clear();
		mEventEntityList.addAll(EventDataManager.getInstance(this).GetEventList());
		setCalendarEvents();
		bindEventList();
	}
	
	private class searchEventTask extends AsyncTask<String, String, Boolean>{
		protected Boolean doInBackground(String... params) {
			SyncManager syncService = new SyncManager(ScheduleActivity.this);
			// Runs off the UI thread; its boolean goes to handleSearchEvent, which ignores it.
			return syncService.SyncPublicCalendarEvent();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			handleSearchEvent(result);
		}
	}
	
	/**
	 * 将事件绑定到日期列表
	 */
	private void bindEventList() {
		mDateEventList.clear();
		// The selected day's events come from a store query, not from filtering mEventEntityList.
		mDateEventList.addAll(EventDataManager.getInstance(this).GetEventListByDate(mSelectedDate));
		mEventAdapter.notifyDataSetChanged();
	}
	
	private void setCalendarEvents() {
		// Colours and selection are cleared first, so days whose events were deleted lose their
		// highlight. The selected-day mark is cleared here as well.
		caldroidFragment.getTextColorForDateTimeMap().clear();
		caldroidFragment.getBackgroundForDateTimeMap().clear();
		caldroidFragment.clearSelectedDates();
		caldroidFragment.refreshView();
		for(int i=0;i<mEventEntityList.size();i++){
			Date d = mEventEntityList.get(i).getEvent().getEventDate();
			Date ed = mEventEntityList.get(i).getEvent().getEndDate();
			// Colours each day from start to end inclusive. For example, an event from the 3rd to
			// the 5th colours the 3rd, 4th and 5th. An end date before the start colours nothing.
			while(!d.after(ed)){
				caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.green), d);
				caldroidFragment.setTextColorForDate(R.color.white, d);
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				// Calendar.add rolls over month and year boundaries, for example Jan 31 plus one
				// day gives Feb 1.
				cal.add(Calendar.DATE, 1);
				d = cal.getTime();
			}
		}
		// One redraw after all colours are set.
		caldroidFragment.refreshView();
	}
	
	public Date getSelectedDate(){
		return mSelectedDate;
	}
	
	public void setAddTODOButtonVisibility(int visibility){
		// This is the same button that initControls wires to open the new-event screen.
		Button btnAddTODO = (Button) findViewById(R.id.btnaddpatient);
		btnAddTODO.setVisibility(visibility);
	}
	
	AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			//注意由于listview含有一个headview因此需要这样计算
			mSelectedEvent = mDateEventList.get(position-1);
			showEvent();
		}
	};
	
	View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View view) {
		}
	};
	
	/**
	 * The two menu item ids and the request code used when viewing or editing an event.
	 */
	private final int ACTION_DELETE = 1;
	private final int ACTION_MODIFY = 2;
	private final int REQUEST_CODE_EDIT = 0;
}
