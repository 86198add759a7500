// Stand-in for the Baidu location SDK: the listener a LocationClient hands its fixes to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    /**
     * Called on the main thread with each fix, or with a no-fix location (see BDLocation).
     */
    public abstract void onReceiveLocation(BDLocation location);
}
