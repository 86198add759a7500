// Stand-in for the Baidu map SDK: a plain empty view that layouts can inflate. It renders no map;
// its BaiduMap only keeps what it is given.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    // Lifecycle calls: nothing to pause, resume or release.

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
