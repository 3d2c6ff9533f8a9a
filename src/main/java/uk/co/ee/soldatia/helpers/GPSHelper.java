package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * The phone's position, for the geoLocation a stream is started with. The instance listens to the
 * enabled location providers from its creation until stopUsingGPS; the position is the newest fix
 * it heard, or else the last known one of the LocationManager.
 */
public class GPSHelper implements LocationListener {

    private static final String TAG = GPSHelper.class.getSimpleName();

    private static GPSHelper sInstance;

    private LocationManager mLocationManager;
    private Location mLocation;

    public static synchronized GPSHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GPSHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private GPSHelper(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
            } catch (SecurityException e) {
                Logger.w(TAG, e.toString());
            }
        }
    }

    /**
     * Stops listening for new fixes; the last known position stays readable. The caller's number
     * (the login screen passes 20) is not read: nothing in the code tells what it stands for.
     */
    public void stopUsingGPS(int code) {
        mLocationManager.removeUpdates(this);
    }

    /** The latitude in degrees as text, or null when no position is known. */
    public String getLatitude() {
        Location location = getLocation();
        return location == null ? null : String.valueOf(location.getLatitude());
    }

    /** The longitude in degrees as text, or null when no position is known. */
    public String getLongitude() {
        Location location = getLocation();
        return location == null ? null : String.valueOf(location.getLongitude());
    }

    private Location getLocation() {
        if (mLocation == null) {
            List<String> providers = mLocationManager.getProviders(true);
            for (String provider : providers) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                    mLocation = last;
                }
            }
        }
        return mLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
