/*
 * Shows and changes how many alert history items are kept, and can clear that history. The stored
 * cacheSize value (default 3) is an index into the cache_sizes array, not a count. The chosen
 * entry is displayed with the 条 suffix and parsed as the limit passed to
 * AlertItemStore.deleteItemBeyondLimit. After clearing or trimming, it broadcasts
 * FILTER_ACTION_READ_RECORD with EXTRA_INTENT_READ_RECORD so that listeners can reload the record
 * list.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.util.Util;

public class CacheSettingsActivity extends SherlockFragmentActivity {

	private TextView sizeView;
	/**
	 * The entries must be numeric text, because the chosen one is both displayed and passed to
	 * Integer.parseInt.
	 */
	private String[] sizes;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cache_settings);
		changeActionBarStyle();

		sizeView = (TextView)findViewById(R.id.cache_size);
		sizes = getResources().getStringArray(R.array.cache_sizes);
		// The stored index selects the text shown, for example index 3 shows sizes[3] followed by
		// 条.
		sizeView.setText(new StringBuilder(sizes[
				Util.getPref(this).getInt("cacheSize", 3)])
				.append("条").toString());
	}

	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.actionbar_title)).setText(R.string.cache_settings);
	}

	public void back(View v){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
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

	public void emptyCache(View view) {
		SherlockDialogFragment dialog = new SherlockDialogFragment(){

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.empty_cache))
				.setMessage(getString(R.string.empty_cache_alert))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes every stored alert item before telling listeners that the
						// records changed.
						AlertItemStore.sharedInstance(getActivity()).deleteAllItems();
						sendBroadcast(new Intent("FILTER_ACTION_READ_RECORD")
								.putExtra("EXTRA_INTENT_READ", "EXTRA_INTENT_READ_RECORD"));
					}
				}).setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
		};
		dialog.show(getSupportFragmentManager(), null);
	}

	public void historySize(View view) {
		SherlockDialogFragment dialog = new SherlockDialogFragment() {

			// The pending choice: it is reloaded from the preference each time the dialog is
			// built, updated on each tap, and saved only by OK.
			private int size;

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				size = Util.getPref(getActivity()).getInt("cacheSize", 3);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.cache_size))
				.setSingleChoiceItems(R.array.cache_sizes, size, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						size = which;
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel discards the tapped choice; OK writes the index synchronously,
						// then updates the label from the same entry.
						getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", MODE_PRIVATE)
						.edit()
						.putInt("cacheSize", size)
						.commit();
						sizeView.setText(sizes[size] + "条");
						
						//trim stored items to the newly chosen limit
						AlertItemStore.sharedInstance(getActivity()).deleteItemBeyondLimit(Integer.parseInt(sizes[size]));
						// Sent after trimming, so listeners reload a list that already fits the
						// new limit.
						sendBroadcast(new Intent("FILTER_ACTION_READ_RECORD")
						.putExtra("EXTRA_INTENT_READ", "EXTRA_INTENT_READ_RECORD"));
					}
				});
				return builder.create();
			}

		};
		dialog.show(getSupportFragmentManager(), null);
	}
}
