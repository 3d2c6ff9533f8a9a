/*
 * Sends HTTP requests to the app's server and returns each reply as a pair of status code and body
 * text, with (0, "") standing for every failure. A static initializer installs process-wide
 * HttpsURLConnection defaults: a trust manager and a hostname verifier that run the platform
 * checks and then reject certificates outside their validity dates. POST, GET and PUT use
 * HttpsURLConnection with the class's own socket factory, and each re-checks certificate dates
 * after connecting. DELETE uses an Apache HttpClient so it can carry a JSON body. The URL and body
 * are fields, set through a constructor or the setters before a request method is called.
 */
package uk.co.ee.soldatia.helpers.network_utils;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.SharedPrefs;

public class RequestManager
{

	/**
	 * Request body. POST, PUT and DELETE read it, and GET ignores it. When it is null, POST and
	 * PUT fail in getBytes and fall into the generic catch, which returns (0, "").
	 */
	private String mParams;
	/**
	 * POST, GET and PUT cast the opened connection to HttpsURLConnection, so an http URL throws
	 * ClassCastException there and the call returns (0, "").
	 */
	protected String mUrl;
	/**
	 * Set once by the static block. It stays null if SSLSocketFactoryEx construction throws,
	 * because those exceptions are only logged.
	 */
	private static SSLSocketFactory sSSLSocketFactory;
	private CookieManager mCookieManager = CookieManager.getInstance();
	private static final String TAG = RequestManager.class.getSimpleName();
	/**
	 * How many times makeDeleteRequest has recursed for this instance. It is zero again once a
	 * DELETE call finishes normally or gives up.
	 */
	private int mRetries = 0;

