/*
 * Static validators for user input, each a null check followed by a full match against a
 * precompiled pattern, so null, empty or partly matching input all give false.
 */
package com.quarator.emr.android.common.util;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public final class Check {

	/** 中国大陆手机号：1 开头的 11 位数字，第二位 3-9 */
	private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 密码：6-12 位字母、数字或常用符号，不含空白 */
	private static final Pattern PASSWORD = Pattern
			.compile("^[A-Za-z0-9!@#$%^&*()_+\\-=\\[\\]{};':\",./<>?|\\\\`~]{6,12}$");

	/**
	 * An email: a local part of letters, digits and ._%+-, an @, domain labels of letters, digits
	 * and hyphens joined by dots, and a final label of at least two letters; a host with no dot
	 * fails.
	 */
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	private Check() {
	}

	public static boolean checkCellphoneNo(String cellphone) {
		return cellphone != null && CELLPHONE.matcher(cellphone).matches();
	}

	public static boolean checkPassword(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
