/*
 * Performs the SDK's HTTP calls and reduces each one to a pair of status code and response text.
 * makePostRequest sends mParams as the body to mUrl through HttpURLConnection, applying and then
 * storing cookies through CookieManager. uploadFile and uploadChunk send multipart posts through
 * the injected Apache HttpClient with the session cookie header. Every failure, whatever its kind,
 * comes back as the pair (0, ""), which TaskJsonResult.createResult turns into a ResultError.
 */
package com.soldatia.uploadsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.soldatia.companionappsdk.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;

class RequestManager {
	/**
	 * Endpoints are built by string concatenation, so EVENT is BASE_URL followed by
	 * "/api/v1/event", and TaskSetUseReplay appends "/<id>/use-replay" to it.
	 */
	public static final String BASE_URL = "https://prod.uploadhost.example";
	public static final String API = BASE_URL + "/api/v1/";
    public static final String EVENT = API + "event";
    public static final String EVENT_UPLOAD_CHUNK = EVENT + "/replay-chunk-file";

	private static final String TAG = RequestManager.class.getSimpleName();
	
	/**
	 * Must be set by a constructor or by setUrl before makePostRequest; uploadFile and uploadChunk
	 * take their URL as an argument instead.
	 */
	protected String mUrl;
	private String mParams;
	private CookieManager mCookieManager = CookieManager.getInstance();
	private HttpClient mHttpClient;

	public RequestManager(HttpClient httpClient) {
		mHttpClient = httpClient;
	}
	
	public RequestManager(HttpClient httpClient, String url) {
		this(httpClient);
		mUrl = url;
	}
	
	public RequestManager(HttpClient httpClient, String url, String params) {
		this(httpClient, url);
		mParams = params;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}

	public void setParams(String params) {
		mParams = params;
	}
	
	public Pair<Integer, String> makePostRequest() {
		Pair<Integer, String> result;
	    try {
			Logger.e("url", mUrl);
			Logger.e("params", mParams);
	        URL url = new URL(mUrl);
	        // A null mParams throws here and, like every other failure below, ends as (0, "")
	        // through the generic catch.
	        byte[] postDataBytes = mParams.getBytes("UTF-8");
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        // Request properties, including any cookies applied here, must be set before
	        // getOutputStream connects, because HttpURLConnection rejects them once connected.
	        mCookieManager.setCookies(conn);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
	        conn.setDoOutput(true);
	        conn.getOutputStream().write(postDataBytes);
	        int responseCode = conn.getResponseCode();
	        InputStream inputStream = getInputStream(conn, responseCode);
	        String resultString = getStringBuffer(inputStream).toString();
			Logger.e("post response code", "" + responseCode);
			Logger.e("response", resultString);
	        // storeCookies runs only after the whole response body has been read, so any earlier
	        // exception skips it.
	        mCookieManager.storeCookies(conn);
	        result = new Pair<Integer, String>(responseCode, resultString);
	    } catch (ClientProtocolException e) {
            // All three catches log and return (0, ""); status 0 is never a real HTTP code, so
            // callers use it to detect that no response arrived.
            Logger.i(TAG, e.toString());
	    	result = new Pair<Integer, String>(0, "");
	    } catch (IOException e) {
            Logger.i(TAG, e.toString());
	    	result = new Pair<Integer, String>(0, "");
	    } catch (Exception e) {
            Logger.i(TAG, e.toString());
	    	result = new Pair<Integer, String>(0, "");
	    }
		return result;
	}
	
