/*
 * A patient profile with formatting helpers. The name and username getters never return null, and
 * getGenderName maps the stored gender code to a display label. getAge derives whole years from
 * the birthday string against today. Numeric and flag fields are plain values that stay 0 or false
 * when never set.
 */
package com.quarator.emr.android.common.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** A patient's profile. Days are "yyyy-MM-dd" strings, weight in kg, height in cm (0 = unknown). */
public class PatientFull extends BaseEntity {

	private long id;
	/** The doctor who keeps this patient; 0 for a patient followed through the server. */
	private long providerId;
	/**
	 * The "" default covers a new object, but setFirstName(null) can still store null, hence the
	 * check in the getter.
	 */
	private String firstName = "";
	private String lastName;
	/** Account name; "" when the patient has none. */
	private String username = "";
	private String avatarUrl;
	/** "male", "female" or "". */
	private String gender;
	private String birthday;
	private String visitingTime;
	private String phonecell;
	/** Hospital or case number. */
	private String externalID;
	private boolean favorite;
	private long createTime;
	private float weight;
	private float height;
	private boolean smoking;
	private boolean diabetes;

	public long getId() {
		return id;
	}

	public long getProviderId() {
		return providerId;
	}

	public void setProviderID(long providerId) {
		this.providerId = providerId;
	}

	/** Never null. */
	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		// lastName has no default, so this guard alone keeps the result non-null.
		return lastName == null ? "" : lastName;
	}

	/** Never null. */
	public String getUsername() {
		return username == null ? "" : username;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/** "男", "女" or "". */
	public String getGenderName() {
		// Calling equals on the constant tolerates a null gender, which then maps to "".
		if ("male".equals(gender)) {
			return "男";
		}
		if ("female".equals(gender)) {
			return "女";
		}
		return "";
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/** Age in whole years from the birthday, such as "45岁"; "" when the birthday is unknown. */
	public String getAge() {
		if (birthday == null) {
			return "";
		}
		Calendar born = Calendar.getInstance();
		try {
			// Lenient parse in the default time zone; text that does not start with a "yyyy-MM-dd"
			// date makes getAge return "".
			born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(birthday));
		} catch (ParseException e) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		// Takes the year difference first, then subtracts one if today's day-of-year has not
		// reached the birth day-of-year. For someone born on day 200 of a year 45 years back, with
		// today being day 150, this gives 45 - 1 = 44, shown as "44岁".
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		// A birthday in the future gives a negative count, which is shown as "" instead.
		return age < 0 ? "" : age + "岁";
	}

	public String getVisitingTime() {
		return visitingTime;
	}

	public void setVisitingTime(String visitingTime) {
		this.visitingTime = visitingTime;
	}

	public String getPhonecell() {
		return phonecell;
	}

	public void setPhonecell(String phonecell) {
		this.phonecell = phonecell;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public float getWeight() {
		return weight;
	}

	public float getHeight() {
		return height;
	}

	public boolean isSmoking() {
		return smoking;
	}

	public boolean isDiabetes() {
		return diabetes;
	}
}