	/**
	 * Runs once, when the class loads. If the platform trust manager cannot be obtained,
	 * ExceptionInInitializerError aborts class loading, and every later use of RequestManager then
	 * fails.
	 */
	static
	{
		try
		{
			// Any failure here is only logged, and the rest of the block still runs.
			sSSLSocketFactory = new SSLSocketFactoryEx();
		}
		catch (KeyManagementException e)
		{
			Logger.e(TAG, Log.getStackTraceString(e));
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.e(TAG, Log.getStackTraceString(e));
		}
		final X509TrustManager platformTrustManager;
		try
		{
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted CA store. The
			// first manager it returns is assumed to be an X509TrustManager.
			trustManagerFactory.init((KeyStore) null);
			platformTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		}
		catch (GeneralSecurityException e)
		{
			throw new ExceptionInInitializerError(e);
		}
		// Captured before setDefaultHostnameVerifier below replaces the default. This lets the
		// wrapper delegate to the platform verifier instead of to itself.
		final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// Trust manager: platform chain validation plus certificate date checks
		TrustManager[] trustManager = new TrustManager[] { new X509TrustManager()
		{

			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers()
			{
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
			{
				// The platform check runs first, so chain or trust failures throw its own
				// exception before the date check is reached.
				platformTrustManager.checkClientTrusted(certs, authType);
				if (!checkCertificatesAreValid(certs))
				{
					throw new CertificateException("certificates not valid");
				}

			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
			{
				platformTrustManager.checkServerTrusted(certs, authType);
				if (!checkCertificatesAreValid(certs))
				{
					throw new CertificateException("certificates not valid");
				}
			}
		} };

		HostnameVerifier hostNameVerifier = new HostnameVerifier()
		{
			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				// Starts from the platform verdict; the certificate date check below can only turn
				// true into false.
				boolean result = platformHostnameVerifier.verify(hostname, session);
				Logger.d("hostname", hostname);
				try
				{
					Certificate[] certificates = session.getPeerCertificates();
					result = result && checkCertificatesAreValid(certificates);
				}
				catch (SSLPeerUnverifiedException e)
				{
					Logger.e(TAG, Log.getStackTraceString(e));
				}
				return result;
			}
		};

		try
		{
			System.setProperty("jsse.enableSNIExtension", "false");
			SSLContext sc = SSLContext.getInstance("SSL");
			// No key managers are given, so no client certificate is offered, and the trust
			// decision comes from the wrapped manager above.
			sc.init(null, trustManager, new SecureRandom());
			// These defaults apply to every HttpsURLConnection created later in the process. The
			// request methods here replace the socket factory per connection with
			// sSSLSocketFactory, so for them only the hostname verifier set here takes effect.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);
		}
		catch (GeneralSecurityException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Leaves URL and body null, so setUrl, and setParams for bodies, must be called before any
	 * request; otherwise the request returns (0, "").
	 */
	public RequestManager()
	{

	}

	public RequestManager(String url)
	{
		mUrl = url;
	}

	public RequestManager(String url, String params)
	{
		this(url);
		mParams = params;
	}

	/**
	 * The URL and body persist on the instance, so one RequestManager can be reused by changing
	 * them between calls.
	 */
	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void setParams(String params)
	{
		mParams = params;
	}

	/**
	 * Configures the connection, connects, checks the server certificates' dates, and only then
	 * writes the body, so nothing is sent if the dates fail. Request properties must be set before
	 * connect(), because HttpURLConnection rejects them once connected.
	 */
	public Pair<Integer, String> makePostRequest()
	{
		Pair<Integer, String> result = new Pair<Integer, String>(0, "");
		try
		{
			Logger.e("url", mUrl);
			Logger.e("params", mParams);

			URL url = new URL(mUrl);
			// Content-Length counts UTF-8 bytes, not characters. For example, the body "é" is one
			// character but gives a length of 2.
			byte[] postDataBytes = mParams.getBytes("UTF-8");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			mCookieManager.setCookies(conn);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			conn.setDoOutput(true);
			conn.setRequestProperty("charset", "utf-8");
			conn.setSSLSocketFactory(sSSLSocketFactory);
			conn.connect();
			// getServerCertificates is only allowed after connect(); called earlier it throws
			// IllegalStateException.
			boolean isCertificateValid = checkCertificatesAreValid(conn.getServerCertificates());
			if (isCertificateValid)
			{
				conn.getOutputStream().write(postDataBytes);
				// Reading the response code completes the request. It picks which stream the body
				// is read from, and it is returned as the pair's first value.
				int responseCode = conn.getResponseCode();
				InputStream inputStream = getInputStream(conn, responseCode);
				String ans = getStringBuffer(inputStream).toString();
				Logger.e("post response code", "" + responseCode);
				Logger.e("response", ans);
				// Cookies are stored only when a response was read; every failure path skips this
				// call.
				mCookieManager.storeCookies(conn);
				result = new Pair<Integer, String>(responseCode, ans);
			}
			else
			{
				Logger.e(TAG, "certificates not valid");
				result = new Pair<Integer, String>(0, "");
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		catch (IOException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		catch (Exception e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		return result;
	}

	/**
	 * No request method is set, so HttpURLConnection sends GET by default. Unlike POST and PUT, no
	 * cookies are stored from the response.
	 */
	public Pair<Integer, String> makeGetRequest()
	{
		Pair<Integer, String> result = new Pair<Integer, String>(0, "");
		try
		{
			Logger.e("url", mUrl);
			URL url = new URL(mUrl);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			mCookieManager.setCookies(conn);
			conn.setRequestProperty("charset", "utf-8");
			conn.setSSLSocketFactory(sSSLSocketFactory);
			conn.connect();
			boolean isCertificateValid = checkCertificatesAreValid(conn.getServerCertificates());
			if (isCertificateValid)
			{
				int responseCode = conn.getResponseCode();
				Logger.e("get response code", "" + responseCode);
				InputStream inputStream = getInputStream(conn, responseCode);
				String ans = getStringBuffer(inputStream).toString();
				Logger.e("response", ans);
				result = new Pair<Integer, String>(responseCode, ans);
			}
			else
			{
				Logger.e(TAG, "certificates not valid");
				result = new Pair<Integer, String>(0, "");
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		catch (IOException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		catch (Exception e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		return result;
	}

	/**
	 * Unlike the other methods, this goes through Apache's DefaultHttpClient instead of
	 * HttpsURLConnection, sends the body as JSON, and performs no certificate date check of its
	 * own. A new client is built on every call, retries included.
	 */
	public Pair<Integer, String> makeDeleteRequest()
	{
		Pair<Integer, String> result = new Pair<Integer, String>(0, "");
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(mUrl);
			Logger.e("url", mUrl);
			StringEntity entity = new StringEntity(mParams, "UTF-8");
			httpDelete.setEntity(entity);
			httpDelete.setHeader("Accept", "application/json");
			httpDelete.setHeader("Content-Type", "application/json");
			httpDelete.setHeader("Content-Encoding", "UTF-8");
			// The Cookie header is filled only from CookieManager.getPhpSessIdCookie.
			httpDelete.setHeader("Cookie", mCookieManager.getPhpSessIdCookie());
			HttpParams httpParameters = new BasicHttpParams();
			// Waits up to 10000 ms to connect and up to 22000 ms between received packets.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 22000);
			httpDelete.setParams(httpParameters);
			HttpResponse ansRet;

			ansRet = httpclient.execute(httpDelete);

			int responseCode = ansRet.getStatusLine().getStatusCode();
			Logger.e("delete response code", "" + responseCode);
			// If reading the body fails, this returns null. ans.toString() then throws, and the
			// generic handler returns (0, "").
			StringBuffer ans = getStringBuffer(ansRet);
			Logger.e("request", mParams);
			Logger.e("answer", ans.toString());
			mRetries = 0;
			result = new Pair<Integer, String>(responseCode, ans.toString());
		}
		catch (ClientProtocolException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		catch (IOException e)
		{
			// Only NoHttpResponseException is retried, by calling this method again. mRetries runs
			// 0 to 8 before giving up, so there are at most 9 retries (10 attempts). It is reset
			// after a response arrives or when this call gives up, so later calls get theirs.
			if ((e instanceof NoHttpResponseException) && mRetries <= 8)
			{
				mRetries++;
				result = makeDeleteRequest();
			}
			else
			{
				mRetries = 0;
				Logger.i(TAG, Log.getStackTraceString(e));
				result = new Pair<Integer, String>(0, "");
			}
		}
		catch (Exception e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		return result;
	}

	/**
	 * Same steps as makePostRequest, but with the PUT method.
	 */
	public Pair<Integer, String> makePutRequest()
	{
		Pair<Integer, String> result = new Pair<Integer, String>(0, "");
		try
		{
			Logger.e("url", mUrl);
			Logger.e("params", mParams);

			URL url = new URL(mUrl);
			byte[] postDataBytes = mParams.getBytes("UTF-8");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			mCookieManager.setCookies(conn);
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			conn.setDoOutput(true);
			conn.setRequestProperty("charset", "utf-8");
			conn.setSSLSocketFactory(sSSLSocketFactory);
			conn.connect();
			boolean isCertificateValid = checkCertificatesAreValid(conn.getServerCertificates());
			if (isCertificateValid)
			{
				conn.getOutputStream().write(postDataBytes);
				int responseCode = conn.getResponseCode();
				InputStream inputStream = getInputStream(conn, responseCode);
				String ans = getStringBuffer(inputStream).toString();
				Logger.e("put response code", "" + responseCode);
				Logger.e("response", ans);
				mCookieManager.storeCookies(conn);
				result = new Pair<Integer, String>(responseCode, ans);
			}
			else
			{
				Logger.e(TAG, "certificates not valid");
				result = new Pair<Integer, String>(0, "");
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		catch (IOException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		catch (Exception e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
			result = new Pair<Integer, String>(0, "");
		}
		return result;
	}

	/**
	 * Decodes the entity with the platform default charset, unlike the InputStream overload, which
	 * uses UTF-8. readLine drops line terminators and each line is re-appended with
	 * line.separator, so "a\r\nb" becomes "a\nb\n" on a platform whose separator is "\n". Returns
	 * null after a logged read error.
	 */
	private StringBuffer getStringBuffer(HttpResponse ansRet)
	{
		String text = "";
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(ansRet.getEntity().getContent()));
			StringBuffer outputBuilder = new StringBuffer(text);
			String lineSeparator = System.getProperty("line.separator");

			while ((text = br.readLine()) != null)
			{
				outputBuilder.append(text + lineSeparator);
			}
			return outputBuilder;
		}
		catch (IllegalStateException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		catch (IOException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		finally
		{
			if (br != null)
			{
				try
				{
					// Closing is best effort, and errors on close are ignored.
					br.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return null;
	}

	private InputStream getInputStream(HttpURLConnection conn, int responseCode) throws IOException
	{
		// Only 200, 201 and 202 read the normal stream. Any other code, such as 404, reads the
		// error stream, so a 404 with a JSON body gives (404, body). When there is no error body,
		// getErrorStream returns null and the request method ends in its generic catch.
		if (responseCode == 200 || responseCode == 202 || responseCode == 201)
		{
			return conn.getInputStream();
		}
		else
		{
			return conn.getErrorStream();
		}
	}

	/**
	 * Same line-by-line reading as the HttpResponse overload, but decoded as UTF-8. A null stream
	 * throws NullPointerException, which is not caught here.
	 */
	private StringBuffer getStringBuffer(InputStream inputStream)
	{
		String text = "";
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			StringBuffer outputBuilder = new StringBuffer(text);
			String lineSeparator = System.getProperty("line.separator");

			while ((text = br.readLine()) != null)
			{
				outputBuilder.append(text + lineSeparator);
			}
			return outputBuilder;
		}
		catch (IllegalStateException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		catch (IOException e)
		{
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return null;
	}

	/**
	 * Checks only each X509 certificate's validity dates against the current time; certificates of
	 * other types are skipped. Returns false at the first certificate that is expired or not yet
	 * valid. For example, a valid leaf with an expired intermediate gives false. An empty array
	 * gives true.
	 */
	private static boolean checkCertificatesAreValid(Certificate[] certificates)
	{
		boolean valid = false;
		for (Certificate certificate : certificates)
		{

			if (certificate instanceof X509Certificate)
			{
				X509Certificate cert = (X509Certificate) certificate;

				try
				{
					cert.checkValidity();
				}
				catch (CertificateExpiredException cee)
				{
					Logger.e(TAG, Log.getStackTraceString(cee));
					return valid;
				}
				catch (CertificateNotYetValidException e1)
				{
					Logger.e(TAG, Log.getStackTraceString(e1));
					return valid;
				}
			}
		}
		return true;
	}

	/**
	 * The server stored in the settings (SharedPrefs.getBaseUrl) chooses the URLs. Every endpoint
	 * below is built from it when the class loads, so USER is BASE_URL + "/api/v1/user".
	 */
	public static final String BASE_URL = SharedPrefs.getBaseUrl();
	/**
	 * API ends with a slash, so the endpoints below append bare names. These values are fixed when
	 * the class loads, so later settings changes are not seen in this process.
	 */
	public static final String API = BASE_URL + "/api/v1/";
	public static final String USER = API + "user";
	public static final String REQUEST_SMS = USER + "/request-sms";
	public static final String CONFIRM_SMS = USER + "/confirm-sms";
	public static final String FETCH_USER_UPDATES = USER + "/updates";
	public static final String FETCH_CIRCLES = API + "circles";
	public static final String CIRCLE = API + "circle";
	public static final String FETCH_EVENTS = API + "events";
	public static final String FETCH_EVENTS_PAST = FETCH_EVENTS + "/past";
	public static final String EVENT = API + "event";
	public static final String EVENT_UPLOAD_CHUNK = EVENT + "/replay-chunk";
	public static final String FETCH_MY_TIMELINE = USER + "/timeline";
	/**
	 * Ends with a slash so a file name can be appended directly.
	 */
	public static final String UPLOADS = BASE_URL + "/uploads/user-files/";
	public static final String DEVICE = API + "device";
	public static final String NOTIFICATIONS = API + "notifications";
	public static final String NOTIFICATIONS_SET_READ = NOTIFICATIONS + "/setRead";
	public static final String START_STREAM = DEVICE + "/start-stream";
	public static final String STOP_STREAM = DEVICE + "/stop-stream";
	public static final String FETCH_COUNTRIES = API + "country-codes";
	public static final String FETCH_USER_AGREEMENT = API+"terms-and-conditions";
	/**
	 * Read from its own setting rather than derived from BASE_URL.
	 */
	public static final String WEB_SOCKET_URL = SharedPrefs.getWebSocketUrl();
}
