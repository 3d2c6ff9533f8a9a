/*
 * Sends one HTTP request per call to the companion API and returns the status code together with
 * the body text. The URL and a params string are set through the constructor or the setters.
 * makePostRequest sends the params as the body and makeGetRequest sends no body, and both attach
 * cookies from CookieManager.getInstance() before the request goes out. Any exception is logged
 * and returned as the pair (0, ""), so callers check for a code of 0 instead of catching
 * exceptions.
 */
package com.soldatia.companionappsdk;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

class Request {

    /**
     * Every endpoint below is built on this base. LOGIN_FACEBOOK is outside /api/v1/ and is opened
     * in LLFacebookLoginActivity's WebView, not requested through this class.
     */
    public static final String BASE_URL = "https://preprod.companion-api.example";
    public static final String API = BASE_URL + "/api/v1/";
    public static final String FETCH_DEVICES = API + "devices";
    public static final String DEVICE = API + "device";
    public static final String USER = API + "user";
    public static final String REQUEST_SMS = API + "user/request-sms";
    public static final String CONFIRM_SMS = API + "user/confirm-sms";
    public static final String FETCH_TERMS = API + "terms-and-conditions";
    public static final String LOGIN_FACEBOOK = BASE_URL + "/en/facebook/login";

	private static final String TAG = Request.class.getSimpleName();
	static CookieManager sCookieManager = new CookieManager();
	private String mUrl;
	private String mParams;
	
	private CookieManager mCookieManager;
	
	public Request() {
		mCookieManager = CookieManager.getInstance();
	}
	
    public Request(String url, String params) {
        mUrl = url;
		mParams = params;
		mCookieManager = CookieManager.getInstance();
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getParams() {
		return mParams;
	}

	public void setParams(String params) {
		mParams = params;
	}

	public Pair<Integer, String> makePostRequest() {
		try {

			Logger.e("url", mUrl);

			URL url = new URL(mUrl);
			// A null mParams throws NullPointerException here, and the catch-all below turns it
			// into (0, "").
			byte[] postDataBytes = mParams.getBytes("UTF-8");

			final HttpURLConnection conn = ((HttpURLConnection) url
					.openConnection());
			// Cookies have to be attached before getOutputStream or getResponseCode connects,
			// because request headers cannot be added after that.
			mCookieManager.setCookies(conn);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length",
					String.valueOf(postDataBytes.length));
			conn.setDoOutput(true);
			conn.getOutputStream().write(postDataBytes);

			final int responseCode = conn.getResponseCode();
			Logger.e("response code", String.valueOf(responseCode));

			InputStream response = getInputStream(conn, responseCode);
			// A null error stream or a failed read ends in a NullPointerException on this line, so
			// such responses come back as (0, "") and not with their status code.
			String result = getStringBuffer(response).toString();
			// Cookies are stored only after the body has been read and only on this POST path;
			// makeGetRequest never stores them.
			mCookieManager.storeCookies(conn);

			return new Pair<Integer, String>(responseCode, result);
		} catch (final ClientProtocolException e) {
			Logger.i(TAG, e.toString());
		} catch (final IOException e) {
			Logger.i(TAG, e.toString());
		} catch (Exception e) {
			Logger.i(TAG, e.toString());
		}

		return new Pair<Integer, String>(0, "");
	}

	public Pair<Integer, String> makeGetRequest() {

		try {
			Logger.e("url", mUrl);

			final URL url = new URL(mUrl);

			final HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			mCookieManager.setCookies(conn);
			final int responseCode = conn.getResponseCode();
			Logger.e("get response code",
					new StringBuilder().append(responseCode).toString());
			InputStream response = getInputStream(conn, responseCode);
			// As in the POST path, a null stream or a failed read throws here and the method
			// returns (0, "").
			StringBuffer result = getStringBuffer(response);

			return new Pair<Integer, String>(responseCode, result.toString());

		} catch (final ClientProtocolException e) {
			Logger.i(TAG, e.toString());
		} catch (final IOException e) {
			Logger.i(TAG, e.toString());
		} catch (Exception e) {
			Logger.i(TAG, e.toString());
		}

		return new Pair<Integer, String>(0, "");
	}
	private InputStream getInputStream(HttpURLConnection conn, int responseCode) throws IOException {
		InputStream is;
		// Only 200, 201 and 202 read the normal stream. Every other code, including 204, reads the
		// error stream, and getErrorStream returns null when the server sent no body.
		if (responseCode == 200 || responseCode == 201 || responseCode == 202) {
			is = conn.getInputStream();
		} else {
			is = conn.getErrorStream();
		}
		return is;
	}
	
	private StringBuffer getStringBuffer(InputStream inputStream) {
		BufferedReader rd = null;
		try {
			rd = new BufferedReader(
					new InputStreamReader(inputStream));

			StringBuffer response = new StringBuffer("");
			// Each line gets the platform line separator appended, so a non-empty body always ends
			// with one; on Android "{}" becomes "{}\n".
			final String LineSeparator = System.getProperty("line.separator");
			String line = "";

			while ((line = rd.readLine()) != null) {
				response.append(line + LineSeparator);
			}

			return response;
		} catch (final IllegalStateException e) {
			Logger.i(TAG, e.toString());
		} catch (final IOException e) {
			Logger.i(TAG, e.toString());
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) { }
			}
		}

		// Reached only after a caught read error; the finally block has already closed the reader.
		return null;
	}

}
