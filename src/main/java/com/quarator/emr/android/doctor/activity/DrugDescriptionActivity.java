/*
 * Shows one drug's details for reading only. onCreate wires the back button and reads the int
 * extra "drugid": it loads that drug, or closes at once when the extra is missing.
 * loadDrugDescription asks SystemDataManager for matching drugs, takes the first one and copies
 * each of its text fields into its own TextView.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.DrugEntity;
import com.quarator.emr.android.common.data.SystemDataManager;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * 该界面用于显示药品描述信息。
 *
 */
public class DrugDescriptionActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drugdesc);
		
		// 设定返回按钮。
		Button btnBack = (Button)findViewById(R.id.btnback);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// -1 is the fallback when the extra is absent, so only IDs of 0 or more are loaded; for
		// example, an intent without "drugid" gives -1, fails the > -1 test, and the screen
		// finishes.
		int drugID = getIntent().getIntExtra("drugid", -1);
		if (drugID > -1)
		{
			loadDrugDescription(drugID);
		}
		else
		{
			finish();
		}
	}
	
	/**
	 * 加载药品明细。
	 * @param drugID 药品标识。
	 */
	private void loadDrugDescription(int drugID)
	{
		List<DrugEntity> drugs = SystemDataManager.getInstance(this).SearchDrugByID(drugID);
		// An unknown ID gives an empty list here, and the screen then stays open with the layout's
		// default texts. If several drugs share the ID, only the first is shown.
		if (drugs.size() > 0)
		{
			DrugEntity de = drugs.get(0);
			
			TextView tv = (TextView)findViewById(R.id.tvtitle);
			// The drug name fills both the header and the name row.
			tv.setText(de.getName());
			
			tv = (TextView)findViewById(R.id.tvdname);
			tv.setText(de.getName());
			
			tv = (TextView)findViewById(R.id.tvqcode);
			tv.setText(de.getCode());
			
			tv = (TextView)findViewById(R.id.tvmanufacturer);
			tv.setText(de.getManufacturer());
			
			tv = (TextView)findViewById(R.id.tvcategory);
			tv.setText(de.getCategory());

			tv = (TextView)findViewById(R.id.tvindication);
			tv.setText(de.getIndication());
			
			tv = (TextView)findViewById(R.id.tvcomposition);
			tv.setText(de.getComposition());
			
			tv = (TextView)findViewById(R.id.tvpack);
			tv.setText(de.getPack());
			
			tv = (TextView)findViewById(R.id.tvdirection);
			tv.setText(de.getDirection_for_use());//用法用量
			
			tv = (TextView)findViewById(R.id.tvareaction);
			tv.setText(de.getAdverse_reaction());//不良反应
			
			tv = (TextView)findViewById(R.id.tvwarning);
			tv.setText(de.getWarning());//注意事项
			
			tv = (TextView)findViewById(R.id.tvcindication);
			tv.setText(de.getContraindication());//禁忌
			
			tv = (TextView)findViewById(R.id.tvpregnant);
			tv.setText(de.getPregnant());
			
			tv = (TextView)findViewById(R.id.tvkid);
			tv.setText(de.getKid());//儿童用药
			
			tv = (TextView)findViewById(R.id.tvsenior);
			tv.setText(de.getOld_people());//老年用药
			
			tv = (TextView)findViewById(R.id.tvinteraction);
			tv.setText(de.getDrug_interaction());//药物相互作用
		}
	}
}
