// Stand-in for the location SDK, backed by the device: start() takes the last known location of
// android's LocationManager and its address from Geocoder, and hands a BDLocation to the listeners
// on the main looper.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final Geocoder mGeocoder;
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    public LocationClient(Context context) {
        mContext = context;
        mGeocoder = new Geocoder(context);
    }

    /** The device geocoder this client asks for addresses (Robolectric keeps answers per Geocoder). */
    public Geocoder getGeocoder() {
        return mGeocoder;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Unlike the Baidu SDK, which locates through its own service and keeps reporting fixes,
     * start() takes one fix at once from the device's last known location and delivers it a single
     * time.
     */
    public void start() {
        mStarted = true;
        final BDLocation location = locate();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mStarted) {
                return;
            }
            for (BDLocationListener listener : mListeners) {
                listener.onReceiveLocation(location);
            }
        });
    }

    public void stop() {
        mStarted = false;
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        Location fix = lastKnownLocation();
        if (fix == null) {
            return result;
        }
        result.latitude = fix.getLatitude();
        result.longitude = fix.getLongitude();
        result.altitude = fix.getAltitude();
        if (!mOption.isNeedAddress()) {
            return result;
        }
        try {
            List<Address> addresses = mGeocoder.getFromLocation(
                    fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                result.province = address.getAdminArea();
                result.city = address.getLocality();
                result.district = address.getSubLocality();
                // The postal code stands in for the city code here, while the Baidu SDK reports
                // its own city code.
                result.cityCode = address.getPostalCode();
                result.addrStr = address.getAddressLine(0);
            }
        } catch (IOException e) {
            Log.w(TAG, "no address for the location", e);
        }
        return result;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
