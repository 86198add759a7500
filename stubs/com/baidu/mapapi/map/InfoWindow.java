// Stand-in for the Baidu map SDK: a view to show above a point, kept as given; nothing is drawn.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    private final View view;
    private final LatLng position;
    private final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    private OnInfoWindowClickListener listener;

    /** A window showing the descriptor's view; its listener is kept, not called (nothing is drawn). */
    public InfoWindow(BitmapDescriptor descriptor, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
        this(descriptor.getView(), position, yOffset);
        this.listener = listener;
    }

    public OnInfoWindowClickListener getListener() {
        return listener;
    }

    public View getView() {
        return view;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getYOffset() {
        return yOffset;
    }
}
