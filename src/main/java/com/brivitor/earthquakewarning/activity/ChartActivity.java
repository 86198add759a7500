/*
 * Shows a full-screen bar chart under a custom action bar title and rebuilds it whenever a
 * connection-change broadcast arrives, and also once a minute. onCreate builds the view tree,
 * styles the action bar, registers the receiver and starts the minute loop. refresh simply reruns
 * the view construction with a fresh chart. onDestroy removes both the receiver and the pending
 * handler posts; without that, the loop would keep reposting itself for a finished activity.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.widget.BarChartView;

public class ChartActivity extends SherlockFragmentActivity
{
	private BarChartView mChart;
	private BroadcastReceiver mReceiver;
	private final Handler mHandler = new Handler();

	/**
	 * Reposts itself after each run, so the one post from onCreate gives a refresh every 60000 ms
	 * until the handler's callbacks are removed.
	 */
	public class refreshRunnable implements Runnable
	{
		public void run()
		{
			refresh();
			mHandler.postDelayed(this, 1000 * 60);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initActivity();
		changeActionBarStyle();
		mReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				refresh();
			}
		};
		registerReceiver(mReceiver, new IntentFilter("com.brivitor.ACTION_CONNECT_CHANGED"));
		// Starts the loop with its first refresh one minute after creation, not immediately.
		mHandler.postDelayed(new refreshRunnable(), 1000 * 60);

	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Passing null clears every pending post on this handler, which ends the self-reposting
		// refresh loop.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void changeActionBarStyle()
	{
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.status);
	}

	public void back(View v)
	{
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Each call makes a new BarChartView and replaces the whole content view, so the old chart is
	 * dropped rather than updated.
	 */
	private void initActivity()
	{
		mChart = new BarChartView(this);
		FrameLayout layout2 = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The chart is sized to the full screen in pixels, since the factor is 1.0: a 1080 by 1920
		// display gives a 1080 by 1920 chart, centred in its RelativeLayout.
		int scrWidth = (int) (dm.widthPixels * 1.0);
		int scrHeight = (int) (dm.heightPixels * 1.0);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(scrWidth, scrHeight);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout layout1 = new RelativeLayout(this);
		layout1.addView(mChart, params3);
		layout2.addView(layout1);
		setContentView(layout2);
	}

	private void refresh()
	{
		initActivity();
	}


}
