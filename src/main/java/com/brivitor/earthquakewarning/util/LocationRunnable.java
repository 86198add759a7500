/*
 * Starts the location service, then reposts itself through a Handler on the calling thread's
 * Looper after TIME_INTERVAL (1,800,000 ms). One call to run() therefore repeats every 30 minutes
 * with no stop.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivitor.earthquakewarning.service.LocationService;

public class LocationRunnable implements Runnable {
 
	private Context context;
	public LocationRunnable(Context context) {
		this.context = context;
	}
	@Override
	public void run() {
		context.startService(new Intent(context, LocationService.class));
		Handler handler = new Handler();
		handler.postDelayed(this, Constant.TIME_INTERVAL);
	}

}
