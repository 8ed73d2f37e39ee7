/*
 * Base chat-screen activity that tells the chat SDK's manager each time an activity resumes.
 */
package com.quarator.emr.android.doctor.easemob.activity;

import android.support.v4.app.FragmentActivity;

import com.easemob.chat.EMChatManager;

public class BaseActivity extends FragmentActivity{
    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager.getInstance().activityResumed();
    }
}
