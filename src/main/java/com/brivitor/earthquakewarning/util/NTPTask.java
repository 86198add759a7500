/*
 * Measures the gap between the device clock and an SNTP server in the background. It makes up to
 * five requests with a 5000 ms timeout each, and returns null if all five fail.
 */
package com.brivitor.earthquakewarning.util;

import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * 服务器时间同步任务
 * 
 */
public class NTPTask extends AsyncTask<Void, Void, Long> {
	// 服务器地址
	private static final String NTP_SERVER_HOST = "203.0.113.10";

	@Override
	protected Long doInBackground(Void... params) {
		SntpClient client = new SntpClient();

		for (int timeTried = 0; timeTried < 5; timeTried++) {
			if (client.requestTime(NTP_SERVER_HOST, 5000)) {
				// The server time is moved forward by the realtime passed since the reference. For
				// example, 1,000,000 + 800 − 500 gives 1,000,300; with a local 1,000,500 the
				// result is 200, meaning the device runs 200 ms ahead.
				long now = client.getNtpTime()
						+ SystemClock.elapsedRealtime()
						- client.getNtpTimeReference();
				long localNow = System.currentTimeMillis();
				return localNow - now;
			}
		}

		return null;
	}
}
