/*
 * Shows one row per prescription with the drug name, quantity, size and unit, reusing recycled
 * rows through a holder stored in the view's tag. Rows whose drug id is nonzero also show a
 * description text and icon. Tapping the description text starts DrugDescriptionActivity with that
 * id. Positions beyond the list are reported as disabled.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.entity.Prescription;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.android.doctor.activity.DrugDescriptionActivity;
import com.quarator.emr.client.android.R;

import java.util.List;

public class MedicationReminderListAdapter extends BaseAdapter {

		private List<Prescription> mReminderList;

		private Context context;

		public ImageLoader imageLoader;
		

		public MedicationReminderListAdapter(Context ctx,
				List<Prescription> reminderList) {
			mReminderList = reminderList;
			context = ctx;

		}
		
		public int getCount() {
			return mReminderList != null ? mReminderList.size() : 0;
		}

		public Object getItem(int position) {
			return mReminderList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final Prescription prescription = mReminderList.get(position);
			ViewHolder holder;

			// A new row's holder is filled here but only attached to the view at the end of the
			// method, after binding; a recycled row already carries its holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listitem_reminder, null);

				holder = new ViewHolder();
				holder.tvMedName = (TextView) convertView.findViewById(R.id.tvmedname);
				holder.tvTimes = (TextView) convertView.findViewById(R.id.tvtimes);
				holder.tvAmount = (TextView) convertView.findViewById(R.id.tvamount);
				holder.tvUnit = (TextView) convertView.findViewById(R.id.tvunit);
				holder.tvDesc = (TextView)convertView.findViewById(R.id.tvdesc);
				holder.ivDesc = (ImageView)convertView.findViewById(R.id.ivdesc);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvMedName.setText(prescription.getDrugName());
			// Appending "" turns the numbers into strings; an int passed directly to setText would
			// be looked up as a string resource id.
			holder.tvTimes.setText(prescription.getQuantity()+"");
			holder.tvAmount.setText(prescription.getSize()+"");
			holder.tvUnit.setText(prescription.getDrugunit());
			// A drug id of 0 hides both the description text and its icon.
			holder.tvDesc.setVisibility(prescription.getDrugID() == 0 ? View.GONE:View.VISIBLE);
			holder.ivDesc.setVisibility(prescription.getDrugID() == 0 ? View.GONE:View.VISIBLE);
			// A fresh listener is set on every bind, so a recycled row always opens the
			// prescription it currently shows.
			holder.tvDesc.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					int drugId = prescription.getDrugID();
					if(drugId != 0){
						Intent intent = new Intent();
						// The drug id travels to DrugDescriptionActivity under the "drugid" extra.
						intent.putExtra("drugid", drugId);
						intent.setClass(context, DrugDescriptionActivity.class);
						context.startActivity(intent);
					}
				}
				
			});
			convertView.setTag(holder);
			return convertView;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Positions beyond the list are disabled; because areAllItemsEnabled returns false,
		 * ListView checks each position.
		 */
		public boolean isEnabled(int position) {
			return (position >= mReminderList.size() ? false : true);
		}

		private class ViewHolder {
			public TextView tvMedName;
			public TextView tvTimes;
			public TextView tvAmount;
			public TextView tvUnit;
			public TextView tvDesc;
			public ImageView ivDesc;
		}
}
