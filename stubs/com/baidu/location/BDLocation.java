// Stand-in for the Baidu location SDK: one fix as a plain value. Province, city, district, street
// and the address line are named by Android's Geocoder when the option asks for the address
// (LocationClient), and stay null otherwise; the codes, building, description and "where" have no
// Geocoder counterpart and stay null. Coordinates are the system's, not converted.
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
    String province;
    String city;
    String district;
    String street;
    String addrStr;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // Address fields: null where the Geocoder named nothing.

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getAddress() {
        return addrStr;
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