	public Pair<Integer, String> uploadFile(File file, String uploadFolder, String url) {
		Pair<Integer, String> result;
	    try {
	    	URL urlObj = new URL(url);
	    	HttpHost host = new HttpHost(urlObj.getHost(), urlObj.getPort(), urlObj.getProtocol());
	    	
	    	HttpPost httppost = new HttpPost(url);
	    	httppost.setHeader("Cookie", mCookieManager.getPhpSessIdCookie());
	    	Logger.d("file upload url", url);
		    
	    	MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);   
	    	
	    	// The server receives the whole file as the multipart field "fileUpload", under the
	    	// file's own name.
	    	mpEntity.addPart("fileUpload", new FileBody(file));

		    httppost.setEntity(mpEntity);
	    	HttpResponse response = mHttpClient.execute(host, httppost);
	    	// If reading the body fails, getStringBuffer returns null and this toString throws, so
	    	// the result becomes (0, "") even though a status was received.
	    	String resultBuffer = getStringBuffer(response).toString();
	    	StatusLine statusLine = response.getStatusLine();
	    	Logger.d("file upload response code", "" + statusLine.getStatusCode());
	    	Logger.d("file upload response", resultBuffer);

	        result = new Pair<Integer, String>(statusLine.getStatusCode(), resultBuffer);
	    } catch (Exception e) {
	        Logger.i(TAG, e.toString());
	    	result = new Pair<Integer, String>(0, "");
	    }
		return result;
	}

    /**
     * Same request shape as uploadFile, but the part is built from an in-memory byte array: the
     * caller decides the chunk size, and fileName is the file name the server sees for the part.
     */
    public Pair<Integer, String> uploadChunk(byte[] chunkBytes, String uploadUrl, String fileName) {
        Pair<Integer, String> result;
        try {
            URL urlObj = new URL(uploadUrl);
            HttpHost host = new HttpHost(urlObj.getHost(), urlObj.getPort(), urlObj.getProtocol());

            HttpPost httppost = new HttpPost(uploadUrl);
            httppost.setHeader("Cookie", mCookieManager.getPhpSessIdCookie());
            Logger.d("file upload url", uploadUrl);

            MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            mpEntity.addPart("fileUpload", new ByteArrayBody(chunkBytes, fileName));

            httppost.setEntity(mpEntity);
            HttpResponse response = mHttpClient.execute(host, httppost);
            String resultBuffer = getStringBuffer(response).toString();
            StatusLine statusLine = response.getStatusLine();
            Logger.d("file upload response code", "" + statusLine.getStatusCode());
            Logger.d("file upload response", resultBuffer);

            result = new Pair<Integer, String>(statusLine.getStatusCode(), resultBuffer);
        } catch (Exception e) {
            Logger.i(TAG, e.toString());
            result = new Pair<Integer, String>(0, "");
        }
        return result;
    }
    
	/**
	 * Reads the entity line by line and appends the platform line separator after each line, so a
	 * body "ok" comes back as "ok\n". It returns null on IllegalStateException or IOException, and
	 * the reader is closed in every case, with a failed close ignored.
	 */
	private StringBuffer getStringBuffer(HttpResponse response) {
    	BufferedReader reader = null;
    	try {
	    	reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    StringBuffer result = new StringBuffer("");
		    String line = "";
	        String LineSeparator = System.getProperty("line.separator");
		
			while ((line = reader.readLine()) != null) {
			    result.append(line + LineSeparator);
			}
			return result;
    	} catch (IllegalStateException e) {
            Logger.i(TAG, e.toString());
    	} catch (IOException e) {
            Logger.i(TAG, e.toString());
    	} finally {
    		if (reader != null) {
    			try {
    				reader.close();
    			} catch (IOException e) { }
    		}
    	}
        return null;
    }
    
	/**
	 * Reads a raw stream the same way as the HttpResponse overload. A null stream makes the
	 * InputStreamReader constructor throw NullPointerException, which is not caught here and
	 * reaches the caller's catch.
	 */
	private StringBuffer getStringBuffer(InputStream inputStream) {
    	BufferedReader reader = null;
    	try {
	    	reader = new BufferedReader(new InputStreamReader(inputStream));
		    StringBuffer result = new StringBuffer("");
		    String line = "";
	        String LineSeparator = System.getProperty("line.separator");
		
			while ((line = reader.readLine()) != null) {
			    result.append(line + LineSeparator);
			}
			return result;
    	} catch (IllegalStateException e) {
            Logger.i(TAG, e.toString());
    	} catch (IOException e) {
            Logger.i(TAG, e.toString());
    	} finally {
    		if (reader != null) {
    			try {
    				reader.close();
    			} catch (IOException e) { }
    		}
    	}
        return null;
    }
    
	private InputStream getInputStream(HttpURLConnection conn, int responseCode) throws IOException {
    	InputStream inputStream;
    	// Only 200 counts as success; any other code, including 201 or 204, reads the error
    	// stream, which HttpURLConnection returns as null when there is no error body.
    	if (responseCode == HttpURLConnection.HTTP_OK) {
    	    inputStream = conn.getInputStream();
    	} else {
    	    inputStream = conn.getErrorStream();
    	}
    	return inputStream;
	}
	
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network and gives false, while a network that is
		// still connecting already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
