/*
 * Settings screen for the disconnect alert. A spinner picks an interval from R.array.time_interval
 * and stores its position, and a checkbox turns the alert on or off. Both controls drive
 * NetworkAlertService: it is started only while the alert is on and the device reports no
 * connection, and the checkbox stops it when the alert is turned off.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.service.NetworkAlertService;
import com.brivitor.earthquakewarning.util.Util;

public class NetworkAlertActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemSelectedListener {
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private CheckBox open;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_alert);
		changeActionBarStyle();
		spinner = (Spinner) findViewById(R.id.spinner_interval);
		spinner.setPromptId(R.string.disconnect_alert);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.time_interval));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The stored spinner position defaults to index 1 when nothing has been saved yet.
		spinner.setSelection(Util.getPref(this).getInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", 1));
		spinner.setOnItemSelectedListener(this);

		open = (CheckBox) findViewById(R.id.open);
		// The checkbox is set from the stored flag, off by default, before its listener is
		// attached, so loading the saved state does not start or stop the service.
		open.setChecked(getSharedPreferences(
				"com.brivitor.earthquakewarning.sharedPreferences", MODE_PRIVATE).getBoolean(
				"PREF_KEY_OPEN_NETWORK_ALERT", false));
		open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences",
						MODE_PRIVATE).edit()
						.putBoolean("PREF_KEY_OPEN_NETWORK_ALERT", isChecked)
						.commit();
				// Turning the alert on starts the service only while disconnected; when connected
				// nothing starts. Turning it off always stops the service.
				if (isChecked) {
					if (!Util
							.isConnected(getApplicationContext())) {
						startService(new Intent(
								NetworkAlertActivity.this,
								NetworkAlertService.class));
					}
				} else {
					stopService(new Intent(NetworkAlertActivity.this,
							NetworkAlertService.class));
				}
			}
		});
	}

	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(
				LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title))
				.setText(R.string.disconnect_mention);
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The new position is saved before any restart. When the alert is on and the device is
		// offline, stopping and then starting creates a new service instance rather than sending
		// another start command to the running one.
		Util.getPref(this).edit()
				.putInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", position)
				.commit();
		boolean isOpenAlert = Util.getPref(this).getBoolean(
				"PREF_KEY_OPEN_NETWORK_ALERT", false);
		if (!Util.isConnected(getApplicationContext()) && isOpenAlert) {
			stopService(new Intent(this, NetworkAlertService.class));
			startService(new Intent(this, NetworkAlertService.class));

		}
	}

	/**
	 * No selection change needs handling, so this is left empty.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
