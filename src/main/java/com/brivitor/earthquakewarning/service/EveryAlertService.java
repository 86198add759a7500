package com.brivitor.earthquakewarning.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.brivitor.earthquakewarning.R;

/**
 * 安静接收：未达到预警条件的新地震只响一声提示音（dingdong），播完即停。
 */
public class EveryAlertService extends Service implements MediaPlayer.OnCompletionListener {
	private MediaPlayer mediaPlayer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.dingdong);
			if (mediaPlayer == null) {
				stopSelf();
				return START_NOT_STICKY;
			}
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
