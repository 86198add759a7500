/*
 * Schedules, through Util.startAlarm, a launch of AlertActivity as alert type 4 marked as
 * network-useless, after a delay chosen by the user. Util.stopAlarm cancels it when the service is
 * destroyed.
 */
package com.brivitor.earthquakewarning.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brivitor.earthquakewarning.activity.AlertActivity;
import com.brivitor.earthquakewarning.util.Util;

public class NetworkAlertService extends Service {

	private Context context;
	private Intent it;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
		it = new Intent(context, AlertActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("com.brivitor.EXTRA_ALERT_TYPE", 4);
		it.putExtra("EXTRA_IS_NETWORK_USELESS", true);
	}

	/**
	 * Maps the stored index to minutes: 0 gives 10, 1 (also used when the preference is unset)
	 * gives 30, 2 gives 60 and 3 gives 120. Any other index keeps the 10-minute starting value.
	 */
	private long getDelayMillis()
	{
		long delayMillis = 600000L;
		int delayInMillisIndex = Util.getPref(context).getInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", 1);
		switch (delayInMillisIndex) {
		case 0:
			delayMillis = 600000L;
			break;
		case 1:
			delayMillis = 1800000L;
			break;
		case 2:
			delayMillis = 3600000L;
			break;
		case 3:
			delayMillis = 7200000L;
			break;
		default:
			break;
		}
		return delayMillis;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start command schedules again with the delay currently in the preferences.
		Util.startAlarm(context, it, getDelayMillis());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		// Passes the same Intent built in onCreate that startAlarm received.
		Util.stopAlarm(context, it);
		super.onDestroy();
	}

}
