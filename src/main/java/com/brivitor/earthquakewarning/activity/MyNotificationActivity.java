/*
 * Lists saved notifications from CollectionNotificationStore under a header that counts them, and
 * supports multi-selection through a contextual action mode. Outside that mode a tap opens the
 * item's detail in EditActivity. A long press starts the mode, and while it is active taps toggle
 * each item's mark flag and the row tint. The mode's menu deletes items, or deletes all of them
 * after confirmation, using a ProgressTask. Ending the mode clears every flag in the store.
 * refresh() redraws the list and recounts the header; it runs on resume, when the
 * added-notification broadcast arrives, and when the action mode ends.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.CollectionNotificationItem;
import com.brivitor.earthquakewarning.domain.CollectionNotificationStore;
import com.brivitor.earthquakewarning.util.ProgressTask;
import com.brivitor.earthquakewarning.util.Util;

import java.util.List;

public class MyNotificationActivity extends SherlockFragmentActivity
		implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ActionMode.Callback {
	/**
	 * Background tint for marked rows, used both when binding rows and when toggling them
	 * directly.
	 */
	private final int tintColor = Color.parseColor("#00BFFF");
	private ArrayAdapter<CollectionNotificationItem> adapter;
	private TextView header;
	private BroadcastReceiver receiver;
	private ActionMode actionMode;
	private ListView listView;
	/**
	 * The list returned by the store at creation; the adapter is built on it.
	 */
	private List<CollectionNotificationItem> items;
	
	/**
	 * Caches the date TextView in each row's tag so a recycled row looks it up only once.
	 */
	private class ViewHolder {
        TextView textBottom;
    }

	public void refresh() {
		adapter.notifyDataSetChanged();
		// The header text is a fixed label followed by the adapter's item count, which excludes
		// the header itself.
		header.setText("已收藏公告记录" + adapter.getCount() + "条");
	}

	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(
				LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title))
				.setText(R.string.my_notification);
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		changeActionBarStyle();
		listView = (ListView) findViewById(R.id.list);
		header = (TextView) getLayoutInflater().inflate(R.layout.header,
				listView, false);
		// Adding the header as not selectable makes it list position 0, so every click handler
		// below subtracts one to get the adapter index.
		listView.addHeaderView(header, null, false);

		SharedPreferences pref = Util.getPref(this);
		// The signature view is filled only when a signature is stored; otherwise the layout's own
		// text stays.
		String signature = pref.getString("signature", null);
		if (signature != null) {
			((TextView) findViewById(R.id.signature)).setText(signature);
		}

		items = CollectionNotificationStore
				.sharedInstance(this).getItems();
		adapter = new ArrayAdapter<CollectionNotificationItem>(this,
				R.layout.row_notification_item, R.id.details, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView binds the item's text into R.id.details; the date and background
				// are then set by this override.
				View view = super.getView(position, convertView, parent);
				ViewHolder holder = (ViewHolder) view.getTag();
		        
		        if(holder==null){
		            holder = new ViewHolder();                
		            holder.textBottom = (TextView) view.findViewById(R.id.text_date);
		            view.setTag(holder);
		        }
		        
				CollectionNotificationItem item = getItem(position);
				holder.textBottom.setText(item.getTimeString());
				// Both branches set the background because recycled rows keep the color of the
				// item they last showed.
				if (item.isMarkFlag()) {
					view.setBackgroundColor(tintColor);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				return view;
			}

			@Override
			public boolean isEnabled(int position) {
				// Every row reports itself enabled, so each one receives both click and long-click
				// events.
				return true;
			}
		};
		listView.setAdapter(adapter);

		// The receiver is registered at the end of onCreate and unregistered in onDestroy, so it
		// lives exactly as long as the activity.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		registerReceiver(
				receiver,
				new IntentFilter(
						"com.brivitor.earthquakewarning.ACTION_COLLECTION_NOTIFICATION_ADDED"));
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only the first long press starts the action mode; onCreateActionMode stores it in
		// actionMode, and later long presses just mark more items.
		if (actionMode == null)
			startActionMode(this);
		// list position 0 is the header view
		CollectionNotificationItem item = adapter.getItem(position - 1);
		item.setMarkFlag(true);
		view.setBackgroundColor(tintColor);
		// Returning true consumes the long press, so no normal click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CollectionNotificationItem item = adapter.getItem(position - 1);
		if (actionMode == null) {
			startActivity(new Intent(this, EditActivity.class).putExtra(
					"content", item.getDetail()));
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);

		} else {
			// In action mode a tap toggles the mark. When it clears one, all items are scanned,
			// and the mode ends only if none is still marked. For example, with A and B marked,
			// tapping A keeps the mode; tapping B next ends it.
			item.setMarkFlag(!item.isMarkFlag());
			if (!item.isMarkFlag()) {
				view.setBackgroundColor(Color.TRANSPARENT);
				boolean destroy = true;
				for (int i = adapter.getCount() - 1; i > -1; i--) {
					CollectionNotificationItem tmpItem = adapter.getItem(i);
					if (tmpItem.isMarkFlag()) {
						destroy = false;
						break;
					}
				}

				if (destroy) {
					// finish() triggers onDestroyActionMode, which clears the store's flags and
					// refreshes the list.
					actionMode.finish();
					actionMode = null;
				}
			} else {
				view.setBackgroundColor(tintColor);
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.menu_collection_item, menu);
		actionMode = mode;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.delete) {
			// Deletion runs in the background through ProgressTask, which also receives the action
			// mode; deleteItem takes no arguments, so the store decides which items to remove.
			new ProgressTask(this, mode) {
				@Override
				protected String doInBackground(Void... params) {
					CollectionNotificationStore.sharedInstance(
							MyNotificationActivity.this).deleteItem();
					return null;
				}
			}.execute();
			return true;
		} else if (item.getItemId() == R.id.clear) {
			// Clearing everything asks for confirmation first; only the OK button starts the
			// background deleteAllItems call.
			new SherlockDialogFragment() {
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.clear)
							.setMessage(R.string.clear_notification_hint)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											new ProgressTask(
													MyNotificationActivity.this,
													mode) {
												@Override
												protected String doInBackground(
														Void... params) {
													CollectionNotificationStore
															.sharedInstance(
																	getActivity())
															.deleteAllItems();
													return null;
												}
											}.execute();
										}
									});

					return builder.create();
				}
			}.show(getSupportFragmentManager(), null);
			return true;
		}

		// Menu items other than delete and clear are not handled.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears every mark flag in the store, forgets the mode so the next long press starts a
		// new one, and redraws rows without tint.
		CollectionNotificationStore.sharedInstance(this).clearFlags();
		actionMode = null;
		refresh();
	}

}
