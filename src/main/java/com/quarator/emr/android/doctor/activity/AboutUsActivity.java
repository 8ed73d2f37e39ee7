/*
 * Shows the about screen: a version line made from the app name text followed by the version name
 * from the application's local version info, a back button, and a privacy link. A single click
 * listener dispatches on the clicked view's id: back finishes the activity and privacy opens
 * AgreementActivity. An analytics session is opened in onStart and closed in onStop, so each
 * visible period counts as one session.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

public class AboutUsActivity extends BaseActivity {
    private Button mBackButton;
    private TextView mPrivacy;
    private TextView mVersionCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        this.mBackButton = (Button) findViewById(R.id.btnback);
        // mListener is a field initializer, so it is already set when onCreate runs even though it
        // is declared further down.
        this.mBackButton.setOnClickListener(this.mListener);
        this.mVersionCode = (TextView) findViewById(R.id.about_version_code);
        // The CharSequence from getText is joined to the version name as a String with no
        // separator, so a name "X" and version "1.2" show as "X1.2", and any styling in the
        // resource text is lost.
        this.mVersionCode.setText(getText(R.string.app_name) + getBykApplication().getLocalVersion().getVersionName());
        this.mPrivacy = (TextView) findViewById(R.id.terms_of_privacy_btn);
        this.mPrivacy.setOnClickListener(this.mListener);
    }

    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from views with any other id fall to default and are ignored.
            switch (v.getId()) {
                case R.id.btnback:
                    AboutUsActivity.this.back();
                    return;
                case R.id.terms_of_privacy_btn:
                    AboutUsActivity.this.showPrivacy();
                    return;
                default:
                    return;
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

    protected void showPrivacy() {
        Intent mIntent = new Intent(this, AgreementActivity.class);
        startActivity(mIntent);
    }

    protected void back() {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, including a return from the agreement screen, so the event is
        // logged each time the screen becomes visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("启动关于我们");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
