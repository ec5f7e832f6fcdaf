// Stand-in for the location SDK: options of a LocationClient.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Battery_Saving
    }

    private boolean mNeedAddress;
    private LocationMode mLocationMode = LocationMode.Battery_Saving;

    public void setIsNeedAddress(boolean needAddress) {
        mNeedAddress = needAddress;
    }

    public void setLocationMode(LocationMode mode) {
        // Unlike the SDK, the mode is never used.
        mLocationMode = mode;
    }

    boolean isNeedAddress() {
        return mNeedAddress;
    }
}
