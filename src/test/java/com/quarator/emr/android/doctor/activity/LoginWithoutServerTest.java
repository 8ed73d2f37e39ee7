/*
 * Runs the login screen with no TestServer rule, so nothing answers the login request. An empty
 * account is rejected on the screen before any request. Once an account is filled in, the request
 * fails and the network error alert shows.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;

import com.quarator.emr.android.doctor.UserSteps;

/** Logging in while the record server cannot be reached (no server is started here). */
@RunWith(RobolectricTestRunner.class)
public class LoginWithoutServerTest {

	@Test
	public void anEmptyAccountIsAskedForAndAnUnreachableServerIsANetworkFailure() throws Exception {
		Activity login = UserSteps.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		UserSteps.act(login, "login_edit_pwd=pass12");
		UserSteps.act(login, "login_btn_login");
		assertEquals("请输入账号", UserSteps.alert(1000));
		UserSteps.act(login, "login_edit_account=13800000031");
		UserSteps.act(login, "login_btn_login");
		// The longer timeout allows for the failed connection attempt.
		assertEquals("网络连接失败，请检查网络", UserSteps.alert(5000));
	}
}
