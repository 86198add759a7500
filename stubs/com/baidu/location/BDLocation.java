// Stand-in for the Baidu location SDK: one fix as a plain value. The stand-in does no geocoding,
// so the address fields stay null; coordinates are the system's, not converted.
package com.baidu.location;

public class BDLocation {

    /** No fix: latitude and longitude stay 0. */
    public static final int TypeNone = 0;
    /** Fix from the GPS provider. */
    public static final int TypeGpsLocation = 61;
    /** Fix from any other provider. */
    public static final int TypeNetWorkLocation = 161;

    int locType = TypeNone;
    double latitude;
    double longitude;
    float radius;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // Address fields: always null, since the stand-in does no geocoding.

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getAddrStr() {
        return null;
    }

    public String getAddress() {
        return null;
    }

    public String getAdCode() {
        return null;
    }

    public String getBuildingName() {
        return null;
    }

    public String getLocationDescribe() {
        return null;
    }

    public String getLocationWhere() {
        return null;
    }

    /** Accuracy of the fix in metres, 0 without one. */
    public float getRadius() {
        return radius;
    }
}
