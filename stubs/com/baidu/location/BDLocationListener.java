// Stand-in for the Baidu location SDK: the older listener interface, fed by LocationClient.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
