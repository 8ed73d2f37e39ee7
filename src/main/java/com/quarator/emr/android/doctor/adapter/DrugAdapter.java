/*
 * Shows each drug entity's name in a single-text row, reusing recycled row views through a holder
 * kept in the view's tag.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DrugEntity;
import com.quarator.emr.client.android.R;

import java.util.List;

public class DrugAdapter extends BaseAdapter {

	private List<DrugEntity> mDrugs;
	private Context mContext;
	
	public DrugAdapter(Context context,List<DrugEntity> entities){
		this.mContext = context;
		this.mDrugs = entities;
	}
	
	@Override
	public int getCount() {
		// Assumes the list is non-null.
		return mDrugs.size();
	}

	@Override
	public Object getItem(int position) {
		return mDrugs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		DrugEntity de = (DrugEntity) this.getItem(position);
		
		// Only a new row is inflated and tagged; a recycled row already carries its holder and
		// only gets new text.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_drug, null);
			TextView tvDrugName = (TextView) convertView.findViewById(R.id.tvdrugname);
			holder = new ViewHolder();
			holder.tvDrug = tvDrugName;
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvDrug.setText(de.getName());
		return convertView;
	}
	
	private class ViewHolder{
		public TextView tvDrug;
	}

}
