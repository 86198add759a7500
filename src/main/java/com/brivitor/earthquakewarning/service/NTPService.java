/*
 * Runs a single NTPTask per service instance and stores its result in milliseconds as the local
 * clock's offset from NTP time. Success or failure, it then starts ReUploadDisasterDataService and
 * stops itself.
 */
package com.brivitor.earthquakewarning.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.brivitor.earthquakewarning.util.NTPTask;
import com.brivitor.earthquakewarning.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTPService extends Service {

	private Logger log;

	private AsyncTask<Void, Void, Long> task;

	@Override
	public void onCreate()
	{
		super.onCreate();
		log = LoggerFactory.getLogger(NTPService.class);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A start command that arrives while the task is still pending does not launch a second
		// one. After stopSelf, a new instance begins again with no task.
		if (task == null) {
			task = new NTPTask()
			{
				@Override
				protected void onPostExecute(Long result)
				{
					// A null result means the sync failed, and the offset stored earlier stays
					// unchanged.
					if (result != null) {
						Util.getPref(NTPService.this).edit()
								.putLong("PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS", result).commit();
						log.info("NTP同步成功" + result);
					} else {
						log.error("NTP同步失败");
					}

					startService(new Intent(NTPService.this, ReUploadDisasterDataService.class));

					stopSelf();
				}
			}.execute();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
