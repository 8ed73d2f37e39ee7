/*
 * A JUnit rule that starts the RecordServer on its default port before each test and stops it
 * after, so each test begins with a new server. call is the one HTTP path: smsCode and register
 * use it, and tests use it directly for the sim routes. Since the port is fixed, a second running
 * server would fail to bind.
 */
package com.quarator.emr.android.doctor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.rules.ExternalResource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import recordserver.RecordServer;

/**
 * The record server stand-in for one test, on the port of the app's server_url setting, with the
 * few calls a test makes for what happens outside the app (its /sim/ routes) and for an account.
 */
public class TestServer extends ExternalResource {
	private RecordServer server;

	@Override
	protected void before() throws Throwable {
		server = RecordServer.start(RecordServer.DEFAULT_PORT);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Sends a JSON body (null for a GET) to a route and returns the answer's envelope. */
	public JsonObject call(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ RecordServer.DEFAULT_PORT + "/" + path).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = c.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		// Error statuses are read from the error stream, so a failed call still returns the
		// server's envelope.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// The "\\A" delimiter makes the whole body one token, and an empty body parses as "{}".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return new JsonParser().parse(s.hasNext() ? s.next() : "{}").getAsJsonObject();
	}

	/** The last SMS code the server sent to a phone. */
	public String smsCode(String phone) throws Exception {
		return call("GET", "sim/sms?phone=" + phone, null).getAsJsonObject("entity").get("code").getAsString();
	}

	/** Registers a doctor's account as the register screen does, with the SMS code it gets. */
	public void register(String phone, String password) throws Exception {
		// The pins request makes the server issue an SMS code, which smsCode reads back before the
		// user is created, so the two calls keep this order.
		call("POST", "api/pins", "{\"cellphone\":\"" + phone + "\",\"resetPassword\":false}");
		call("POST", "api/users", "{\"cellphone\":\"" + phone + "\",\"password\":\"" + password
				+ "\",\"verifyCode\":\"" + smsCode(phone) + "\"}");
	}
}
