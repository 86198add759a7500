/*
 * Each broadcast removes the stored PREF_KEY_NEED_SYNCHRONIZATION preference with a synchronous
 * commit and then starts NTPService, so the service starts with that preference absent.
 */
package com.brivitor.earthquakewarning.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivitor.earthquakewarning.service.NTPService;
import com.brivitor.earthquakewarning.util.Util;

public class TimeSettingsChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.getPref(context).edit().remove("PREF_KEY_NEED_SYNCHRONIZATION")
				.commit();
		context.startService(new Intent(context, NTPService.class));
	}

}
