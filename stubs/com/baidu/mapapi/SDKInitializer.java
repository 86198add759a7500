// Stand-in for the Baidu map SDK: the map draws nothing; the geocoder keeps the context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
        com.baidu.mapapi.search.geocode.GeoCoder.setContext(context);
    }
}
