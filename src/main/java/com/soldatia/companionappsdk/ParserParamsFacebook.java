/*
 * Turns the redirect URL caught by LLFacebookLoginActivity into the result Bundle that
 * LLFacebookLoginFragment reads. Token, user id and first and last name are copied from the query
 * under the fragment's KEY_ names, and a missing parameter is stored as null. The expiry date goes
 * through parseDate, which yields -1 when the date is absent or cannot be parsed.
 */
package com.soldatia.companionappsdk;

import android.net.Uri;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class ParserParamsFacebook {

	private static final String TAG = ParserParamsFacebook.class.getSimpleName();
	private static final String PARAM_TOKEN = "accessToken";
	private static final String PARAM_EXPIRES_IN = "accessTokenExpDate";
	private static final String PARAM_USER_ID = "userId";
	private static final String PARAM_USER_NAME = "userName";
	private static final String PARAM_USER_SURNAME = "userSurname";
	
	public static Bundle parseParams(String url) {
		Bundle result = new Bundle();
		Uri uri = Uri.parse(url);
		
		String fbToken = uri.getQueryParameter(PARAM_TOKEN);
		String fbUserId = uri.getQueryParameter(PARAM_USER_ID);
		String fbUserName = uri.getQueryParameter(PARAM_USER_NAME);
		String fbUserLastName = uri.getQueryParameter(PARAM_USER_SURNAME);
		String expiryDate = uri.getQueryParameter(PARAM_EXPIRES_IN);
		
	    result.putString(LLFacebookLoginFragment.KEY_FB_TOKEN, fbToken);
	    result.putString(LLFacebookLoginFragment.KEY_FB_USER_ID, fbUserId);
	    result.putString(LLFacebookLoginFragment.KEY_FIRST_NAME, fbUserName);
	    result.putString(LLFacebookLoginFragment.KEY_LAST_NAME, fbUserLastName);
	    result.putLong(LLFacebookLoginFragment.KEY_TOKEN_EXPIRATION_TIME, parseDate(expiryDate));
	    
		return result;
	}
	
	/**
	 * Returns epoch millis for midnight in the device's default time zone. Returns -1 on
	 * ParseException or a missing (null) date.
	 */
	private static long parseDate(String date) {
		long result = -1;
		if (date == null) {
			return result;
		}
		// The format is lenient by default, so an out-of-range day such as 32 rolls over into the
		// next month instead of throwing.
		SimpleDateFormat parserSDF = new SimpleDateFormat("dd-MM-yy");
		try {
			// Only the text before a literal "%20" is kept. parse(String) also ignores anything
			// after a leading dd-MM-yy match, so trailing time text does not raise a
			// ParseException.
			Date parsedDate = parserSDF.parse(date.split("%20")[0]);
			result = parsedDate.getTime();
		} catch (ParseException e) {
			Logger.e(TAG, e.toString());
		}
		return result;
	}
	
}
