/*
 * Starts NTPService and then reposts itself on a new Handler, so it repeats every 30 × 60000 =
 * 1,800,000 ms (30 minutes). new Handler() uses the calling thread's Looper, so run must execute
 * on a thread that has one.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivitor.earthquakewarning.service.NTPService;

public class NTPRunnable implements Runnable {
	private Context context;

	public NTPRunnable(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		context.startService(new Intent(context, NTPService.class));

		Handler handler = new Handler();
		// 每30分钟校时一次
		handler.postDelayed(this, 30 * 60000);
	}
}
