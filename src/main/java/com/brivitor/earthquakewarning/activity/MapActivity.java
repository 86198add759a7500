/*
 * Shows one earthquake event on a Baidu map, using values read from the launching Intent, and
 * builds a text summary that can be shared. onCreate registers two share broadcast receivers
 * first. It then reads type and manoeuvre, styles the action bar, sets up the map, marker and
 * location client, and fills the detail views. Sharing starts from a popup whose handler opens
 * ShareMessageActivity or ContactsActivity with getShareString text. A Sina share without a valid
 * token goes through authorize, onActivityResult, the auth broadcast, an S_AccessToken thread and
 * the token broadcast. onDestroy unregisters the receivers and releases the location client, map
 * and marker bitmaps.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;
import com.brivitor.earthquakewarning.widget.SelectSharePopupWindow;
import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.sina.SinaShareImpl;
import com.open.share.sina.api.S_AccessToken;
import com.open.share.tencent.TenShareImpl;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 显示地图详情，包含经纬度，震级，震源深度等信息
 */
public class MapActivity extends SherlockFragmentActivity implements
		BDLocationListener {
	/**
	 * SHARE_TYPE and SHARE_MESSAGE_CONTENT are extra keys. The four SHARE_TO_* strings are the
	 * values put under SHARE_TYPE when ShareMessageActivity is started.
	 */
	public static final String SHARE_TYPE = "SHARE_TO_TYPE";
	public static final String SHARE_TO_SINA = "分享到新浪微博";
	public static final String SHARE_TO_TX = "分享给QQ好友";
	public static final String SHARE_TO_WEIXIN = "分享给微信好友";
	public static final String SHARE_TO_PENGYOUQUAN = "分享到微信朋友圈";
	public static final String SHARE_MESSAGE_CONTENT = "share_message_content";

	private MapView mMapView = null;
	// 地图对象
	private BaiduMap mBaiduMap;
	private LocationClient locationClient;

	/**
	 * True while the camera shows the position stored in shared preferences, false while it shows
	 * the epicenter. changePositon flips it on each press.
	 */
	private boolean isMyLocation = false;
	private boolean isResumed = false;

	private SinaShareImpl sinaImpl = new SinaShareImpl();
	private TenShareImpl tenImpl = new TenShareImpl();

	/**
	 * bdA marks the event when type is 0 and bdB marks every other type. Both are recycled in
	 * onDestroy after super.onDestroy().
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.location_opposite);
	BitmapDescriptor bdB = BitmapDescriptorFactory
			.fromResource(R.drawable.location_opposite_other);
	/**
	 * These fields are copied from Intent extras in initView. getShareString reads magnitude,
	 * latitude, longitude, epicenter and depth from them, so it gives correct text only after
	 * initView has run.
	 */
	private String epicenter;
	private float depth;
	private String time;
	private float distance;
	private float magnitude;
	private float latitude;
	private float longitude;

	private boolean manoeuvre;

	/**
	 * Read from the "type" extra, which defaults to 0, so an Intent without it is treated as a
	 * warning.
	 */
	private int type;
	// 0 - 预警，其他 - 速报

	private SelectSharePopupWindow menuWindow;
	private SimpleDateFormat format;

	/**
	 * Handles the token broadcast produced after S_AccessToken runs. It dismisses the dialog that
	 * authResultReceiver opened through showProgressDialog, so it expects progressDialog to exist.
	 * ret 0 opens the Sina share screen; any other value shows bundle_key_err, or -1 if that extra
	 * is absent.
	 */
	private BroadcastReceiver sendTokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.open.share.token".equals(intent.getAction())) {
				progressDialog.dismiss();
				Bundle resp = intent.getExtras();
				int ret = resp.getInt("bundle_key_ret");
				if (ret == 0) {
					startActivity(new Intent(MapActivity.this,
							ShareMessageActivity.class)
							.putExtra(SHARE_TYPE, SHARE_TO_SINA)
							.putExtra(SHARE_MESSAGE_CONTENT, getShareString())
							.putExtra("bundle_key_open", 1));
				} else {
					Util.showToast(
							MapActivity.this,
							String.format("新浪微博授权失败，errcode：%d",
									resp.getInt("bundle_key_err", -1)));
				}
			}
		}

	};
	/**
	 * bundle_key_open selects the platform: 1 is Sina and 2 is Tencent, and any other value is
	 * ignored. A missing bundle_key_auth counts as success because its default is true.
	 */
	private BroadcastReceiver authResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.open.share.auth".equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				int open = bundle.getInt("bundle_key_open", 0);
				boolean result = bundle.getBoolean(
						"bundle_key_auth", true);
				switch (open) {
				case 1:
					if (result) {
						showProgressDialog();
						String code = bundle.getString(
								"bundle_key_code", "");
						// The code is exchanged for a token off the UI thread. Its outcome comes
						// back only as the "com.open.share.token" broadcast handled by
						// sendTokenReceiver.
						new Thread(new S_AccessToken(code, null)).start();
					} else {
						Toast.makeText(MapActivity.this, "新浪微博授权失败",
								Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					if (result) {
						startActivity(new Intent(MapActivity.this,
								ShareMessageActivity.class)
								.putExtra(SHARE_TYPE, SHARE_TO_TX)
								.putExtra(SHARE_MESSAGE_CONTENT,
										getShareString())
								.putExtra("bundle_key_open", 2)

						);
					} else {
						Toast.makeText(MapActivity.this, "腾讯微博授权失败",
								Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		}

	};

	private ProgressDialog progressDialog;

	/**
	 * The dialog cannot be cancelled by back or by an outside touch, so only sendTokenReceiver
	 * closes it. ContextMgr is pointed at this activity before the token thread starts.
	 */
	private void showProgressDialog() {
		ContextMgr.setContext(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("处理授权信息中...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// initData registers the receivers before initView, so they are already in place when any
		// share flow can start.
		initData();
		initView();
	}

	private void initView() {
		// type and manoeuvre must be set before changeActionBarStyle, because it branches on both.
		type = getIntent().getIntExtra("type", 0);
		manoeuvre = getIntent().getBooleanExtra("manoeuvre", false);

		changeActionBarStyle();
		mMapView = (MapView) findViewById(R.id.map);
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(10.0f);
		mBaiduMap.setMapStatus(msu);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		format = new SimpleDateFormat("yyyy年M月d日 HH:mm:ss", Locale.CHINA);
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("gcj02");
		// A scan span of 0 together with the single requestLocation call asks for a location fix
		// once rather than periodically.
		option.setScanSpan(0);
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
		BitmapDescriptor bd;
		if (type == 0) {
			bd = bdA;
		} else {
			bd = bdB;
		}
		// Missing coordinates default to 0, which puts the marker at 0°, 0°.
		latitude = getIntent().getFloatExtra("latitude", 0);
		longitude = getIntent().getFloatExtra("longitude", 0);
		LatLng llA = new LatLng(latitude, longitude);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions ooA = new MarkerOptions().position(llA).icon(bd)
				.zIndex(9).draggable(true);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(ooA);

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llA);
		mBaiduMap.animateMapStatus(u);

		magnitude = getIntent().getFloatExtra("magnitude", 0);
		epicenter = getIntent().getStringExtra("epicenter");
		// DateFormat.format(Object) accepts only a Date or a Number. A missing or other-typed
		// "time" extra throws IllegalArgumentException here, which aborts onCreate.
		time = format.format(getIntent().getSerializableExtra("time"));
		depth = getIntent().getFloatExtra("depth", 0);
		distance = getIntent().getFloatExtra("distance", 0);

		TextView tv = (TextView) findViewById(R.id.location);
		tv.setText(String.format("地点：%s", epicenter));
		tv = (TextView) findViewById(R.id.time);
		tv.setText(String.format("发震时刻：%s", time));
		tv = (TextView) findViewById(R.id.depth);
		tv.setText(String.format("震源深度：%.0f千米", depth));
		tv = (TextView) findViewById(R.id.latitude);
		tv.setText(String.format("纬度：%.1f°    经度：%.1f°", latitude, longitude));
		tv = (TextView) findViewById(R.id.distance);
		tv.setText(String.format("震中距您：%.0f千米", distance));
		// The threshold is strict: a magnitude of 3.4 gets the mild label, while 3.5 is printed as
		// "3.5级". The type decides only the prefix wording.
		if (magnitude < 3.5) {
			if (type == 0) {
				tv = (TextView) findViewById(R.id.magnitude);
				tv.setText("预警震级：轻微");
			} else {
				tv = (TextView) findViewById(R.id.magnitude);
				tv.setText("震级：轻微");
			}
		} else {
			if (type == 0) {
				tv = (TextView) findViewById(R.id.magnitude);
				tv.setText(String.format("预警震级：%.1f级", magnitude));
			} else {
				tv = (TextView) findViewById(R.id.magnitude);
				tv.setText(String.format("震级：%.1f级", magnitude));
			}
		}
	}

	private void initData() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.open.share.auth");
		registerReceiver(authResultReceiver, filter);
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.open.share.token");
		registerReceiver(sendTokenReceiver, filter1);
	}

	/**
	 * In drill mode the share button is left in its layout default, so only non-drill events
	 * become shareable. The title depends on manoeuvre first and then on type.
	 */
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(
				LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.actionbar_title);
		if (manoeuvre) {
			tv.setText(R.string.ew_detail_drill);
		} else {
			findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
			if (type == 0) {
				tv.setText(R.string.warning_detail);
			} else {
				tv.setText(R.string.ew_detail);
			}
		}
	}

	/**
	 * The slide-out animation replaces the default one because overridePendingTransition is called
	 * right after finish().
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code passed to sinaImpl.authorize, so only that SSO result is
		// forwarded. Results that are not RESULT_OK are dropped.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 1001) {
			SinaShareImpl.getSsoAuthorizeResult(requestCode, resultCode, data,
					this);
		}
	}

	public void share(View v) {
		menuWindow = new SelectSharePopupWindow(this, itemsOnClick);
		menuWindow.showAtLocation(findViewById(R.id.layout_map),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	/**
	 * The popup is dismissed before dispatch. bundle_key_open tells ShareMessageActivity the
	 * target: 1 for Sina, 8 for WeChat Moments and 6 for WeChat friends.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.sinawb:
				// If there is no valid Sina token, authorization runs only when the device is
				// online, and its result returns through onActivityResult. If a token is valid,
				// the share screen opens at once.
				if (!OpenManager.getInstatnce().isVaild(
						1, MapActivity.this)) {
					if (Util.isConnected(MapActivity.this)) {
						sinaImpl.authorize(
								1001,
								MapActivity.this);
					} else {
						Util.showToast(MapActivity.this,
								getString(R.string.no_network), 1);
					}
				} else {
					startActivity(new Intent(MapActivity.this,
							ShareMessageActivity.class)
							.putExtra(SHARE_TYPE, SHARE_TO_SINA)
							.putExtra(SHARE_MESSAGE_CONTENT, getShareString())
							.putExtra("bundle_key_open", 1));
				}
				break;
			case R.id.wx_friend:
				startActivity(new Intent(MapActivity.this,
						ShareMessageActivity.class)
						.putExtra(SHARE_TYPE, SHARE_TO_PENGYOUQUAN)
						.putExtra(SHARE_MESSAGE_CONTENT, getShareString())
						.putExtra("bundle_key_open", 8));
				break;
			case R.id.weixin:
				startActivity(new Intent(MapActivity.this,
						ShareMessageActivity.class)
						.putExtra(SHARE_TYPE, SHARE_TO_WEIXIN)
						.putExtra(SHARE_MESSAGE_CONTENT, getShareString())
						.putExtra("bundle_key_open", 6));
				break;
			case R.id.message:
				startActivity(new Intent(MapActivity.this,
						ContactsActivity.class).putExtra(
						SHARE_MESSAGE_CONTENT, getShareString()));
				break;
			}
		}
	};

	/**
	 * The time is re-formatted here with a zero-padded pattern and no space, unlike the on-screen
	 * format. Warnings use the "signature" preference, or the default signature, in both the head
	 * and the trailing mention. Other types use R.string.signature in the head. Example: magnitude
	 * 3.2 with type 0 becomes "轻微地震", but with type 1 it stays "3.2级的地震".
	 */
	private String getShareString() {
		String time = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss", Locale.CHINA)
				.format(getIntent().getSerializableExtra("time"));
		String sign = Util.getPref(this).getString("signature",
				getResources().getString(R.string.default_signature));
		String head;
		if (type == 0) {
			head = String.format("#地震预警# 据@%s 消息", sign);
		} else {
			head = String.format("【地震速报】据%s消息",
					getResources().getString(R.string.signature));
		}
		String strMan = String.format("%.1f级的地震", magnitude);
		if (magnitude < 3.5 && (type == 0)) {
			strMan = "轻微地震";
		}
		String lon;
		// The comparison is strict, so 0 falls into the west/south branch. A longitude of -73.5
		// becomes "西经73.5°".
		if (longitude > 0) {
			lon = String.format("东经%.1f°", longitude);
		} else {
			lon = String.format("西经%.1f°", Math.abs(longitude));
		}
		String lat;
		if (latitude > 0) {
			lat = String.format("北纬%.1f°", latitude);
		} else {
			lat = String.format("南纬%.1f°", Math.abs(latitude));
		}
		String share;
		if (type == 0) {
			share = String.format(Locale.getDefault(),
					"%s，%s %s(%s，%s)发生预警震级为%s，震源深度为%.1f千米。@%s", head,
					time, epicenter, lon, lat, strMan, depth, sign);
		} else {
			share = String.format(Locale.getDefault(),
					"%s，%s在%s(%s，%s)发生%s，震源深度为%.1f千米。@%s", head, time,
					epicenter, lon, lat, strMan, depth, sign);
		}
		return share;
	}

	/**
	 * Each press moves the camera and swaps the button label between the two targets. The
	 * epicenter is read again from the Intent rather than from the fields. The stored "lat" and
	 * "long" default to 0 when they have never been saved.
	 */
	public void changePositon(View v) {
		Button btn = (Button) findViewById(R.id.myLocation);
		if (isMyLocation) {
			LatLng ll = new LatLng(
					getIntent().getFloatExtra("latitude", 0),
					getIntent().getFloatExtra("longitude", 0));
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
			btn.setText(R.string.my_position);
			isMyLocation = false;
		} else {
			float lat = getSharedPreferences(
					"com.brivitor.earthquakewarning.sharedPreferences",
					MODE_PRIVATE).getFloat("lat", 0);
			float lng = getSharedPreferences(
					"com.brivitor.earthquakewarning.sharedPreferences",
					MODE_PRIVATE).getFloat("long", 0);
			LatLng ll = new LatLng(lat, lng);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
			btn.setText(R.string.ew_location);
			isMyLocation = true;
		}
	}

	@Override
	public void onDestroy() {
		// Both receivers were registered in initData, so each is unregistered here exactly once.
		// The location listener is removed before the client stops.
		unregisterReceiver(authResultReceiver);
		unregisterReceiver(sendTokenReceiver);
		locationClient.unRegisterLocationListener(this);
		locationClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		super.onDestroy();
		bdA.recycle();
		bdB.recycle();
	}

	@Override
	public void onPause() {
		// Pause and resume are forwarded to MapView so that it follows the activity lifecycle.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home item behaves like the back key, and every other item goes to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 定位SDK监听函数
	public void onReceiveLocation(BDLocation location) {
		// The guard ignores null fixes and calls that arrive before the map view exists. Each fix
		// updates the location layer with its accuracy radius and a fixed direction of 100.
		if (location == null || mMapView == null) {
			return;
		}
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius()).direction(100)
				.latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
		mBaiduMap.setMyLocationData(locData);

	}

}
