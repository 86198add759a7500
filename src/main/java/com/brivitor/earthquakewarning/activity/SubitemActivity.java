/*
 * Shows the report history of one alert item, picked by the "position" extra from the shared
 * AlertItemStore, with one list row per subitem. Tapping a row opens a map of the item's latest
 * subitem. The item's source value picks one of two modes. For source 0, rows show a report
 * number, a status icon chosen from a computed warning time, and tap dialogs. For other sources
 * those parts are hidden and rows show the issuing network and report type instead. Two broadcast
 * receivers registered in onCreate redraw the list, and onDestroy unregisters them.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.AlertSubitem;
import com.brivitor.earthquakewarning.util.Util;

import java.util.List;

public class SubitemActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Local broadcast action that makes the list redraw from the item's current subitems.
	 */
	public static final String ACTION_REFRESH = "com.brivitor.earthquakewarning.Refresh";

	/**
	 * Set from the item's source in onCreate (0 or 1) and passed to MapActivity as the "type"
	 * extra.
	 */
	private int sourceType = 0;

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row view is
	 * first built.
	 */
	private class ViewHolder {
		TextView textUnderstairs;
		TextView textBottom;
		TextView tv;
		ImageView buttonStatus;
		TextView textReceiveEQTime;// 接收到的震情时间
		TextView textArriveEQTime;// 预计到达的到时
	}

	private BroadcastReceiver receiver;
	private BroadcastReceiver dataChangedReceiver;

	private AlertItem item;
	private ArrayAdapter<AlertSubitem> adapter;

	/**
	 * Index into the store's item list, read from the launching intent; it is -1 when the extra is
	 * missing.
	 */
	private int itemIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subitem);

		itemIndex = getIntent().getIntExtra("position", -1);
		List<AlertItem> items = AlertItemStore.sharedInstance(this).getItems();
		// An empty store closes the screen at once, and the return keeps the rest of onCreate from
		// reading an item that isn't there.
		if (items.size() < 1) {
			finish();
			return;
		}
		item = items.get(itemIndex);

		// Must run after item is set, because the title it writes depends on the item's source.
		changeActionBarStyle();

		ListView listView = (ListView) findViewById(R.id.list);
		View footer = getLayoutInflater().inflate(R.layout.footer_offset,
				listView, false);

		// For source 0, the footer's wave icon is removed and the signature comes from saved
		// preferences; the layout text stays when none is saved. Other sources show the item's own
		// signature, or a fixed network name when it has none.
		if (item.getSource() == 0) {// 判断是预警信息还是地震信息 根据source的值
			sourceType = 0;
			((TextView) footer.findViewById(R.id.wave))
					.setCompoundDrawables(null, null, null, null);
			String signature = Util.getPref(this).getString("signature", null);
			if (signature != null) {
				((TextView) findViewById(R.id.signature)).setText(signature);
			}

		} else {
			sourceType = 1;
			String gsn;
			if (item.getSignature() != null) {
				gsn = item.getSignature();
			} else {
				gsn = "中国地震台网中心";
			}

			((TextView) findViewById(R.id.signature)).setText(gsn);

		}

		// Added as not selectable, so taps on it never reach onItemClick. Its inner footer view is
		// hidden for every source except 0.
		listView.addFooterView(footer, null, false);
		if (item.getSource() != 0) {
			footer.findViewById(R.id.footer).setVisibility(View.GONE);
		}

		// The adapter is backed directly by the item's subitem list, so notifyDataSetChanged shows
		// changes made to that list. getView lets ArrayAdapter create or recycle the row, then
		// fills in the other fields.
		adapter = new ArrayAdapter<AlertSubitem>(this,
				R.layout.row_alert_subitem, R.id.details, item.getSubitems()) {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				ViewHolder holder = (ViewHolder) view.getTag();
				if (null == holder) {
					holder = new ViewHolder();
					holder.tv = (TextView) view.findViewById(R.id.title);
					holder.textUnderstairs = (TextView) view
							.findViewById(R.id.text_understairs);
					holder.textBottom = (TextView) view
							.findViewById(R.id.text_bottom);
					holder.buttonStatus = (ImageView) view
							.findViewById(R.id.button_status);
					holder.textReceiveEQTime = (TextView) view
							.findViewById(R.id.text_fourth);
					holder.textArriveEQTime = (TextView) view
							.findViewById(R.id.text_fifth);

					// This runs only when a holder is first made, so these views stay hidden for
					// the life of that row view.
					if (item.getSource() != 0) {
						holder.buttonStatus.setVisibility(View.GONE);
						holder.textUnderstairs.setVisibility(View.GONE);
						holder.textArriveEQTime.setVisibility(View.GONE);
					}

					view.setTag(holder);
				}

				final AlertSubitem s = getItem(position);
				holder.textUnderstairs.setText(s.getString());
				// A time string equal to this fixed text is shown as an empty field. The receive
				// and arrival times below follow the same rule, each with its own fixed text.
				if (!s.getTimeString().equals("发震时刻:1970年01月01日 08:00:00")) {
					holder.textBottom.setText(s.getTimeString());
				} else {
					holder.textBottom.setText("");
				}
				if (!s.getReceiveTimeString().equals(
						"接收时刻:1970年01月01日 08:00:00")) {
					holder.textReceiveEQTime.setText(s.getReceiveTimeString());
				} else {
					holder.textReceiveEQTime.setText("");
				}

				if (item.getSource() == 0) { // It's Earthquake Alert Item
					List<AlertSubitem> tmpItem = s.getItem().getSubitems();
					AlertSubitem tmpSubitem = tmpItem.get(tmpItem.size() - 1);
					// Receive and arrival times are hidden unless the item's latest subitem has
					// magnitude 5.0 or more and the delay preference is on. For example, a latest
					// magnitude of 4.8 hides them whatever the preference says.
					if (tmpSubitem.getMagnitude() < 5.0f
							|| !Util.getPref(SubitemActivity.this).getBoolean(
									"PREF_KEY_IS_OPEN_DELAY", false)) {
						holder.textReceiveEQTime.setVisibility(View.GONE);
						holder.textArriveEQTime.setVisibility(View.GONE);
					}

					holder.tv.setText(String.format("第%d报", s.getReportNumber()));

					// travelTime is treated as seconds here: it is multiplied by 1000 and added to
					// millisecond timestamps.
					float travelTime = Util.getTravelTime(s.getDepth(),
							s.getDistance());

					// 预计到达时间 - 收到震情时间（毫秒）
					long oneOhOneOhOne = s.getTime().getTime()
							+ (long) (travelTime * 1000)
							- s.getTimeReceived().getTime();
					// Integer division truncates toward zero, then 10 is added, so the result is
					// above 0 only when the gap is above -10000 ms. Example: event at T, travel
					// 12.5 s, received at T+5 s gives 7500 ms and a result of 17. Received at T+25
					// s gives -12500 ms, -12+10 = -2, which selects the delayed icon.
					int actualWarningTime = (int) (oneOhOneOhOne / 1000) + 10;

					// The computed value only picks the icon. The dialog variant depends on the
					// subitem's own getActualWarningTime: above 2 shows the delay text with the
					// last showDialog argument set to true.
					if (s.isReachedThreshold()) { // It is a reach threshold alert
						if (actualWarningTime > 0) {
							holder.buttonStatus
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.msg_state_fail_resend));
							if (s.getActualWarningTime() > 2) {
								holder.buttonStatus
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Util.showDialog(
														SubitemActivity.this,
														SubitemActivity.this,
														Util.getReachThresholdButDelayToast(s),
														s.getTime().getTime(),
														true);
											}
										});
							} else {
								holder.buttonStatus
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Util.showDialog(
														SubitemActivity.this,
														SubitemActivity.this,
														Util.getReachThresholdToast(s),
														s.getTime().getTime(),
														false);
											}
										});
							}
						} else {
							// Delayed case: the dialog text changes with whether the parent item's
							// latest subitem has a distance under 800.
							holder.buttonStatus.setImageDrawable(getResources()
									.getDrawable(R.drawable.msg_state_delayed));
							holder.buttonStatus
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											List<AlertSubitem> subitems = s
													.getItem().getSubitems();
											String timeString = null;
											if (subitems.get(
													subitems.size() - 1)
													.getDistance() < 800.0f) {
												timeString = Util
														.getDelayTimeString(
																s.getActualWarningTime(),
																false, false);
											} else {
												timeString = Util
														.getDelayTimeString(
																s.getActualWarningTime(),
																false, true);
											}
											Util.showDialog(getContext(),
													SubitemActivity.this,
													timeString, s.getTime()
															.getTime(), true);
										}
									});
						}
					} else { // It's NOT a reach threshold alert
						// Mirrors the threshold branch above, using the not-warned icon and the
						// below-threshold texts.
						if (actualWarningTime > 0) {

							holder.buttonStatus.setImageDrawable(getResources()
									.getDrawable(R.drawable.msg_state_not_warned));
							if (s.getActualWarningTime() > 2) {
								holder.buttonStatus
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Util.showDialog(
														SubitemActivity.this,
														SubitemActivity.this,
														Util.getBelowThresholdButDelayToast(s),
														s.getTime().getTime(),
														true);
											}
										});
							} else {
								holder.buttonStatus
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Util.showDialog(
														SubitemActivity.this,
														SubitemActivity.this,
														Util.getBelowThresholdToast(s),
														s.getTime().getTime(),
														false);
											}
										});
							}

						} else {
							holder.buttonStatus.setImageDrawable(getResources()
									.getDrawable(R.drawable.msg_state_delayed));
							holder.buttonStatus
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											List<AlertSubitem> subitems = s
													.getItem().getSubitems();
											String timeString = null;
											if (subitems.get(
													subitems.size() - 1)
													.getDistance() < 800.0f) {
												timeString = Util
														.getDelayTimeString(
																s.getActualWarningTime(),
																false, false);
											} else {
												timeString = Util
														.getDelayTimeString(
																s.getActualWarningTime(),
																false, true);
											}
											Util.showDialog(getContext(),
													SubitemActivity.this,
													timeString, s.getTime()
															.getTime(), true);
										}
									});
						}
					}

					if (!s.getArriveTimeString().equals(
							"预计到达时刻：  01月01日 08:00:00")) {
						holder.textArriveEQTime
								.setText(s.getArriveTimeString());
					} else {
						holder.textArriveEQTime.setText("");
					}
				} else { // It's NOT Earthquake Alert Item
					// For other sources, the title joins the network name and the report type,
					// each falling back to a fixed default when null, in 18-size text.
					holder.tv.setTextSize(18f);
					String gsn;
					if (s.getGsn() == null) {
						gsn = "中国地震台网中心";
					} else {
						gsn = s.getGsn();
					}

					String type;
					if (s.getType() == null) {
						type = "自动速报";
					} else {
						type = s.getType();
					}

					holder.tv.setText(String.format("%s%s测定", gsn, type));
				}

				return view;

			}

		};
		listView.setAdapter(adapter);
		// The redraw is posted through runOnUiThread.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}

				});
			}

		};
		listView.setOnItemClickListener(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter(ACTION_REFRESH));
		// Registered on the Context, not on LocalBroadcastManager, so it receives the
		// kicked-offline action sent outside this process's local broadcasts. It only redraws the
		// list.
		dataChangedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				adapter.notifyDataSetChanged();
			}

		};
		registerReceiver(dataChangedReceiver, new IntentFilter(
				"com.brivitor.earthquakewarning.PushReceiver.ACTION_KICKED_OFFLINE"));

	}

	private void changeActionBarStyle() {
		// Replaces the action bar with the custom title layout, shows its back button, and sets
		// the title by source: warning info for 0, the other string for any other source.
		getSupportActionBar().setCustomView(
				LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		TextView tv = (TextView) findViewById(R.id.actionbar_title);
		if (item.getSource() == 0) {
			tv.setText(R.string.warning_info);
		} else {
			tv.setText(R.string.ew_info);
		}
	}

	/**
	 * Closes the screen with the slide-right animations; overridePendingTransition applies to the
	 * finish just before it.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void onDestroy() {
		// Drops both receivers registered in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (dataChangedReceiver != null) {
			unregisterReceiver(dataChangedReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Every row opens the same map. The position is not used; the latest subitem's fields are
		// sent, plus sourceType as "type".
		List<AlertSubitem> list = item.getSubitems();
		AlertSubitem subitem = list.get(list.size() - 1);
		startActivity(new Intent(this, MapActivity.class)
				.putExtra("time", subitem.getTime())
				.putExtra("magnitude", subitem.getMagnitude())
				.putExtra("latitude", subitem.getLatitude())
				.putExtra("longitude", subitem.getLongitude())
				.putExtra("epicenter", subitem.getEpicenter())
				.putExtra("depth", subitem.getDepth())
				.putExtra("city", subitem.getCity())
				.putExtra("distance", subitem.getDistance())
				.putExtra("manoeuvre", subitem.isManoeuvre())
				.putExtra("type", sourceType));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

}
