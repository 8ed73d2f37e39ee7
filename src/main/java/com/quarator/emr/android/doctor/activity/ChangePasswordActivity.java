/*
 * Lets a signed-in user change their password by entering the old and new passwords and submitting
 * them to the server. A submit click checks the fields, checks the network, then shows a progress
 * dialog and starts a background task with the user id and both trimmed passwords. The task's
 * result comes back on the UI thread, where the progress dialog is closed and either an error
 * alert or a success dialog is shown. Confirming the success dialog logs the user out and opens
 * the login screen. Analytics sessions are opened in onStart and closed in onStop.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.entity.Result;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.Check;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

public class ChangePasswordActivity extends BaseActivity {
    private Button mBackButton;
    private Button mSubmitButton;
    private EditText mOldPassword;
    private EditText mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        mBackButton = (Button)findViewById(R.id.btnback);
        // Both buttons share one listener, which tells them apart by view id.
        mBackButton.setOnClickListener(mListener);
        mSubmitButton = (Button)findViewById(R.id.changepwd_btn_submit);
        mSubmitButton.setOnClickListener(mListener);
        mOldPassword = (EditText)findViewById(R.id.changepwd_edit_old_password);
        mPassword = (EditText)findViewById(R.id.changepwd_edit_pwd);
    }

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

    protected void back() {
        finish();
    }

    View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks from views with any other id are ignored.
            switch (v.getId()) {
                case R.id.btnback:
                    back();
                    break;
                case R.id.changepwd_btn_submit:
                    changePassword();
                    break;
            }
        }
    };

    protected void changePassword() {
        FlurryAgent.logEvent("点击修改密码保存按钮");
        // Nothing is sent unless validation passes, and validation has already shown its own alert
        // on failure.
        if (isInfoValid()) {
            if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
                showNetSettingDialog();
            } else {
                // The id comes from the stored session, so this assumes a user is signed in.
                String userID = Long.toString(SessionManager
                        .getInstance(this).getSession().getUserId());
                String oldPassword = mOldPassword.getText().toString().trim();
                String newPassword = mPassword.getText().toString().trim();
                startProgressDialog(getString(R.string.process_loading_msg));
                // The task reads its arguments by position, so the order id, new password, old
                // password must match how doInBackground builds the UserSecure.
                new ChangePasswordTask().execute(userID, newPassword, oldPassword);
            }
        }

    }

    /**
     * Checks stop at the first failure and show one alert: old password empty, then new password
     * empty, then new password rejected by Check.checkPassword. Because values are trimmed, input
     * of only spaces counts as empty.
     */
    public boolean isInfoValid() {
        boolean valid = false;

        String oldpassword = mOldPassword.getText().toString().trim();
        if (oldpassword.equals("")) {
            showAlert(R.string.old_password_empty);
        } else {
            String password = mPassword.getText().toString().trim();
            if (password.equals("")) {
                showAlert(R.string.pwd_empty);
            } else {
                password = mPassword.getText().toString().trim();
                if (!Check.checkPassword(password)) {
                    showAlert(R.string.pwd_invalid);
                } else {
                    valid = true;
                }
            }
        }

        return valid;
    }

    private class ChangePasswordTask extends AsyncTask<String, String, RestResult> {

        @Override
        protected RestResult doInBackground(String... params) {
            // params[0] is the numeric user id as a string, as built in changePassword, so parsing
            // it back cannot fail for that caller.
            long id = Long.parseLong(params[0]);
            User.UserSecure user = new User.UserSecure(id, "", params[1], params[2], "", "");

            return RestClient.changePasswordWithOldpassword(user);
        }

        @Override
        protected void onPostExecute(RestResult result) {
            handleChangePassword(result);
        }

    }

    private void handleChangePassword(RestResult restResult) {
        // The progress dialog opened before the task started is closed before any result is shown.
        stopProgressDialog();

        if (restResult.getResult() == true) {
            Result result = (Result) restResult.getRestEntity();
            // On success the dialog is shown only when the response carries an entity; if the
            // entity is null, nothing further appears.
            if (result != null) {
                showChangePasswordResult(getString(R.string.changepwd_sucess_and_relogin));
            }

        } else {
            showAlert(restResult.getMsgID());
        }

    }

    private void showChangePasswordResult(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The session is cleared before the login screen opens, so the user must
                        // sign in again with the new password.
                        BykApplication.getInstance().Logout();
                        Intent mIntent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                        startActivity(mIntent);

                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This session start is paired with the end call in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("启动修改密码");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
