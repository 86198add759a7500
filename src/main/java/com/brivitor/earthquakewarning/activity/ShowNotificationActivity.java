/*
 * Shows the notifications from NotificationStore in a list, with each row's date added under its
 * text, and stores PREF_KEY_NOTIFICATION_IS_SHOW as true when opened. The adapter wraps the list
 * that getItems returned. On each broadcast the receiver only calls notifyDataSetChanged, so new
 * entries appear only if that same list changed. The receiver is registered at the end of onCreate
 * and unregistered in onDestroy.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.NotificationItem;
import com.brivitor.earthquakewarning.domain.NotificationStore;
import com.brivitor.earthquakewarning.util.Util;

import java.util.List;

/**
 * Lists stored notifications and refreshes the list when NotificationStore broadcasts
 * ACTION_NOTIFICATION_ADDED.
 */
public class ShowNotificationActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

	/**
	 * Backs the adapter directly; it is not copied.
	 */
	private List<NotificationItem> items;
	private ArrayAdapter<NotificationItem> adapter;
	private BroadcastReceiver receiver;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_notification);

		changeActionBarStyle();

		listView = (ListView) findViewById(R.id.list);

		// Inflated against listView with attachToRoot false so it gets list layout params. It is
		// added as a non-selectable footer, and its inner footer view is hidden.
		View footer = getLayoutInflater().inflate(R.layout.footer_offset, listView, false);

		listView.addFooterView(footer, null, false);

		footer.findViewById(R.id.footer).setVisibility(View.GONE);

		// The signature view is set only when the preference exists; otherwise it keeps its layout
		// text.
		String signature = Util.getPref(this).getString("signature", null);
		if (signature != null) {
			((TextView) findViewById(R.id.signature)).setText(signature);
		}

		items = NotificationStore.sharedInstance(this).getItems();

		// ArrayAdapter fills R.id.details with each item's toString(); getView adds the time
		// string to text_date.
		adapter = new ArrayAdapter<NotificationItem>(this, R.layout.row_notification_item, R.id.details, items) {
			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public View getView(int pos, View child, ViewGroup parent) {
				child = super.getView(pos, child, parent);
				// The holder is cached in the row's tag, so recycled rows skip findViewById.
				ViewHolder holder = (ViewHolder) child.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					holder.textBottom = (TextView) child.findViewById(R.id.text_date);
					child.setTag(holder);
				}
				NotificationItem item = getItem(pos);
				holder.textBottom.setText(item.getTimeString());
				return child;
			}
		};
		listView.setAdapter(adapter);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Refreshes the adapter on the UI thread, where ListView changes must happen.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		};

		listView.setOnItemClickListener(this);
		registerReceiver(receiver,
				new IntentFilter("com.brivitor.earthquakewarning.ACTION_NOTIFICATION_ADDED"));
	}

	private void changeActionBarStyle() {
		// Opening this screen stores the shown flag as true before the title is set up.
		Util.getPref(this).edit().putBoolean("PREF_KEY_NOTIFICATION_IS_SHOW", true).commit();
		View view = LayoutInflater.from(this).inflate(R.layout.title, null);
		getSupportActionBar().setCustomView(view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.message_info);
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Rows are clickable, but a click does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
	}

	private class ViewHolder {
		TextView textBottom;
	}
}
