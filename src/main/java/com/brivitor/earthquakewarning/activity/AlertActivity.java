/*
 * Shows an alert over the lock screen. It turns the music stream up to full, plays the default
 * notification sound, vibrates, and shows a dialog that cannot be cancelled, chosen by the
 * alert-type extra. Tapping OK closes the activity, stops the sound, and opens a follow-up screen
 * for some types. Type 4 is also the default when the extra is missing, and it marks a lost
 * network: it stops NetworkAlertService, builds its message from the stored interval, and
 * registers a receiver that closes the alert when an ACTION_NETWORK_RESUME broadcast arrives.
 * onDestroy unregisters that receiver and releases the player.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.brivitor.earthquakewarning.service.NetworkAlertService;
import com.brivitor.earthquakewarning.util.Util;

public class AlertActivity extends SherlockFragmentActivity implements MediaPlayer.OnCompletionListener{

	/**
	 * A broadcast with this action closes an open type 4 alert and stops its sound.
	 */
	public static final String ACTION_NETWORK_RESUME = "ACTION_NETWORK_RESUME";
	private MediaPlayer player;
	/**
	 * Pattern: 0 ms delay, then vibrate 500 ms, pause 500, vibrate 500, pause 500, vibrate 500.
	 * That is three pulses over 2500 ms, played once because repeat is -1.
	 */
	private long[] vibArray = {0, 500, 500, 500, 500, 500};
	/**
	 * Set only for type 4, so onDestroy checks it for null before unregistering.
	 */
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		// The sound starts before the type is read, so every type, including unknown ones that
		// show no dialog, sounds and vibrates.
		startPlayer();

		final int alertType = getIntent().getIntExtra("com.brivitor.EXTRA_ALERT_TYPE", 4);
		String detail = getIntent().getStringExtra("com.brivitor.EXTRA_ALERT_DETAIL");
		// Read for every type, but it matters only for type 1, where the value 2 sends OK to the
		// survey screen.
		final int type = getIntent().getIntExtra("com.brivitor.EXTRA_DISASTER_UPLOAD_TYPE", 1);
		switch (alertType) {
		case 0:
			showDialog(alertType, "公告提示", detail, type);
			break;
		case 1:
			showDialog(alertType, "上传提示", detail, type);
			break;
		case 2:
			showDialog(alertType, "升级提示", detail, type);
			break;
		case 3:
			showDialog(alertType, "反馈提示", detail, type);
			break;
		case 4:
			stopService(new Intent(this, NetworkAlertService.class));

			String msg = String.format("您的手机已持续%s无法连接网络，将无法进行预警。请正确的设置您的网络！",
					getResources().getStringArray(R.array.time_interval)[Util.getPref(this).getInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", 1) ]);
			showDialog(alertType, "断网提示", msg, type);
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
					stopPlayer();
				}
			};
			registerReceiver(receiver, new IntentFilter(ACTION_NETWORK_RESUME));
			break;
		default:
			break;
		}
	}

	private void showDialog(final int alertType, final String title, final String message, final int type) {
		final SherlockDialogFragment dialog = new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AlertActivity.this);
				builder.setTitle(title)
				.setIcon(R.drawable.icon)
				.setMessage(message)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertActivity.this.finish();
						stopPlayer();
						Intent intent;
						// Type 3 opens FeedbackActivity, type 0 opens FirstLaunchActivity with the
						// notification action, and type 1 opens either DangerSurveyActivity or
						// FirstLaunchActivity with the collection action; types 2 and 4 only
						// close.
						switch (alertType) {
						case 3:
							intent = new Intent(AlertActivity.this, FeedbackActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							break;
							
						case 1:
							if (2 == type) {
								intent = new Intent(AlertActivity.this, DangerSurveyActivity.class);
							}
							else {
								intent = new Intent(AlertActivity.this, FirstLaunchActivity.class)
								.putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true)
								.setAction("com.brivitor.earthquake.ACTION_IS_MAIN_START_FORM_COLLECTION");
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							break;
						case 0:
							intent = new Intent(AlertActivity.this, FirstLaunchActivity.class)
							.putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true)
							.setAction("com.brivitor.ACTION_IS_MAIN_START_FORM_NOTIFICATION");
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							break;
						}
					}
				});
				return builder.create();
			}
		};
		// Back and outside taps cannot dismiss the dialog, so the sound keeps playing until OK,
		// the resume broadcast, or destruction stops it.
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), null);
	}

	private void startPlayer() {
		AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The music stream is the one MediaPlayer uses by default; the flag keeps the volume
		// change itself silent.
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		player = new MediaPlayer();
		try {
			// Any failure to load, prepare or start the ringtone is caught here, and the vibration
			// below still runs.
			player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//play the vibrator
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(vibArray, -1);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		stopPlayer();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 下面三行代码实现应用程序显示在锁屏界面之上
		Window window = getWindow();
		// These flags are added on every resume, so the alert wakes the screen and shows above the
		// keyguard.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player is only stopped on completion; it is released later by stopPlayer.
		mp.stop();
	}

	/**
	 * Nulling the field makes repeated calls harmless, since the OK button, the receiver and
	 * onDestroy may each call this.
	 */
	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
