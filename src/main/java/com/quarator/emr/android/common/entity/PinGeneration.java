/*
 * Body of POST /api/pins; both fields are serialized to JSON by name, so the class needs no
 * getters.
 */
package com.quarator.emr.android.common.entity;

/** Request for an SMS verification code. */
public class PinGeneration {

	private String cellphone;
	/** true when the code is for resetting a forgotten password, false for registering. */
	private boolean resetPassword;

	public PinGeneration(String cellphone, boolean resetPassword) {
		this.cellphone = cellphone;
		this.resetPassword = resetPassword;
	}
}
