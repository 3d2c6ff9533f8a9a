package com.soldatia.companionappsdk;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The one HttpClient handed to the upload SDK.
 */
public class LiveLifeHttpClientSingleton {

	private static HttpClient sInstance;

	public static synchronized HttpClient getInstance() {
		if (sInstance == null) {
			sInstance = new DefaultHttpClient();
		}
		return sInstance;
	}
}
