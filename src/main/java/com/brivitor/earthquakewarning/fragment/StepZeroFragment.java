/*
 * Lets the user preview three alert sounds. Each button plays a chime, and when it ends, a level
 * clip starting 181000 ms in. Both use one shared MediaPlayer field, which is released when it is
 * replaced, in onPause, or when ACTION_FRAGMENT_CHANGED is broadcast. The next button is shown
 * only inside RegisterActivity, and it opens StepOneFragment only after all three buttons have
 * been tapped.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.RegisterActivity;
import com.brivitor.earthquakewarning.util.Util;

/**
 * 注册过程中试听警报声音的界面
 * 
 */
public class StepZeroFragment extends SherlockFragment implements View.OnClickListener {
	/**界面切换的意图广播*/
	public static final String ACTION_FRAGMENT_CHANGED = "galvovia.ACTION_FRAGMENT_CHANGED";
	/**是否听过列表零级声音*/
	private boolean zeroPlayed;
	/**是否听过列表一级声音*/
	private boolean onePlayed;
	/**是否听过列表二级声音*/
	private boolean twoPlayed;
	/**
	 * The one player in use; the completion listeners swap it from chime to clip and set it to
	 * null when the clip ends.
	 */
	private MediaPlayer mediaPlayer;
	/**广播接收器，界面切换时释放播放器*/
	private BroadcastReceiver receiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_step_zero, container ,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView().findViewById(R.id.button_alert_sound);
		view.setOnClickListener(this);
		view = getView().findViewById(R.id.button_alert_sound_harmless);
		view.setOnClickListener(this);
		view = getView().findViewById(R.id.button_alert_sound_weak);
		view.setOnClickListener(this);
		view = getView().findViewById(R.id.button_next);
		view.setOnClickListener(this);
		// Only registration goes on to step one; the knowledge tab shows the sounds alone.
		view.setVisibility(getActivity() instanceof RegisterActivity ? View.VISIBLE : View.GONE);
		// Lets other screens stop playback by broadcasting ACTION_FRAGMENT_CHANGED, without
		// holding a reference to this fragment.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
			}
		};
		// Registered on the activity, so onDestroy must unregister it from the same activity.
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_FRAGMENT_CHANGED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onPause() {
		// Stops any sound as soon as the screen leaves the foreground; the null keeps later
		// releases from touching a dead player.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//试听列表二级声音
		case R.id.button_alert_sound:
			twoPlayed = true;
			// Releasing the current player first means a tap on any sound button cuts off whatever
			// is playing, so only one sound is ever heard.
			if(mediaPlayer != null){
				mediaPlayer.release();
			}
			// The chime plays first; its completion listener releases it and starts the level clip
			// in its place.
			mediaPlayer = MediaPlayer.create(getActivity(), R.raw.dingdong);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mediaPlayer = MediaPlayer.create(getActivity(), R.raw.level_two);
					// 181000 ms, so the clip starts 181 seconds in.
					mediaPlayer.seekTo(181000);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							// Cleared so a later tap, onPause or broadcast does not release this
							// finished player a second time.
							mediaPlayer = null;
						}
					});
					mediaPlayer.start();
				}
			});
			mediaPlayer.start();
			break;
		//试听列表一级声音
		case R.id.button_alert_sound_harmless:
			onePlayed = true;
			if(mediaPlayer != null){
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(getActivity(), R.raw.dingdong);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mediaPlayer = MediaPlayer.create(getActivity(), R.raw.level_one);
					mediaPlayer.seekTo(181000);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							mediaPlayer = null;
						}
					});
					mediaPlayer.start();
				}
			});
			mediaPlayer.start();
			break;
		//试听列表零级声音
		case R.id.button_alert_sound_weak:
			zeroPlayed = true;
			if(mediaPlayer != null){
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(getActivity(), R.raw.dingdong);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mediaPlayer = MediaPlayer.create(getActivity(), R.raw.level_zero);
					mediaPlayer.seekTo(181000);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							mediaPlayer = null;
						}
					});
					mediaPlayer.start();
				}
			});
			mediaPlayer.start();
			break;
		//下一步
		default:
			// Each flag is set on tap, whether or not the sound was heard to the end; all three
			// must be true to go on.
			if(!zeroPlayed || !onePlayed || !twoPlayed){
				Util.showToast(getActivity(), R.string.play_sound_hint);
				return;
			}
			//跳转到第一步，输入手机号
			FragmentTransaction trx = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			// The "pagers" tag names the new fragment. Removing this one without a back stack
			// means Back does not return to the sound preview.
			trx.add(R.id.container, new StepOneFragment(), "pagers");
			trx.remove(this);
			trx.commit();
			break;
		}
	}
}
