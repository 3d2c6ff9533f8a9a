/*
 * Integer error ids kept as named constants; the values are not sequential, so they have to be
 * matched by name, not by range.
 */
package com.soldatia.companionappsdk;

class Errors {
	public static final int ERROR = 0;
	public static final int CONFIRMATION_REQUIRED = 5;
	public static final int NOT_LOGGED_IN = 4;
	/**
	 * Unlike the other small ids, this one has the same number as the HTTP 503 status.
	 */
	public static final int INTERNAL_SERVER_ERROR = 503;
	public static final int BAD_APP_ID = 11;
	public static final int PHONE_NUMBER_PARSE_ERROR = 23;
	public static final int PHONE_NUMBER_USED = 24;
	public static final int SMS_SERVER_ISSUE = 25;
	public static final int ACTIVATION_CODE_WRONG = 26;
	public static final int ACTIVATION_CODE_EXPIRED = 27;
	public static final int FB_EXCEPTION = 29;
	public static final int FB_WRONG_TOKEN = 30;
	public static final int SERVER_ISSUE = 32;
	public static final int FB_EXCEPTION_USER_TOKEN = 52;
}
