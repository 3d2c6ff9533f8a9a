package com.soldatia.companionappsdk;

import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cookie store. storeCookies keeps the cookies a reply sets, setCookies sends them
 * back. Every instance reads and writes the same store, so the app's requests and the upload SDK
 * share one session.
 */
public class CookieManager {

	private static final String PHPSESSID = "PHPSESSID";
	private static final Map<String, String> sCookies = new LinkedHashMap<String, String>();
	private static CookieManager sInstance;

	public static synchronized CookieManager getInstance() {
		if (sInstance == null) {
			sInstance = new CookieManager();
		}
		return sInstance;
	}

	/**
	 * Header names are matched ignoring case: a reply may spell it "Set-cookie".
	 */
	public void storeCookies(URLConnection conn) {
		synchronized (sCookies) {
			for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
					for (String header : field.getValue()) {
						for (HttpCookie cookie : HttpCookie.parse(header)) {
							sCookies.put(cookie.getName(), cookie.getValue());
						}
					}
				}
			}
		}
	}

	public void setCookies(URLConnection conn) {
		StringBuilder header = new StringBuilder();
		synchronized (sCookies) {
			for (Map.Entry<String, String> cookie : sCookies.entrySet()) {
				if (header.length() > 0) {
					header.append("; ");
				}
				header.append(cookie.getKey()).append('=').append(cookie.getValue());
			}
		}
		if (header.length() > 0) {
			conn.setRequestProperty("Cookie", header.toString());
		}
	}

	/**
	 * The session cookie as a Cookie header value, "PHPSESSID=value", or "" before any login.
	 */
	public String getPhpSessIdCookie() {
		synchronized (sCookies) {
			String value = sCookies.get(PHPSESSID);
			return value == null ? "" : PHPSESSID + "=" + value;
		}
	}
}
