/*
 * Reports device connectivity through the Android ConnectivityManager. isOnline looks at the
 * active network and also accepts one that is still connecting. getNetworkType checks WiFi first
 * and then mobile, requiring a completed connection for each. So a network still coming up makes
 * isOnline true while getNetworkType still returns "none".
 */
package uk.co.ee.soldatia.helpers.network_utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static final String NETWORK_TYPE_WIFI = "WiFi";
    public static final String NETWORK_NONE = "none";
    /**
     * Used for any connected mobile network, whatever its generation.
     */
    public static final String NETWORK_TYPE_3G = "3g";

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static String getNetworkType(Context context) {
        String networkType = NETWORK_NONE;

        // When both are connected, WiFi wins and "WiFi" is returned.
        if (isWifiConnected(context)) {
            networkType = NETWORK_TYPE_WIFI;
        } else if (isMobileConnected(context)) {
            networkType = NETWORK_TYPE_3G;
        }

        return networkType;
    }


    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return netInfo != null && netInfo.isConnected();
    }

}
