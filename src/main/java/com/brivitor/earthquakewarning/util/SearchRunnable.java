/*
 * Converts a city and district into coordinates with the Baidu GeoCoder. The result is stored in
 * preferences as workLo and workLa, together with a success flag. The constructor clears that flag
 * first. run then creates the GeoCoder and a shared Loger before issuing requests. pending counts
 * one guard plus each request expected to call back, and the GeoCoder is destroyed when the count
 * reaches zero, whether through the last callback or the guard's release.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.IOException;

/**
 * 通过地理编码获得经纬度坐标
 * 将城市名转换为经纬度。
 *
 */
public class SearchRunnable implements Runnable, OnGetGeoCoderResultListener {
	public static final String tag = "";
	private String city = null;
	private String district = null;
	private GeoCoder mSearch;
	private int pending;
	private Context context;
	/**
	 * Static and replaced on each run, so every instance logs to the most recent Loger; while it
	 * is null, log does nothing, not even Log.d.
	 */
	private static Loger loger_;

	public SearchRunnable(Context context, String province, String city,
			String district) {
		this.context = context;
		this.city = city;
		this.district = district;
		Util.getPref(context).edit()
				.putBoolean("PREF_KEY_IS_GEOCODE_SUCCESS", false).commit();
	}

	public static void log(String tag, String msg) throws IOException {
		if (null != loger_) {
			Log.d(tag, msg);
			loger_.println(tag + msg);
		}
	}

	private void initMap() {
		initMKSearch();
	}

	/**
	 * 通过搜索实现位置经纬度与地名的匹配
	 */
	private void initMKSearch() {
		// 初始化地图搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	/**
	 * Synchronized so increments made while issuing requests and decrements from callbacks update
	 * pending consistently.
	 */
	private synchronized void release(int delta) {
		pending += delta;
		if (pending <= 0 && mSearch != null) {
			mSearch.destroy();
			mSearch = null;
		}
	}

	/**
	 * 区县无法解析时，直接使用市名解析
	 */
	private void geoCode() {
		// The first increment is a guard that stops a fast callback from destroying mSearch before
		// the second request is issued; the second covers the district request.
		release(1);
		release(1);
		boolean ret = mSearch.geocode(new GeoCodeOption().city(city).address(
				district));
		// A false return is treated as no callback coming, so its count is taken back.
		if (!ret) {
			release(-1);
		}
		if (district != null && ret) {
			try {
				log("", "根据地名解析经纬度成功,返回值：" + ret + city + district);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// City-only fallback, used when district is null or the district request was not
			// issued. Trace with both failing: 2, 1, 2, 1, then the final release brings 0 and
			// destroys mSearch.
			release(1);
			ret = mSearch.geocode(new GeoCodeOption().city(city).address(city));
			if (!ret) {
				release(-1);
			}
			if (ret) {
				try {
					log("", "根据地名解析经纬度成功,返回值：" + ret + city + district);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					log("", "根据地名解析经纬度失败,返回值：" + ret + city + district);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The guard is released here. With one request in flight, pending is 1, and that request's
		// callback brings it to 0.
		release(-1);
	}

	@Override
	public void run() {
		initMap();
		try {
			loger_ = new Loger();
		} catch (IOException e) {
			e.printStackTrace();
		}
		geoCode();
	}

	/**
	 * 反地理编码查询结果回调函数，未使用
	 * 
	 * @param result
	 *            反地理编码查询结果
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

	}

	/**
	 * 地理编码查询结果回调函数
	 * 
	 * @param result
	 *            地理编码查询结果
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// Every callback releases one count, including error results, so mSearch is still
		// destroyed when the lookup fails.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			try {
				log("", "根据地名解析经纬度返回结果为空");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				log("", "根据地名解析经纬度返回结果:" + result.getLocation().latitude + " "
						+ result.getLocation().longitude);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Util.getPref(context).edit()
					.putFloat("workLo", (float) result.getLocation().longitude)
					.commit();
			Util.getPref(context).edit()
					.putFloat("workLa", (float) result.getLocation().latitude)
					.commit();
			// The success flag is committed after both coordinates, so a true flag means workLo
			// and workLa are already stored.
			Util.getPref(context).edit()
					.putBoolean("PREF_KEY_IS_GEOCODE_SUCCESS", true).commit();
		}
		release(-1);
	}
}
