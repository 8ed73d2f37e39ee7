/*
 * Shows the audit information that ValidateActivity cached in ConfigurationManager in a read-only
 * text field. From here the doctor can leave, or close this screen and open ValidateActivity to
 * resubmit.
 */
package com.quarator.emr.android.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

public class ValidateInfoActivity extends BaseActivity {
    private Button mBackButton;
    private Button mReturnButton;
    private Button mSubmitButton;
    private EditText mInfo;
    View.OnClickListener mListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.btnback:
                finish();
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_audit:
                FlurryAgent.logEvent("点击用户信息提交修改按钮");
                audit();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_info);

        mBackButton = (Button) findViewById(R.id.btnback);
        mBackButton.setOnClickListener(mListener);

        mSubmitButton = (Button) findViewById(R.id.btn_audit);
        mSubmitButton.setOnClickListener(mListener);

        mReturnButton = (Button) findViewById(R.id.btn_return);
        mReturnButton.setOnClickListener(mListener);

        mInfo = (EditText) findViewById(R.id.et_info);
        // The audit result must already be cached by ValidateActivity.handleGetUserAuditState. An
        // empty info string is replaced with a placeholder so the field is never blank.
        String info = ConfigurationManager.getInstance(getApplicationContext())
                .GetUserAuditResult().getInfo();
        if (info.length()==0)
            info = "无";
        mInfo.setText(info);
        // These three calls together make the EditText a display-only field: no cursor and no
        // focus by touch or keyboard.
        mInfo.setCursorVisible(false);
        mInfo.setFocusable(false);
        mInfo.setFocusableInTouchMode(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * The activity finishes before starting ValidateActivity, so pressing back there does not
     * return to this screen.
     */
    private void audit()
    {
        finish();
        Intent mIntent = new Intent(ValidateInfoActivity.this,
                ValidateActivity.class);
        startActivity(mIntent);
    }
}
