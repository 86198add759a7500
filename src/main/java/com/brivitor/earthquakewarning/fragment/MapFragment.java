/*
 * Map tab that places one marker for each stored alert that has at least one subitem, at the
 * position of its last subitem, with the icon chosen by the alert's source. Once the map loads,
 * the view is fitted to a box spanning the user's saved position and all markers. items and
 * markedItems are parallel lists kept in step by initOverlay and clearOverlay, and the marker
 * click handler finds a marker's alert by its index. The overlay is rebuilt on creation, on every
 * resume and whenever an alert-added broadcast arrives. Tapping a marker shows a popup whose click
 * opens MapActivity with that alert's details.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.MapActivity;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.AlertSubitem;
import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapFragment extends SherlockFragment implements BDLocationListener, BaiduMap.OnMapClickListener {

	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	private LocationClient locationClient;

	boolean isFirstLoc = true;

	private SimpleDateFormat format;
	private InfoWindow mInfoWindow;
	private View popupView = null;
	private BroadcastReceiver receiver;
	BitmapDescriptor bdA, bdB;
	private List<AlertItem> allItems;
	/**
	 * Bounding box in degrees, with left and right as longitudes and top and bottom as latitudes.
	 * initOverlay recomputes it, and it is read when the map finishes loading.
	 */
	private float left, right, top, bottom;
	/**
	 * Markers on the map, in the same order as markedItems.
	 */
	List<Marker> items;
	// The alert of each marker, at the marker's index.
	List<AlertItem> markedItems = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_map, container, false);
	}

	@Override
	public void onDestroy() {
		// The listener is removed and the receiver unregistered before the map view is destroyed,
		// so no later location fix or broadcast reaches a destroyed map.
		if (locationClient != null)
			locationClient.unRegisterLocationListener(this);
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}

		mBaiduMap.setMyLocationEnabled(false);
		locationClient.stop();
		mMapView.onDestroy();
		// onReceiveLocation checks for this null to ignore fixes that arrive afterwards.
		mMapView = null;
		super.onDestroy();
		// The marker icons are recycled last, after the map that used them is gone.
		bdA.recycle();
		bdB.recycle();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		// Rebuilding on resume picks up any change in the alert store made while paused.
		resetOverlay();
		super.onResume();
	}
	
	/**
	 * Clears both parallel lists together with the map overlays so their indexes stay matched.
	 * items must already exist.
	 */
	public void clearOverlay() {
		items.clear();
		markedItems.clear();
		mBaiduMap.clear();
	}
	
	public void resetOverlay() {
		clearOverlay();
		initOverlay();
	}

	/**
	 * The box starts as a single point at the saved long/lat, with fixed defaults when none are
	 * saved, and each marker widens it. Example: a saved point at lng 116.404, lat 39.915 and one
	 * alert at lng 117.0, lat 39.0 give left 116.404, right 117.0, top 39.915, bottom 39.0.
	 */
	private void initOverlay() {
		SharedPreferences pref = Util.getPref(getActivity());
		allItems = AlertItemStore
				.sharedInstance(getActivity()).getItems();
		left = (float) pref.getFloat("long", (float) 116.404);
		right = (float) left;
		top = (float) pref.getFloat("lat", (float) 39.915);
		bottom = (float) top;
		
		for (AlertItem item : allItems) {
			// Alerts with no subitems get no marker and no markedItems entry. Only the last
			// subitem's position is used.
			List<AlertSubitem> subitems = (List<AlertSubitem>) item.getSubitems();
			int size = subitems.size();
			if (size >= 1) {
				float lat = (float) subitems.get(size-1).getLatitude();
				float lng = (float) subitems.get(size-1).getLongitude();
				
				if (lng < left) {
					left = lng;
				}
				if (lng > right) {
					right = lng;
				}
				if (lat > top) {
					top = lat;
				}
				if (lat < bottom) {
					bottom = lat;
				}
				
				BitmapDescriptor des = null;
				// Source 0 gets icon bdA; any other source gets bdB.
				if (item.getSource() == 0) {
					des = bdA;
				} else {
					des = bdB;
				}
				LatLng llA = new LatLng(lat, lng);
				OverlayOptions ooA = new MarkerOptions().position(llA).icon(des)
						.zIndex(9).draggable(true);
				Marker mMarker = (Marker) (mBaiduMap.addOverlay(ooA));
				// Both lists grow together, so markedItems.get(i) is the alert for items.get(i).
				items.add(mMarker);
				markedItems.add(item);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bdA = BitmapDescriptorFactory.fromResource(R.drawable.location_opposite);
		bdB = BitmapDescriptorFactory.fromResource(R.drawable.location_opposite_other);

		mMapView = (MapView) getView().findViewById(R.id.map);
		popupView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_view, null);

		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMapClickListener(this);
		// The box is applied only when the map reports it has loaded, using the bounds from the
		// most recent initOverlay.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				// LatLng takes latitude first, so northeast is (top, right) and southwest is
				// (bottom, left).
				LatLng northeast = new LatLng(MapFragment.this.top, MapFragment.this.right);
				LatLng southwest = new LatLng(MapFragment.this.bottom, MapFragment.this.left);
				LatLngBounds bounds = (new LatLngBounds.Builder()).include(northeast)
						.include(southwest).build();
				MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngBounds(bounds);
						mBaiduMap.setMapStatus(msu);															
			}
		});
		mBaiduMap.setMyLocationEnabled(true);

		// Formats the timestamp on the popup's third line.
		format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);

		locationClient = new LocationClient(getActivity());
		locationClient.registerLocationListener(this);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();

		// Must exist before resetOverlay runs, because clearOverlay clears this list.
		items = new ArrayList<>();

		resetOverlay();
		
		mBaiduMap
		.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				// Finds the tapped marker by identity in items and uses the same index in
				// markedItems. The details come from the last subitem, the same one the marker was
				// placed at.
				for (int i = 0; i < items.size(); i++) {
					if (marker == items.get(i)) {
						final int index = i;
						final AlertItem item = markedItems.get(index);
						final AlertSubitem subitem = item.getSubitems().get(
								item.getSubitems().size() - 1);
						InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
							public void onInfoWindowClick() {
								startActivity(new Intent(
										getSherlockActivity(),
										MapActivity.class)
										.putExtra(
												"time",
												subitem.getTime())
										.putExtra(
												"magnitude",
												subitem.getMagnitude())
										.putExtra(
												"latitude",
												subitem.getLatitude())
										.putExtra(
												"longitude",
												subitem.getLongitude())
										.putExtra(
												"epicenter",
												subitem.getEpicenter())
										.putExtra(
												"depth",
												subitem.getDepth())
										.putExtra(
												"city",
												subitem.getCity())
										.putExtra(
												"distance",
												subitem.getDistance())
										.putExtra(
												"type",
												item.getSource()
												));
								mBaiduMap.hideInfoWindow();
							}
						};
						TextView top = (TextView) popupView
								.findViewById(R.id.text_top);
						TextView middle = (TextView) popupView
								.findViewById(R.id.text_middle);
						TextView bottom = (TextView) popupView
								.findViewById(R.id.text_below);
						// Above 3.5 the epicenter is shown with the magnitude to one decimal, so
						// 4.26 prints as 4.3. Magnitudes of 3.5 and below use the other format,
						// which has no number.
						if (subitem.getMagnitude() > 3.5) {
							top.setText(String.format("%s%.1f级地震",
									subitem.getEpicenter(),
									subitem.getMagnitude()));
						} else {
							top.setText(String.format("%s轻微地震",
									subitem.getEpicenter()));
						}
						// Source-0 alerts get a second line with the warning time from the first
						// subitem and the intensity from the last; other sources leave it empty.
						if (item.getSource() == 0) {
							middle.setText(String.format(
									"预警时间%d秒，预估烈度%.1f",
									item.getSubitems()
											.get(0)
											.getWarningTime(),
									subitem.getIntensity()));
						} else {
							middle.setText("");
						}
						bottom.setText(format.format(subitem
								.getTime()));
						// Centers the map on the marker. The popup layout is then rendered into a
						// bitmap, so it shows the texts set just above.
						LatLng ll = marker.getPosition();
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLng(ll);
						mBaiduMap.animateMapStatus(u);
						mInfoWindow = new InfoWindow(
								BitmapDescriptorFactory
										.fromView(popupView), ll,
								-68, listener);
						mBaiduMap.showInfoWindow(mInfoWindow);
					}
				}
				return false;
			}
		});

		// Rebuilds all markers whenever an alert is added. It is unregistered in onDestroy.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				resetOverlay();
			}
		};
		getActivity().registerReceiver(
				receiver,
				new IntentFilter("com.brivitor.earthquakewarning.ACTION_ALERTITEM_ADDED"));
	}

	/**
	 * 定位SDK监听函数
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		// map view 销毁后不在处理新接收的位置
		if (location == null || mMapView == null)
			return;

		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				.direction(100).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();

		mBaiduMap.setMyLocationData(locData);
		if (isFirstLoc) {
			isFirstLoc = false;
		}
	}

	/**
	 * Wraps resetOverlay so it can be handed off as a Runnable.
	 */
	public class initMapRunnable implements Runnable {

		@Override
		public void run() {
			resetOverlay();
		}
	}

	@Override
	public void onMapClick(LatLng arg0) {
		// Tapping the map outside a marker closes any open popup.
		mBaiduMap.hideInfoWindow();
	}

	@Override
	public boolean onMapPoiClick(MapPoi arg0) {
		// Returning false leaves point-of-interest taps unhandled here.
		return false;
	}

}
