/*
 * Splash screen shown at start that fills a signature and a bottom text from preferences, with
 * string-resource defaults, and pulls stored alert levels back into range. When opened from a
 * notification it forwards at once to MainTabActivity, keeping the intent's action; otherwise it
 * opens LaunchActivity after 3 seconds. onDestroy clears the handler so the delayed start cannot
 * fire after the screen is gone.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

/** 首次启动界面，缺省值管理，启动画面  */
public class FirstLaunchActivity extends SherlockFragmentActivity {
	
	private Handler mHandler;
	
	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_launch);
		
		TextView signature = (TextView) findViewById(R.id.signature);
		TextView url = (TextView) findViewById(R.id.launch_bottom);
		
		signature.setText(Util.getPref(this).getString("signature", getString(R.string.default_signature)));
		url.setText(Util.getPref(this).getString("url", getString(R.string.signature_icl)));
		
		SharedPreferences pref = Util.getPref(this);
		// Each level maps to a value of level/2, plus 3 for the magnitude keys, and a value above
		// its cap resets the level to its default. For example, magnitudeLevel 5 gives 5.5 > 5.0
		// and is reset to 0 (3.0); intensityLevel 9 gives 4.5 > 4.0 and is reset to 4.
		float mSea = pref.getInt("magnitudeLevel", 0) / 2f + 3.0f;
		float iSea = pref.getInt("intensityLevel", 4) / 2f;
		float mLa = pref.getInt("darkMagnitudeLevel", 2) / 2f + 3.0f;
		float iLa = pref.getInt("DarkIntensityLevel", 6) / 2f;
		
		if(mSea > 5.0f) {
			pref.edit().putInt("magnitudeLevel", 0).commit();
		}
		if(iSea > 4.0f) {
			pref.edit().putInt("intensityLevel", 4).commit();
		}
		if(mLa > 5.0f) {
			pref.edit().putInt("darkMagnitudeLevel", 2).commit();
		}
		if(iLa > 4.0f) {
			pref.edit().putInt("DarkIntensityLevel", 6).commit();
		}
		// The advanced level is capped directly at 5 rather than through a derived value.
		if (pref.getInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5) > 5) {
			pref.edit().putInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5).commit();
		}
	
		boolean isFromNotification = getIntent().getBooleanExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", false);
		if (isFromNotification) {
			startActivity(new Intent(this, MainTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction(getIntent().getAction()));
			finish();
		} else {
			final Intent intent = new Intent(this, LaunchActivity.class);
			mHandler = new Handler();
			// The 3000 ms delay keeps the splash visible before LaunchActivity opens and this
			// screen finishes.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(intent);
					finish();
				}
			}, 3000);
		}
	}	
	
}
