/*
 * Lists calendar events as a label column plus a content column, reusing recycled rows through a
 * holder tag. Category 20 rows show the event title under a meeting label, which changes when the
 * event is shared, and category 30 rows show a time prefix plus the title under a to-do label.
 * Only the first event of each type shows its label in dark gray; the others use the
 * white_transparent colour. Start and end times are formatted as HH:mm strings through Utils
 * before the label text is chosen.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.EventEntity;
import com.quarator.emr.android.common.entity.CalendarEvent;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.client.android.R;

import java.util.List;

public class EventListAdapter extends BaseAdapter  {
	private Context context;
	
	private List<EventEntity> mEventList;


	public EventListAdapter(Context ctx, List<EventEntity> eventEntities) {
		mEventList = eventEntities;
		context = ctx;
		
	}
	public int getCount() {
		return mEventList != null ? mEventList.size() : 0;
	}

	public Object getItem(int position) {
		return mEventList.get(position);

	}

	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder;

		// A recycled view without a holder tag is treated like a new one and re-inflated.
		if (convertview == null || convertview.getTag() == null) {
			holder = new ViewHolder();
			convertview = LayoutInflater.from(context).inflate(R.layout.eventlistitem, null);
			holder.type = (TextView) convertview.findViewById(R.id.tvtype);
			holder.content = (TextView) convertview.findViewById(R.id.tvcontent);

			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}
		EventEntity eventEntity = mEventList.get(position);
		CalendarEvent event = eventEntity.getEvent();
		String startTime,endTime,time="";
		startTime = Utils.ConvertTimestampToString(event.getStartTime(), "HH:mm");
		endTime = Utils.ConvertTimestampToString(event.getEndTime(), "HH:mm");
		// An empty start string with an end of 23:59 gets the all-day label; otherwise the start
		// time goes in full-width parentheses, so a 09:30 start gives "（09:30）".
		if(startTime.equals("") && endTime.equals("23:59"))
			time = "（全天）";
		else
			time = "（"+startTime+"）";
		if(!startTime.equals("00:00") && !endTime.equals("00:00"))
		{
			event.getEndDateStr().equals(event.getEventDateStr());
		}
		// Any category other than 20 or 30 leaves both text views untouched, so a recycled row
		// keeps the text it had before.
		if (event.getCategoryId() == 20) {
			String name =event.getTitle();
			holder.content.setText(name);
			holder.type.setText(R.string.todaymeeting);
			// A sharing value of 1 replaces the label just set with recommendmeeting.
			if(event.getSharing()==1){
				holder.type.setText(R.string.recommendmeeting);
			}
			// isFirstOfType picks the label colour: dark gray for the first row of its type,
			// white_transparent for the rest.
			if(!eventEntity.isFirstOfType())
			{
				holder.type.setTextColor(context.getResources().getColor(R.color.white_transparent));
			}
			else
			{
				holder.type.setTextColor(context.getResources().getColor(R.color.darkgray));
			}
		} 
		else if (event.getCategoryId() == 30) {
			// Only to-do rows get the time prefix; meeting rows show the bare title.
			String name =time+event.getTitle();
			holder.content.setText(name);
			holder.type.setText(R.string.todos);
			if(!eventEntity.isFirstOfType())
			{
				holder.type.setTextColor(context.getResources().getColor(R.color.white_transparent));
			}
			else
			{
				holder.type.setTextColor(context.getResources().getColor(R.color.darkgray));
			}
		} 

		
		return convertview;
	}
	private static class ViewHolder {
		public TextView type, content;

	}
}
