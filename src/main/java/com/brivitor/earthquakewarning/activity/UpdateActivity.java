/*
 * Announces a found update. onCreate plays the default notification sound at full music-stream
 * volume and vibrates. It then finishes if the intent carries no URL; otherwise it shows a dialog
 * that cannot be cancelled, with the "VERSION_CONTENT" text. "Later" closes the screen, and
 * "upgrade now" hands the URL to Util.showUpdateMethods. onResume sets window flags so the screen
 * turns on and shows over the lock screen, and onDestroy releases the player.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

public class UpdateActivity extends SherlockFragmentActivity implements
		MediaPlayer.OnCompletionListener {

	private MediaPlayer player;

	private String urlString;

	/**
	 * Vibration timings in milliseconds, alternating off and on: no delay, then three 500 ms
	 * pulses 500 ms apart. The -1 passed in startPlayer plays the pattern once.
	 */
	private long[] vibArray = { 0, 500, 500, 500, 500, 500 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		// Runs before the URL check, so the sound and vibration start even when the screen then
		// finishes.
		startPlayer();

		urlString = getIntent().getStringExtra(
				"com.brivitor.earthquakewarning.UpdateService.URL");
		if (urlString == null) {
			finish();
		} else {
			SherlockDialogFragment dialogFragment = new SherlockDialogFragment() {

				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					AlertDialog.Builder adBuilder = new AlertDialog.Builder(
							UpdateActivity.this);
					adBuilder
							.setTitle(R.string.update_found)
							.setIcon(R.drawable.icon)
							.setMessage(
									getIntent()
											.getStringExtra(
													"VERSION_CONTENT"))
							.setNegativeButton(R.string.later,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											finish();
										}
									})
							.setPositiveButton(R.string.upgrade_now,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											Util.showUpdateMethods(getActivity(), urlString, true);
										}
									});
					return adBuilder.create();

				}

			};
			// Not cancelable, so the back key or an outside tap won't dismiss it; only its buttons
			// act.
			dialogFragment.setCancelable(false);
			dialogFragment.show(getSupportFragmentManager(), null);
		}
	}

	private void startPlayer() {
		AudioManager audioMana = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Raises the music stream to its maximum volume before playback starts.
		audioMana.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioMana.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				8);
		player = new MediaPlayer();
		try {
			player.setDataSource(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(vibArray, -1);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stops when the sound ends; the player is released later in stopPlayer.
		mp.stop();
	}

	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			// Set to null so a second call does nothing.
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Window window = getWindow();
		// These flags are added again on every resume, so the screen turns on and shows over the
		// lock screen each time it comes back.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	}

}
