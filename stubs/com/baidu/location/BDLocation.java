// Stand-in for the location SDK: one location fix with its address (city null when none is known).
package com.baidu.location;

public class BDLocation {
    String province;
    String city;
    String district;
    String cityCode;
    String addrStr;
    double latitude;
    double longitude;
    double altitude;

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
