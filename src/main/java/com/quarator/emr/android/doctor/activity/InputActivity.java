/*
 * Edits eight numeric measurements that arrive as string extras and go back as string extras under
 * the same keys. onCreate binds the fields, then prefills them from the launching Intent. The done
 * button runs checkDataValid, which parses the text into a Record, checks ranges and shows every
 * failure in one toast. Only on success does it return the texts with result code 5 and finish.
 * Cancel finishes without setting a result.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.client.android.R;

public class InputActivity extends Activity {

	private EditText mTC;
	private EditText mTG;
	private EditText mHDLC;
	private EditText mLDLC;
	private EditText mFPG;
	private EditText mHP;
	private EditText mLP;
	private EditText mHR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);

		initControls();
		Intent i = getIntent();
		loadIntentData(i);
	}

	/**
	 * A field is left empty when Utils.str2long of its extra gives 0; otherwise the raw extra text
	 * is shown unchanged, so zero values appear as blank fields rather than "0".
	 */
	private void loadIntentData(Intent i) {
		mHP.setText(Utils.str2long(i.getStringExtra("hp")) == 0 ? ""
				: i.getStringExtra("hp"));
		mLP.setText(Utils.str2long(i.getStringExtra("lp")) == 0 ? ""
				: i.getStringExtra("lp"));
		mHR.setText(Utils.str2long(i.getStringExtra("hr")) == 0 ? ""
				: i.getStringExtra("hr"));
		mTG.setText(Utils.str2long(i.getStringExtra("tg")) == 0 ? ""
				: i.getStringExtra("tg"));
		mTC.setText(Utils.str2long(i.getStringExtra("tc")) == 0 ? ""
				: i.getStringExtra("tc"));
		mLDLC.setText(Utils.str2long(i.getStringExtra("ldlc")) == 0 ? ""
				: i.getStringExtra("ldlc"));
		mHDLC.setText(Utils.str2long(i.getStringExtra("hdlc")) == 0 ? ""
				: i.getStringExtra("hdlc"));
		mFPG.setText(Utils.str2long(i.getStringExtra("fpg")) == 0 ? ""
				: i.getStringExtra("fpg"));
	}

	/**
	 * etv1 to etv8 map in order to the keys hp, lp, hr, tg, tc, ldlc, hdlc and fpg; the prefill
	 * and the returned result both use these same keys.
	 */
	private void initControls() {
		mHP = (EditText) findViewById(R.id.etv1);
		mHP.setEnabled(true);
		mLP = (EditText) findViewById(R.id.etv2);
		mLP.setEnabled(true);
		mHR = (EditText) findViewById(R.id.etv3);
		mHR.setEnabled(true);
		mTG = (EditText) findViewById(R.id.etv4);
		mTG.setEnabled(true);
		mTC = (EditText) findViewById(R.id.etv5);
		mTC.setEnabled(true);
		mLDLC = (EditText) findViewById(R.id.etv6);
		mLDLC.setEnabled(true);
		mHDLC = (EditText) findViewById(R.id.etv7);
		mHDLC.setEnabled(true);
		mFPG = (EditText) findViewById(R.id.etv8);
		mFPG.setEnabled(true);

		Button btnDone = (Button) findViewById(R.id.btndone);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (checkDataValid()) {
					Intent data = new Intent();
					data.putExtra("hp", mHP.getText().toString());
					data.putExtra("lp", mLP.getText().toString());
					data.putExtra("hr", mHR.getText().toString());
					data.putExtra("tg", mTG.getText().toString());
					data.putExtra("tc", mTC.getText().toString());
					data.putExtra("ldlc", mLDLC.getText().toString());
					data.putExtra("hdlc", mHDLC.getText().toString());
					data.putExtra("fpg", mFPG.getText().toString());
					// Result code 5 is not RESULT_OK, so the caller has to compare against 5 to
					// pick up the returned extras.
					setResult(5, data);
					finish();
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btncancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	/**
	 * Each empty or zero field is stored as 0, which the pressure and glucose checks treat as not
	 * entered and skip. Messages are appended rather than replaced, so several failures show
	 * together in one toast.
	 */
	private boolean checkDataValid() {
		String msg = "";
		boolean result = true;
		Record record = new Record();

		String text = mHP.getText().toString();

		if (Utils.str2long(text.trim()) != 0) {
			record.setBPS((int) Utils.str2long(text.trim()));
		} else
			record.setBPS(0);

		text = mLP.getText().toString();
		if (Utils.str2long(text.trim()) != 0) {
			record.setBPD((int) Utils.str2long(text.trim()));
		} else
			record.setBPD(0);

		text = mHR.getText().toString();
		if (Utils.str2long(text.trim()) != 0) {
			record.setPulse((int) Utils.str2long(text.trim()));
		} else
			record.setPulse(0);

		text = mTG.getText().toString();
		// The float fields are parsed only when Utils.str2long of the trimmed text is nonzero;
		// otherwise they are stored as 0.0f.
		if (Utils.str2long(text.trim()) != 0) {
			record.setTg(Float.valueOf(text));
		} else
			record.setTg(0.0f);

		text = mTC.getText().toString();
		if (Utils.str2long(text.trim()) != 0) {
			record.setTc(Float.valueOf(text));
		} else
			record.setTc(0.0f);

		text = mLDLC.getText().toString();
		if (Utils.str2long(text.trim()) != 0) {
			record.setLdl_c(Float.valueOf(text));
		} else
			record.setLdl_c(0.0f);

		text = mHDLC.getText().toString();
		if (Utils.str2long(text.trim()) != 0) {
			record.setHdl_c(Float.valueOf(text));
		} else
			record.setHdl_c(0.0f);

		text = mFPG.getText().toString();
		if (Utils.str2long(text.trim()) != 0) {

			record.setBloodSugar(Float.valueOf(text));
		} else
			record.setBloodSugar(0.0f);

		// Runs before the range checks and assigns msg instead of appending, so its message is
		// always the first line when present; for example, 80 in the first field and 120 in the
		// second trigger it.
		if (record.getBPS() < record.getBPD()) {
			msg = "舒张压不应当大于收缩压，请检查输入内容。\n";
			result = false;
		}

		// Example: 250 in the first field adds the 60 to 220 message, while a blank field is
		// stored as 0 and skips this check.
		if (record.getBps() != 0
				&& (record.getBps() < 60 || record.getBps() > 220)) {

			msg += "收缩压的允许输入范围为60 -- 220。\n";
			result = false;
		}
		if (record.getBpd() != 0
				&& (record.getBpd() < 40 || record.getBpd() > 120)) {

			msg += "舒张压的允许输入范围为40 -- 120。\n";
			result = false;
		}
		// These four checks have no zero exemption, but 0 lies inside 0 to 30, so empty fields
		// still pass.
		if ( ( record.getTg() < 0 ) || (record.getTg() > 30) ) {

			msg += "血甘油三酯的允许输入范围为0 -- 30。\n";
			result = false;
		}
		if ( ( record.getTc() < 0 ) || (record.getTc() > 30) ) {

			msg += "血总胆固醇的允许输入范围为0 -- 30。\n";
			result = false;
		}
		if ( ( record.getLdl_c() < 0 ) || (record.getLdl_c() > 30) ) {

			msg += "血低密度脂蛋白胆固醇的允许输入范围为0 -- 30。\n";
			result = false;
		}
		if (  (  record.getHdl_c() <  0 )  ||  (record.getHdl_c() > 30) ) {

			msg += "血高密度脂蛋白胆固醇的允许输入范围为0 -- 30。\n";
			result = false;
		}

		// A stored value of 0.3 or 28 fails; 0 is treated as not entered and passes.
		if ( record.getBloodSugar() != 0.0f  && ( ( record.getBloodSugar() < 0.5 ) || (record.getBloodSugar() > 27.7f) )  ) {

			msg += "空腹血糖的允许输入范围为0.5 -- 27.7。\n";
			result = false;
		}

		if (!result)
			showAlert(msg);

		return result;
	}

	public void showAlert(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

}
