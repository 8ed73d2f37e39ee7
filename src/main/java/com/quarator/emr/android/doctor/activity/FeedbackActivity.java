/*
 * Collects free-text feedback and posts it to the server. One shared click listener sends the back
 * button to finish and the submit button to submitChange. submitChange checks that the text is not
 * blank and the network is up, shows a progress dialog, disables submit and starts
 * SubmitFeedbackTask. The task fills a Feedback with the signed-in user's first name and cell
 * phone when a session user exists, sends it through RestClient off the main thread, and hands the
 * RestResult to handleSubmit. handleSubmit re-enables submit and either shows a success message
 * and closes, or shows a failure alert.
 */
package com.quarator.emr.android.doctor.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.Feedback;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

public class FeedbackActivity extends BaseActivity
{
	/**
	 * 返回按钮。
	 */
	private Button mBackButton;
	/**
	 * 提交完成按钮。
	 */
	private Button mSubmitButton;
	
	/**
	 * 反馈内容输入框。
	 */
	private EditText mContent;
	
	/**
	 * Switching on the view ID lets both buttons share one listener.
	 */
	View.OnClickListener mListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnback:
					back();
					break;
				case R.id.feedback_btn_submit:
					FlurryAgent.logEvent("点击用户反馈提交按钮");
					submitChange();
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

		setContentView(R.layout.activity_feedback);

		mBackButton = (Button)findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		
		mSubmitButton = (Button)findViewById(R.id.feedback_btn_submit);
		mSubmitButton.setOnClickListener(mListener);
		
		mContent = (EditText)findViewById(R.id.feedback_edit_content);


	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	protected void back()
	{
		finish();
	}

	public boolean isFeedbackValid()
	{
		boolean valid = true;
		String content = mContent.getText().toString().trim();
		if (content.length() == 0)
		{
			// Warns the user as a side effect, so callers only need the returned flag.
			showAlert("请输入反馈内容！");
			valid = false;
		}
		return valid;
	}
	
	protected void submitChange()
	{
		if (isFeedbackValid())
		{
			if (!NetworkHelper.isNetworkConnected(getApplicationContext()))
			{
				showNetSettingDialog();
			}
			else
			{
				// The subject is always empty; only the content is typed by the user.
				String subject = "";
				String content = mContent.getText().toString().trim();
				startProgressDialog(getString(R.string.process_loading_msg));
				// Stays disabled until handleSubmit runs, so repeated taps cannot start a second
				// upload.
				mSubmitButton.setEnabled(false);
				new SubmitFeedbackTask().execute(subject,content);
			}
		}
	}
	
	private void handleSubmit(RestResult restResult)
	{
		stopProgressDialog();
		mSubmitButton.setEnabled(true);
		if (restResult.getResult() == true)
		{
			ShowMessage(getString(R.string.str_feedback_submit_success));
			finish();
		}
		else
		{
			showAlert(R.string.str_feedback_submit_fail);
		}
	}
	
	
	private class SubmitFeedbackTask extends AsyncTask<String, String, RestResult>
    {
        @Override
        protected RestResult doInBackground(String... params)
        {
        	Feedback feedback = new Feedback();
        	Long lastLoginUserId = SessionManager.getInstance(FeedbackActivity.this).getSession().getUserId();
    		// NO_USER means no one is signed in; name and contact are then sent as empty strings.
    		// If a user exists but has no stored profile, name and contact are left unset.
    		if (lastLoginUserId.longValue() != SessionManager.NO_USER)
    		{
    			User.UserProfileFull entity = UserDataManager.getInstance(FeedbackActivity.this).GetUserProfile();
    			if (entity != null)
    			{
    				feedback.setName(entity.firstName);
    				feedback.setContact(entity.phonecell);
    			}
    		}
    		else
    		{
    			feedback.setName("");
				feedback.setContact("");
    		}
    		feedback.setUserType(Feedback.USER_TYPE_DOCTOR);
        	// params arrive in the order passed to execute: subject first, then content.
        	feedback.setSubject(params[0]);
        	feedback.setFeedback(params[1]);
            return RestClient.createFeedback(feedback);
        }

        @Override
        protected void onPostExecute(RestResult restResult)
        {
        	handleSubmit(restResult);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动用户反馈");
	}

	@Override
	protected void onStop() {
		super.onStop();
		 FlurryAgent.onEndSession(this);
	}
}
