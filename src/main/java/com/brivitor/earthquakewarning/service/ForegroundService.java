/*
 * Keeps the app in the foreground with one status notification, id 1, that shows either a running
 * or a disconnected state. Tapping it opens FirstLaunchActivity with an extra marking the launch
 * as coming from the notification. onCreate prepares a single reusable builder. Each
 * onStartCommand either applies the state passed in the "isConnected" extra or, on the first start
 * without that extra, asks Util.isConnected. onDestroy removes the notification.
 */
package com.brivitor.earthquakewarning.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.FirstLaunchActivity;
import com.brivitor.earthquakewarning.util.Util;

public class ForegroundService extends Service {

	/**
	 * Reused by every update, so each call overwrites the icon and texts set by the one before;
	 * posting under the same id 1 replaces the shown notification.
	 */
	private NotificationCompat.Builder builder;
	/**
	 * True until the notification is first posted, so a start without the extra posts it once and
	 * does not override a state set earlier.
	 */
	private boolean isHidden;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Intent notificationIntent = new Intent(this, FirstLaunchActivity.class);
		notificationIntent.putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		builder = new NotificationCompat.Builder(this).setContentIntent(
				PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		isHidden = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A state sent by the caller always wins; a null intent or one without the extra falls
		// through to the isHidden check.
		if ((intent != null) && (intent.getExtras() != null) && (intent.getExtras().containsKey("isConnected"))) {
			if (intent.getBooleanExtra("isConnected", false)) {
				startForeground(1, builder.setSmallIcon(R.drawable.icon)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.running))
						.build());
			} else {
				startForeground(1, builder.setSmallIcon(R.drawable.icon_gray)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.disconnected))
						.build());
			}
			isHidden = false;
		} else if (isHidden) {
			if (Util.isConnected(this)) {
				startForeground(1,
						builder.setSmallIcon(R.drawable.icon)
								.setContentTitle(getString(R.string.app_name))
								.setContentText(getString(R.string.running))
								.build());
			} else {
				startForeground(1,
						builder.setSmallIcon(R.drawable.icon_gray)
								.setContentTitle(getString(R.string.app_name))
								.setContentText(getString(R.string.disconnected))
								.build());
			}
			isHidden = false;
		}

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
		// Passing true also takes the notification off the screen.
		stopForeground(true);
		super.onDestroy();
	}

}
