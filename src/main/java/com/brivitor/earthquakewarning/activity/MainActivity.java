/*
 * Shows a live earthquake countdown fed by CountDownService. onStart binds with flag 0, so it
 * attaches only to a service that is already running. Once connected, it shows the seconds left, a
 * description of the peak event and a DetailsAdapter list, and refreshes them on tick broadcasts.
 * An end broadcast or a disconnect finishes the activity. A touch-down or any key press except
 * volume up asks the service to mute. onCreate also runs an NTPTask whose result is saved to
 * preferences. Window flags let the screen appear over the lock screen and turn the display on.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.util.DetailsAdapter;
import com.brivitor.earthquakewarning.util.NTPTask;
import com.brivitor.earthquakewarning.util.Util;

@SuppressWarnings("deprecation")
public class MainActivity extends SherlockFragmentActivity
{
	private static final long TIME_DIFFERENCE_THRESHOLD_IN_MILLI = 10000;
	private ListView detailsContainer;
	private TextView countdown;
	private TextView beforeCountdown;
	private TextView afterCountdown;
	private TextView info;
	/**
	 * The binder is null before connection and after disconnect. The touch and key handlers check
	 * it before muting.
	 */
	private CountDownService.LocalBinder binder;
	private BroadcastReceiver onTickReceiver;
	private BroadcastReceiver onFinishReceiver;
	private AsyncTask<Void, Void, Long> ntpTask;
	private SharedPreferences pref;

	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			binder = (CountDownService.LocalBinder) service;
			beforeCountdown.setVisibility(View.VISIBLE);
			afterCountdown.setVisibility(View.VISIBLE);
			// Fills the display straight from the binder so it does not wait for the first tick
			// broadcast.
			updateCountDown(binder.getTimeLeftInSeconds());
			updateWarningInfo();
			// The null checks keep a reconnect from registering a second receiver while the first
			// is still registered.
			if (onTickReceiver == null)
			{
				onTickReceiver = new BroadcastReceiver()
				{

					@Override
					public void onReceive(Context context, Intent intent)
					{
						// A missing extra defaults to 0, which updateCountDown treats as arrival.
						updateCountDown(intent.getIntExtra("com.brivitor.earthquakewarning.TIME_LEFT_IN_SECONDS", 0));
						updateWarningInfo();
					}

				};
				registerReceiver(onTickReceiver, new IntentFilter("com.brivitor.earthquakewarning.ACTION_ON_TICK"));
			}
			if (onFinishReceiver == null)
			{
				onFinishReceiver = new BroadcastReceiver()
				{

					@Override
					public void onReceive(Context context, Intent intent)
					{
						// Both receivers are unregistered and their fields nulled, so onDestroy
						// and onServiceDisconnected skip them. Unregistering a receiver twice
						// throws IllegalArgumentException.
						resetView();
						unregisterReceiver(onTickReceiver);
						unregisterReceiver(this);
						onTickReceiver = null;
						onFinishReceiver = null;
					}

				};
				registerReceiver(onFinishReceiver, new IntentFilter("com.brivitor.earthquakewarning.ACTION_END"));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Runs when the service's process goes away, and gets the same cleanup as the end
			// broadcast.
			binder = null;
			resetView();
			if (onTickReceiver != null)
			{
				MainActivity.this.unregisterReceiver(onTickReceiver);
				onTickReceiver = null;
			}
			if (onFinishReceiver != null)
			{
				MainActivity.this.unregisterReceiver(onFinishReceiver);
				onFinishReceiver = null;
			}
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();
		// Flag 0 omits BIND_AUTO_CREATE, so binding never starts the service itself.
		bindService(new Intent(this, CountDownService.class), mConnection, 0);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Pairs with the bind in onStart. After this call no further connection callbacks arrive.
		unbindService(mConnection);
	}
	
	private void changeActionBarStyle()
	{
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.app_name);
	}

	public void back(View v)
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);// 设置页面布局
		changeActionBarStyle();
		pref = Util.getPref(this);

		// The signature view keeps its layout text unless a value has been saved.
		String s = pref.getString("signature", null);
		if (s != null)
		{
			((TextView) findViewById(R.id.signature)).setText(s);
		}
		
		countdown = (TextView) findViewById(R.id.countdown);
		beforeCountdown = (TextView) findViewById(R.id.before_countdown);
		afterCountdown = (TextView) findViewById(R.id.after_countdown);
		info = (TextView) findViewById(R.id.info);
		detailsContainer = (ListView) findViewById(R.id.details_container);
		// A null result leaves the previously stored value in place.
		ntpTask = new NTPTask()
		{
			@Override
			protected void onPostExecute(Long result)
			{
				if (result != null)
				{
					pref.edit().putLong("PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS", result).commit();
				}
			}
		}.execute();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Window window = getWindow();
		// The flags are added on every resume, so they stay in force even if the window was
		// recreated.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onPause()
	{
		// The task is only created in onCreate, so once cancelled here it does not run again after
		// a resume.
		if (ntpTask != null)
		{
			ntpTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Receivers can still be registered if the activity is destroyed mid-countdown without a
		// disconnect or end broadcast. They are unregistered before super.onDestroy.
		if (onTickReceiver != null)
		{
			unregisterReceiver(onTickReceiver);
		}
		if (onFinishReceiver != null)
		{
			unregisterReceiver(onFinishReceiver);
		}
		if (ntpTask != null)
		{
			ntpTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only ACTION_DOWN counts, so a whole swipe mutes once. The event is still dispatched
		// normally.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			if (binder != null)
			{
				binder.mute(CountDownService.ON_SCREEN_TOUCHED);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		// Volume up is the only key that does not mute. Volume down and every other key, on press,
		// do.
		if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (binder != null)
			{
				binder.mute(CountDownService.ON_KEY_TOUCHED);
			}
		}
		return super.dispatchKeyEvent(e);
	}

	/**
	 * 更新倒计时时间和预警震源信息
	 * @param timeLeftInSeconds 剩余的秒数
	 */
	private void updateCountDown(int timeLeftInSeconds)
	{
		// Zero or a negative value clears the number, hides both labels and shows the arrival
		// text.
		if (timeLeftInSeconds > 0)
		{
			countdown.setText(String.valueOf(timeLeftInSeconds));
			// The same index selects matching entries in the epicenter, city and intensity lists.
			// With index 2 and an intensity of 6.53, the text shows 6.5 because of %.1f.
			int peakEventIndex = binder.getPeakEventIndex();
			// A manoeuvre event uses the same text with an added drill marker.
			if (binder.getManoeuvre())
			{
				String s = String.format("%s地震(演习)，%s预估烈度%.1f度",
						binder.getEpicenter().get(peakEventIndex), binder.getCity().get(peakEventIndex),
						binder.getIntensity().get(peakEventIndex));
				info.setText(s);
			}
			else
			{
				String s = String.format("%s地震，%s预估烈度%.1f度",
						binder.getEpicenter().get(peakEventIndex), binder.getCity().get(peakEventIndex),
						binder.getIntensity().get(peakEventIndex));
				info.setText(s);
			}
		}
		else
		{
			countdown.setText("");
			beforeCountdown.setVisibility(View.INVISIBLE);
			afterCountdown.setVisibility(View.INVISIBLE);
			info.setText(getString(R.string.arrived));
		}
	}

	/**
	 * 关闭本页面
	 */
	private void resetView()
	{
		finish();
	}

	/**
	 * 更新预警震源信息表
	 */
	private void updateWarningInfo()
	{
		detailsContainer.setVisibility(View.VISIBLE);
		// The adapter is built once around the binder. Later ticks only notify it to redraw from
		// the binder's current data.
		BaseAdapter adapter = (BaseAdapter) detailsContainer.getAdapter();
		if (adapter == null)
		{
			adapter = new DetailsAdapter(this, binder);
			detailsContainer.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}
}
