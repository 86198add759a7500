/*
 * Plays three alert sound samples from raw resources through one MediaPlayer at a time. It reuses
 * the register step-zero layout and hides its next button. Each button releases any current
 * player, then creates, seeks and starts a new one. onCompletion and onDestroy release the player
 * and set the field to null, so no player is released twice.
 */
package com.brivitor.earthquakewarning.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;

public class SoundSamplesActivity extends SherlockFragmentActivity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {

	/**
	 * Null when nothing is playing; at most one player exists at once.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_register_step_zero);

		findViewById(R.id.button_alert_sound).setOnClickListener(this);
		findViewById(R.id.button_alert_sound_harmless).setOnClickListener(this);
		findViewById(R.id.button_alert_sound_weak).setOnClickListener(this);

		findViewById(R.id.button_next).setVisibility(View.GONE);

		getSupportActionBar().setTitle(R.string.sound_samples);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_alert_sound:
			// Releasing the previous player first stops two samples from overlapping.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(this, R.raw.level_two);
			// Starts 180000 ms (three minutes) into the clip; the other two buttons do the same.
			mediaPlayer.seekTo(180000);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			
			break;
		case R.id.button_alert_sound_harmless:
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(this, R.raw.level_one);
			mediaPlayer.seekTo(180000);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			
			break;
		case R.id.button_alert_sound_weak:
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(this, R.raw.level_zero);
			mediaPlayer.seekTo(180000);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home item acts like the Back key.
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Setting the field to null means a later click or onDestroy won't release this player
		// again.
		mp.release();
		mediaPlayer = null;
	}
}
