package uk.co.ee.soldatia.helpers.network_utils;

/**
 * The app's cookie store: the same store as the companion SDK's, which the upload SDK reads, so
 * an upload carries the session of the app's login.
 */
public class CookieManager extends com.soldatia.companionappsdk.CookieManager {

	private static CookieManager sInstance;

	public static synchronized CookieManager getInstance() {
		if (sInstance == null) {
			sInstance = new CookieManager();
		}
		return sInstance;
	}
}
