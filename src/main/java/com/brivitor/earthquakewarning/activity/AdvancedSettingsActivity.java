/*
 * Lets the user switch an advanced mode on or off and choose the magnitude level that triggers it,
 * with both values kept in shared preferences. initView first shows the stored state and only then
 * attaches the checkbox listener. Each toggle writes the flag and shows or hides the level row.
 * setMagitudeLevel opens a single-choice list whose item positions map to levels starting at 5.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

public class AdvancedSettingsActivity extends SherlockFragmentActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * The checkbox for the advanced switch; its checked state mirrors PREF_KEY_IS_OPEN_ADVANCED.
	 */
	private CheckBox advancedView;
	/**
	 * Shows the stored level followed by the 级 suffix.
	 */
	private TextView magnLevelView;
	/**
	 * The level row, visible only while the advanced switch is on.
	 */
	private View rowTwo;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_setting);
		changeActionBarStyle();
		
		initView();
	}

	private void initView() {
		magnLevelView = (TextView)findViewById(R.id.magnitude_level);
		rowTwo = findViewById(R.id.advanced_setting_level);
		advancedView = (CheckBox)findViewById(R.id.advanced_setting_checkbox);
	

		// The row is made visible only when the flag is stored as true; otherwise it keeps its
		// layout visibility.
		if (Util.getPref(this).getBoolean("PREF_KEY_IS_OPEN_ADVANCED", false)) {
			advancedView.setChecked(true);
			rowTwo.setVisibility(View.VISIBLE);
		}
		
		// A level that was never stored shows as 5.
		magnLevelView.setText(Util.getPref(this).getInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5) + "级");

		// The listener is attached after the restore above, so setChecked(true) does not fire
		// onCheckedChanged and write the flag back.
		advancedView.setOnCheckedChangeListener(this);
	}

	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.actionbar_title)).setText(R.string.advance_setting);
	}

	public void back(View v){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	public void setMagitudeLevel(View v){
		final SherlockDialogFragment dialog = new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The checked item is the stored level minus 5, so level 5 is item 0 and level 7
				// is item 2.
				builder.setTitle(R.string.trigger_magnitude)
				.setSingleChoiceItems(R.array.advanced_magnitude_levels, Util.getPref(getActivity()).getInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5) - 5, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped item is committed only by OK; Cancel keeps the stored level.
						int level = ((AlertDialog) dialog).getListView().getCheckedItemPosition() + 5;
						// commit() writes synchronously before the label is updated.
						Util.getPref(getActivity()).edit().putInt("PREF_KEY_ADVANCED_MAGN_LEVEL", level).commit();
						magnLevelView.setText(level + "级");
					}
				})
				.setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
			
		};
		
		dialog.show(getSupportFragmentManager(), null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The flag is saved on every toggle, then the level row is shown or hidden to match.
		Util.getPref(this).edit().putBoolean("PREF_KEY_IS_OPEN_ADVANCED", isChecked).commit();
		if (isChecked) {
			rowTwo.setVisibility(View.VISIBLE);
		}
		else {
			rowTwo.setVisibility(View.GONE);
		}
	}
}
