/*
 * Stores data on the IntentService worker thread, with EXTRA_STORE_TYPE choosing the target. Type
 * 0, also the default, saves an alert built from all the intent extras into AlertItemStore. Type 1
 * saves a notification signature and detail into NotificationStore. Any other value passes
 * EXTRA_STATUS_TYPE to Util.saveData.
 */
package com.brivitor.earthquakewarning.service;

import android.app.IntentService;
import android.content.Intent;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.NotificationStore;
import com.brivitor.earthquakewarning.util.Util;

public class SaveService extends IntentService {

	public SaveService()
	{
		super("com.brivitor.earthquakewarning.service.SaveService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		int type = intent.getIntExtra("EXTRA_STORE_TYPE", 0);
		if (type == 0) {
			AlertItemStore.sharedInstance(this).createAlertSubitem(intent.getExtras());
			// The limit is the string in R.array.cache_sizes at the index held in the cacheSize
			// preference, 3 when unset, parsed to an int. The store is trimmed after each insert.
			AlertItemStore.sharedInstance(this).deleteItemBeyondLimit(Integer.parseInt(getResources()
					.getStringArray(R.array.cache_sizes)[Util.getPref(this)
					.getInt("cacheSize", 3)]));
		} else if (1 == type) {

			String signature = intent.getStringExtra("EXTRA_NOTIFI_SIGNATURE");
			String detail = intent.getStringExtra("EXTRA_NOTIFI_DETAIL");

			NotificationStore.sharedInstance(this).createNotificationItem(signature, detail);
			// Trims to EXTRA_NOTIFI_COUNT entries, or to 10 when the extra is missing.
			NotificationStore.sharedInstance(this)
					.deleteItemBeyondLimit(intent.getIntExtra("EXTRA_NOTIFI_COUNT", 10));
		} else {
			int status = intent.getIntExtra("EXTRA_STATUS_TYPE", 0);
			Util.saveData(this, status);
		}
	}
}
