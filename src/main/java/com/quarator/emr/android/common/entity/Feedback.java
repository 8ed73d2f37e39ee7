/*
 * A feedback form filled in through setters only: userType (such as USER_TYPE_DOCTOR), sender
 * name, contact, subject and text. Nothing in the class reads these values back.
 */
package com.quarator.emr.android.common.entity;

/** User feedback about the app. */
public class Feedback {

	public static final String USER_TYPE_DOCTOR = "doctor";

	private String userType;
	private String name;
	private String contact;
	private String subject;
	private String feedback;

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}
}
