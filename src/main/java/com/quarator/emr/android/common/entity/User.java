/*
 * Groups the doctor account payloads as nested classes. LoginUser, RegisterUser and UserSecure are
 * request bodies whose fields are set only in constructors and serialized by name. Pin is an empty
 * answer entity, and UserProfileFull is both read and written through the profile routes. The
 * outer class has no members of its own.
 */
package com.quarator.emr.android.common.entity;

/** The account entities of a doctor. */
public class User {

	/** Login by cellphone number and password. */
	public static class LoginUser {

		private String username;
		private String password;

		public LoginUser(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	/** A new account: cellphone number, password and the SMS code sent to that phone. */
	public static class RegisterUser {

		private String cellphone;
		private String password;
		private String verifyCode;

		public RegisterUser(String cellphone, String password, String verifyCode) {
			this.cellphone = cellphone;
			this.password = password;
			this.verifyCode = verifyCode;
		}
	}

	/** Answer to a request for an SMS code (the code itself goes only to the phone). */
	public static class Pin {
	}

	/**
	 * A password change: by user id and old password, or (for a forgotten password) by
	 * cellphone and SMS code.
	 */
	public static class UserSecure {

		private long id;
		private String cellphone;
		private String newPassword;
		private String oldPassword;
		private String pin;
		private String email;

		/**
		 * Stores all six values as given, nulls included, and does not check which of the two
		 * forms the filled fields make up.
		 */
		public UserSecure(long id, String cellphone, String newPassword, String oldPassword,
				String pin, String email) {
			this.id = id;
			this.cellphone = cellphone;
			this.newPassword = newPassword;
			this.oldPassword = oldPassword;
			this.pin = pin;
			this.email = email;
		}
	}

	/** A doctor's full profile. */
	public static class UserProfileFull {

		/**
		 * The fields are public, so screens edit them directly before the whole object is sent
		 * back with PUT /api/users/{id}/profile, where this id fills the path.
		 */
		public long id;
		public String firstName;
		public String phonecell;
		public String email;
		/** Hospital. */
		public String organization;
		public String department;
		public String title;
		/** Qualification certificate number. */
		public String upin;
		/** Practising certificate number. */
		public String stateLicenseNumber;
		public String specialty;
		public String treatDisease;
		public String info;
		private String avatarUrl;
		/** The doctor's document categories as a JSON array string, e.g. ["体格检查","主诉"]. */
		private String groups;
		/**
		 * Has no setter, so only the server's JSON fills it.
		 */
		private String qrCodeUrl;

		public String getAvatarUrl() {
			return avatarUrl;
		}

		public void setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}

		public String getGroups() {
			return groups;
		}

		public void setGroups(String groups) {
			this.groups = groups;
		}

		public String getQRCodeUrl() {
			return qrCodeUrl;
		}
	}
}
