package com.brivitor.earthquakewarning.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

/**
 * 安静接收：开启后，未达到预警条件的地震也以提示音提醒（PREF_KEY_IS_EVERY_ALERT，见EveryAlertService）。
 */
public class EveryAlertActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_every_alert);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		CheckBox open = (CheckBox) findViewById(R.id.open);
		open.setChecked(Util.getPref(this).getBoolean("PREF_KEY_IS_EVERY_ALERT", false));
		open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Util.getPref(EveryAlertActivity.this).edit().putBoolean("PREF_KEY_IS_EVERY_ALERT", isChecked).commit();
			}
		});
	}
}
