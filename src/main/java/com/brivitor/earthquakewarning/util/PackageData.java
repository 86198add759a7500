/*
 * Loads a sample emergency scenario by sending intents to SaveService. Constructing the object
 * turns off the user-defined-area preference. setDefaultData then sends three successive reports
 * for one event, followed by one text message. All of them travel as intent extras whose keys
 * SaveService must recognise.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.content.Intent;

import com.brivitor.earthquakewarning.service.SaveService;

import java.util.GregorianCalendar;

/**
 * 应急预案导入和生成数据
 * 
 * 
 */
public class PackageData {
	/**
	 * Text sent as the stored message by initMessage.
	 */
	private static String DEFAULT_MESSAGE_ONE = "各位用户，地震部门、应急部门、气象部门等可以通过本软件发布预警信息、应急信息、科普信息，并为您提供秒级送达服务。若以上部门有合作意向，请联系示例机构。谢谢";
	private Context context = null;

	public PackageData(Context context) {
		this.context = context;
		// commit writes synchronously, so the flag is false before any report is sent.
		Util.getPref(context).edit().putBoolean("useUserDefinedAreaEW", false)
				.commit();
	}

	/**
	 * month is taken as 1-based and turned into the 0-based value GregorianCalendar expects; the
	 * default time zone applies; 0 is returned if construction throws.
	 */
	private long getMinSec(int year, int month, int date, int hourOfDay,
			int minute, int second) {
		long minSecond = 0;
		try {
			minSecond = new GregorianCalendar(year, month - 1, date,
					hourOfDay, minute, second).getTimeInMillis();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return minSecond;
	}

	public void setDefaultData() {
		// Magnitude rises 4.3, 5.5, 6.4 across report numbers 1 to 3, and warning time falls 28,
		// 24, 19 s. Only the first report passes true for item creation.
		initData(4.3F, 1, 1.6F, 28, getMinSec(2013, 4, 20, 8, 2, 53),
				getMinSec(2013, 4, 20, 8, 3, 21), true);
		initData(5.5F, 2, 3.3F, 24, getMinSec(2013, 4, 20, 8, 2, 57),
				getMinSec(2013, 4, 20, 8, 3, 21), false);
		initData(6.4F, 3, 4.5F, 19, getMinSec(2013, 4, 20, 8, 3, 2),
				getMinSec(2013, 4, 20, 8, 3, 21), false);
		initMessage(DEFAULT_MESSAGE_ONE);
	}

	/**
	 * Store type 1 marks a message, while initData sends store type 0 for generated report data.
	 */
	private void initMessage(String content) {
		Intent intent = new Intent(context, SaveService.class)
				.putExtra("EXTRA_NOTIFI_SIGNATURE", "地震预警中心")
				.putExtra("EXTRA_NOTIFI_DETAIL", content)
				.putExtra("EXTRA_STORE_TYPE", 1);
		context.startService(intent);
	}

	private void initData(float magn, int reportID, float intensity,
			int warningTime, long timeReceived, long timeArrive,
			boolean requireItemCreation) {
		// Every report shares this occurrence time and event ID 1, so the three intents describe
		// one event. timeReceived fills both the sent and received keys.
		long occurTime = getMinSec(2013, 4, 20, 8, 2, 48);
		// Keys mix the com.brivitor.earthquake. and com.brivitor.earthquakewarning. prefixes. Each
		// must match what SaveService reads exactly. EXTRA_KEY_MILLISECONDS is warningTime in ms,
		// for example 28 -> 28000.
		Intent intent = new Intent(context, SaveService.class)
				// 由应急预案生成数据
				.putExtra("EXTRA_STORE_TYPE", 0)
				// 数据来源
				.putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE", 0)
				// 事件ID
				.putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", 1)
				// 地震发震时刻
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.time",
						occurTime)
				// 事件发送至服务器时刻
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.timeSent",
						timeReceived)
				// 地震纬度
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.lat", 30.3F)
				// 地震经度
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.long",
						103.0F)
				// 震级
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.magn",
						magn)
				// 地点
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.epic",
						"四川芦山")
				// 第几报
				.putExtra(
						"com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER",
						reportID)
				// 深度
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.dep", 13F)
				// 震中距
				.putExtra(
						"com.brivitor.earthquakewarning.PushReceiver.distance",
						113.0F)
				// 客户端接收消息时刻
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.recv",
						timeReceived)
				.putExtra(
						"com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION",
						requireItemCreation)
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.intensity",
						intensity)
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.awt", 0)
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.wt",
						warningTime)
				.putExtra("com.brivitor.earthquake.EXTRA_KEY_MILLISECONDS",
						warningTime * 1000L)
				.putExtra(
						"com.brivitor.earthquakewarning.PushReceiver.arrive",
						timeArrive)
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.city",
						"成都")
				.putExtra(
						"com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD",
						3.0F)
				.putExtra(
						"com.brivitor.earthquake.EXTRA_KEY_THEN_INTENSITY_THRESHOLD",
						0.0F)
				.putExtra(
						"com.brivitor.earthquake.EXTRA_KEY_THEN_DISTANCE_THRESHOLD",
						100.0F)
				.putExtra("EXTRA_KEY_WARNING_LOCATION", 0)
				.putExtra("com.brivitor.earthquakewarning.PushReceiver.rs", true);
		context.startService(intent);
	}
}
