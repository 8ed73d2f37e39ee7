/*
 * Receives the push service's callbacks and turns each into one call on a newly created
 * MessageService. A successful bind passes on the user and channel ids, and a failed bind is
 * ignored. A pass-through message is parsed as JSON into a command name and its string arguments.
 * An opened notification passes on its title, description and custom content.
 */
package com.quarator.emr.android.doctor.broadcastreciever;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.quarator.emr.android.doctor.service.MessageService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Hands what the push service sends to MessageService: the bind result (registered on the record
 * server), pass-through messages and opened notifications. A pass-through message is a command in
 * JSON, {"command":"CMD_FOLLOW_CHANGED","args":["<user id>", ...]}, whose first argument is the
 * user it is meant for (MessageService.PushCommand names the commands).
 */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appId, String userId,
			String channelId, String requestId) {
		if (errorCode == PushConstants.ERROR_SUCCESS) {
			new MessageService(context).handleBindResult(userId, channelId);
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContent) {
		try {
			JSONObject json = new JSONObject(message);
			// The args array is optional, and a missing one gives an empty argument list; a
			// missing "command" throws, and the message is only logged.
			JSONArray list = json.optJSONArray("args");
			ArrayList<String> args = new ArrayList<String>();
			for (int i = 0; list != null && i < list.length(); i++) {
				args.add(list.getString(i));
			}
			new MessageService(context).handlePushCommand(json.getString("command"), args);
		} catch (JSONException e) {
			// Any JSON error drops the whole message, so no command runs for it.
			Log.w("PushReceiver", "not a push command: " + message);
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContent) {
		new MessageService(context).handlePushNotification(title, description, customContent);
	}
}
