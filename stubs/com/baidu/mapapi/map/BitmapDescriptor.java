// Stand-in for the Baidu map SDK: an icon, held as its drawable resource id; nothing is decoded.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {

    private final int resourceId;

    private View view;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    BitmapDescriptor(View view) {
        this(0);
        this.view = view;
    }

    /** The view it was made from, or null. */
    public View getView() {
        return view;
    }

    /** Nothing was decoded, so there is nothing to free. */
    public void recycle() {
    }

    public int getResourceId() {
        return resourceId;
    }
}
