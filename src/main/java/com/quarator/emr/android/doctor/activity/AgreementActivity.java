/*
 * Shows a text read in full from the app's assets, or a fallback message when it cannot be read or
 * is blank, with a back button that closes the screen. Each start and stop of the screen opens and
 * closes an analytics session.
 */
package com.quarator.emr.android.doctor.activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

/**
 * Shows the user agreement shipped with the app (assets/agreement.txt). Opened without extras
 * from RegisterActivity (license link) and AboutUsActivity (privacy terms); returns no result.
 */
public class AgreementActivity extends BaseActivity {
	/** The agreement text in the APK's assets, UTF-8. */
	static final String AGREEMENT_ASSET = "agreement.txt";

	private Button mBackButton;
	private TextView mAgreementText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		mAgreementText = (TextView) findViewById(R.id.agreement_text);

		String text = readAgreement();
		// Whitespace-only text is treated the same as unreadable text.
		if (text == null || text.trim().length() == 0) {
			mAgreementText.setText("用户协议暂时无法显示，请稍后再试。");
		} else {
			mAgreementText.setText(text);
		}
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				back();
				break;
			default:
				break;
			}
		}
	};

	/** The agreement text, or null when the asset cannot be read. */
	private String readAgreement() {
		InputStream is = null;
		// The whole asset is collected in memory and decoded as UTF-8; any IOException along the
		// way gives null.
		try {
			is = getAssets().open(AGREEMENT_ASSET);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.CopyStream(is, os);
			return new String(os.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed on both paths; a failure to close is ignored because the result
			// is already decided.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	protected void back() {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started in onStart and ended in onStop, so the session spans the time the screen is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动用户协议");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
