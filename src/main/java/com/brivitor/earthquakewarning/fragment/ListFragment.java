/*
 * Shows the stored alert items in a list under a header that gives the row count and the capacity,
 * and lets the user open, replay or batch-select them. The adapter wraps the list returned by the
 * store's getItems, and refresh only redraws rows and rewrites the header; an item-added broadcast
 * and each resume trigger it. Long-press opens an action mode, and the actionMode field then
 * blocks replay clicks and makes item clicks toggle selection flags instead of opening details.
 * Deleting or copying the marked items runs in a ProgressTask, and closing the mode clears the
 * flags. onActivityCreated must run before refresh, since it creates the adapter, header and
 * sizes.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.MainActivity;
import com.brivitor.earthquakewarning.activity.SubitemActivity;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.AlertSubitem;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.util.ProgressTask;
import com.brivitor.earthquakewarning.util.Util;

import java.util.List;

/**
 * Acts as its own item-click, long-click and action-mode callback, so the list listeners and the
 * selection menu share the actionMode field directly.
 */
public class ListFragment extends SherlockFragment implements
		OnItemClickListener, OnItemLongClickListener, Callback {
	/**
	 * Non-null only while the selection mode is open: set in onCreateActionMode and cleared when
	 * the mode ends, on pause, on a fragment-switch broadcast, or when the last marked row is
	 * unmarked.
	 */
	private ActionMode actionMode;
	private ArrayAdapter<AlertItem> adapter;
	private TextView header;
	private BroadcastReceiver receiver;
	/**
	 * Background for rows whose deletion flag is set, applied both on long-click and whenever the
	 * adapter binds a row.
	 */
	private final int tintColor = Color.parseColor("#00BFFF");
	/**
	 * Labels for the cache-size preference, indexed by the stored cacheSize value; loaded in
	 * onActivityCreated.
	 */
	private String[] sizes;
	private View footer;

	/**
	 * The preference index defaults to 3 and must be a valid index into sizes. Needs adapter,
	 * header and sizes, so it can only run after onActivityCreated.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
		header.setText("已有记录" + adapter.getCount() + "条，共可保存"
				+ sizes[Util.getPref(getActivity()).getInt("cacheSize", 3)]
				+ "条");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onDestroy() {
		// Both receivers are registered in onActivityCreated; switchReceiver is assigned when the
		// fragment is constructed, so it is never null here.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
		if (switchReceiver != null)
			getActivity().unregisterReceiver(switchReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Finishing the mode runs onDestroyActionMode, which clears the selection flags, so a
		// half-made selection does not outlast the pause.
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = (ListView) getView().findViewById(R.id.list);
		header = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.header, listView, false);
		// Added before setAdapter and not selectable, so positions passed to the click listeners
		// are one ahead of adapter indices.
		listView.addHeaderView(header, null, false);
		adapter = new ArrayAdapter<AlertItem>(getActivity(),
				R.layout.row_alert_item, R.id.text, AlertItemStore
						.sharedInstance(getActivity()).getItems()) {
			@Override
			public int getViewTypeCount() {
				return 2;
			}

			// Rows of each source are recycled separately, so getSource must return 0 or 1 for
			// every item to match the two view types.
			@Override
			public int getItemViewType(int position) {
				return getItem(position).getSource();
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// The base adapter inflates row_alert_item when needed and puts the item's
				// toString in R.id.text; the holder caches the other child views on the row's tag.
				View view = super.getView(position, convertView, parent);
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					holder.buttonReplay = (Button) view
							.findViewById(R.id.button_replay);
					holder.buttonStatus = (ImageView) view
							.findViewById(R.id.button_status_hint);
					holder.textUnderstairs = (TextView) view
							.findViewById(R.id.text_understairs);
					holder.textBottom = (TextView) view
							.findViewById(R.id.text_bottom);
					holder.textReceiveEQTime = (TextView) view
							.findViewById(R.id.text_fourth);
					holder.textArriveEQTime = (TextView) view
							.findViewById(R.id.text_fifth);
				}
				view.setTag(holder);
				AlertItem item = getItem(position);

				// Source 0 rows carry subitems and get the replay button and warning status; any
				// other source gets a plain details row with the wave icon. get(0) requires at
				// least one subitem.
				if (item.getSource() == 0) {
					final AlertSubitem subitem = item.getSubitems().get(0);
					holder.textUnderstairs.setText(item.getString());
					// This string matches a zero timestamp rendered in UTC+8, so rows with an
					// unset origin time show an empty line instead.
					if (!item.getTimeString().equals("发震时刻:1970年01月01日 08:00:00")) {
						holder.textBottom.setText(item.getTimeString());
					} else {
						holder.textBottom.setText("");
					}
					if (!item.getReceiveTimeString().equals(
							"接收时刻:1970年01月01日 08:00:00")) {
						holder.textReceiveEQTime.setText(item
								.getReceiveTimeString());
					} else {
						holder.textReceiveEQTime.setText("");
					}
					if (!item.getArriveTimeString().equals(
							"预计到达时刻：  01月01日 08:00:00")) {
						holder.textArriveEQTime.setText(item
								.getArriveTimeString());
					} else {
						holder.textArriveEQTime.setText("");
					}
					holder.buttonReplay.setText(R.string.replay);
					List<AlertSubitem> tmpItem = item.getSubitems();
					// The newest subitem's magnitude and distance decide which extra lines and
					// which button label the row shows.
					AlertSubitem tmpSubitem = tmpItem.get(tmpItem.size() - 1);
					// The receive and arrival lines show only for magnitude 5.0 or more with the
					// delay preference on; a 4.8 reading hides them whatever the setting.
					if (tmpSubitem.getMagnitude() < 5.0f
							|| !Util.getPref(getActivity()).getBoolean(
									"PREF_KEY_IS_OPEN_DELAY", false)) {
						holder.textReceiveEQTime.setVisibility(View.GONE);
						holder.textArriveEQTime.setVisibility(View.GONE);
					} else {
						holder.textReceiveEQTime.setVisibility(View.VISIBLE);
						holder.textArriveEQTime.setVisibility(View.VISIBLE);
					}
					// Below magnitude 3.5 or at a distance over 800 the button only reads details
					// and is made unclickable; otherwise it replays the countdown.
					if (tmpSubitem.getMagnitude() < 3.5f
							|| tmpSubitem.getDistance() > 800) {
						holder.buttonReplay.setText(R.string.details);
						holder.buttonReplay.setClickable(false);
					} else {
						holder.buttonReplay
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Replay is blocked while rows are being selected.
										if (actionMode != null)
											return;
										List<AlertSubitem> subitems = subitem
												.getItem().getSubitems();
										// Builds each subitem's warning time and its send offset
										// from the first subitem, then the longest countdown among
										// them.
										int[] replayTimeArray = new int[subitems
												.size()];
										long[] timeSentArray = new long[subitems
												.size()];
										long timeSpan = 0;
										long referenceTimeSent = subitems.get(0)
												.getTimeSent().getTime();
										for (int i = replayTimeArray.length - 1; i > -1; i--) {
											replayTimeArray[i] = subitem
													.getItem().getSubitems()
													.get(i).getWarningTime();
											timeSentArray[i] = subitems.get(i)
													.getTimeSent().getTime()
													- referenceTimeSent;
											// A span is the send offset plus the warning time in
											// ms. With offsets 0 and 3000 ms and warning times 20
											// s and 18 s, the spans are 20000 and 21000, so
											// timeSpan is 21000. timeSentArray[0] is still zero
											// when higher indices read it, and zero is also its
											// final value.
											long span = timeSentArray[i]
													- timeSentArray[0]
													+ replayTimeArray[i] * 1000L;
											if (timeSpan < span)
												timeSpan = span;
										}

										// The service gets the arrays as parallel indices, with
										// the city, row position, longest span and alert countdown
										// type; MainActivity is opened after it.
										getActivity().startService(
												new Intent(
														getActivity(),
														CountDownService.class)
														.putExtra(
																"com.brivitor.earthquakewarning.PushReceiver.city",
																subitem
																		.getCity())
														.putExtra(
																"com.brivitor.earthquakewarning.PushReceiver.wt",
																replayTimeArray)
														.putExtra(
																"com.brivitor.earthquakewarning.PushReceiver.tsd",
																timeSentArray)
														.putExtra(
																"com.brivitor.earthquakewarning.PushReceiver.si",
																position)
														.putExtra(
																"com.brivitor.earthquakewarning.PushReceiver.TIME_SPAN",
																timeSpan)
														.putExtra(
																"com.brivitor.earthquakewarning.EXTRA_KEY_COUNTDOWN_TYPE",
																CountDownService.ALERT_COUNTDOWN));
										startActivity(new Intent(
												getActivity(),
												MainActivity.class));
									}
								});
					}

					holder.buttonStatus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {

						}
					});

					// Each pass overwrites the icon and listener, so the last subitem's threshold
					// flag and time decide what the row shows. The warning-time figure is computed
					// from the first subitem on every pass.
					for (final AlertSubitem s : subitem.getItem().getSubitems()) {
						float travelTime = Util.getTravelTime(
								subitem.getDepth(), subitem.getDistance());
						// Origin time plus wave travel time, minus receive time, in whole seconds
						// plus 10. With travel time 20.5 s and receipt 15 s after origin, 5500 ms
						// becomes 5, which gives 15; positive values take the first icon branch
						// below.
						int actualWarningTime = (int) ((subitem.getTime()
								.getTime() + (long) (travelTime * 1000) - subitem
								.getTimeReceived().getTime()) / 1000) + 10;
						// Threshold reached or not, crossed with the sign of actualWarningTime,
						// picks one of four icon and dialog pairs.
						if (s.isReachedThreshold()) {
							if (actualWarningTime > 0) {// 达到预警阈值，且预警早于地震波到达
								holder.buttonStatus
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.msg_state_fail_resend));
								// A stored actual warning time above 2 picks the delay variant of
								// the dialog text and passes true to showDialog; otherwise the
								// plain text with false.
								if (subitem.getActualWarningTime() > 2) {
									holder.buttonStatus
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View arg0) {
													Util.showDialog(
															getActivity(),
															getActivity(),
															Util.getReachThresholdButDelayToast(subitem),
															s.getTime()
																	.getTime(),
															true);
													getActivity()
															.sendBroadcast(
																	new Intent(
																			"FILTER_ACTION_READ_RECORD")
																			.putExtra(
																					"EXTRA_INTENT_READ",
																					"EXTRA_INTENT_READ_RECORD"));
												}
											});
								} else {
									holder.buttonStatus
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View arg0) {
													Util.showDialog(
															getActivity(),
															getActivity(),
															Util.getReachThresholdToast(subitem),
															s.getTime()
																	.getTime(),
															false);
													getActivity()
															.sendBroadcast(
																	new Intent(
																			"FILTER_ACTION_READ_RECORD")
																			.putExtra(
																					"EXTRA_INTENT_READ",
																					"EXTRA_INTENT_READ_RECORD"));
												}
											});

								}

							} else {// 已经达到阈值并已延时预警
								holder.buttonStatus
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.msg_state_delayed));
								holder.buttonStatus
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View arg0) {
												List<AlertSubitem> subitems = subitem
														.getItem()
														.getSubitems();
												String timeString;
												// The delay text variant depends on whether the
												// newest subitem's distance is under 800.
												if (subitems.get(
														subitems.size() - 1)
														.getDistance() < 800)
													timeString = Util
															.getDelayTimeString(
																	subitem.getActualWarningTime(),
																	false, false);
												else
													timeString = Util
															.getDelayTimeString(
																	subitem.getActualWarningTime(),
																	false, true);
												Util.showDialog(getContext(),
														getActivity(),
														timeString, s
																.getTime()
																.getTime(), true);
												// Every status click sends this read-record
												// broadcast after its dialog, just as item clicks
												// do.
												getActivity()
														.sendBroadcast(
																new Intent(
																		"FILTER_ACTION_READ_RECORD")
																		.putExtra(
																				"EXTRA_INTENT_READ",
																				"EXTRA_INTENT_READ_RECORD"));
											}
										});
							}
						} else {// 未达到预警阈值
							if (actualWarningTime > 0) {
								holder.buttonStatus
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.msg_state_not_warned));
								if (subitem.getActualWarningTime() > 2) {
									holder.buttonStatus
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View arg0) {
													Util.showDialog(
															getActivity(),
															getActivity(),
															Util.getBelowThresholdButDelayToast(subitem),
															s.getTime()
																	.getTime(),
															true);
													getActivity()
															.sendBroadcast(
																	new Intent(
																			"FILTER_ACTION_READ_RECORD")
																			.putExtra(
																					"EXTRA_INTENT_READ",
																					"EXTRA_INTENT_READ_RECORD"));
												}
											});
								} else {
									holder.buttonStatus
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View arg0) {
													Util.showDialog(
															getActivity(),
															getActivity(),
															Util.getBelowThresholdToast(subitem),
															s.getTime()
																	.getTime(),
															false);
													getActivity()
															.sendBroadcast(
																	new Intent(
																			"FILTER_ACTION_READ_RECORD")
																			.putExtra(
																					"EXTRA_INTENT_READ",
																					"EXTRA_INTENT_READ_RECORD"));
												}
											});

								}
							} else {
								holder.buttonStatus
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.msg_state_delayed));
								holder.buttonStatus
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View arg0) {
												List<AlertSubitem> subitems = subitem
														.getItem()
														.getSubitems();
												String timeString;
												if (subitems.get(
														subitems.size() - 1)
														.getDistance() < 800)
													timeString = Util
															.getDelayTimeString(
																	subitem.getActualWarningTime(),
																	false, false);
												else
													timeString = Util
															.getDelayTimeString(
																	subitem.getActualWarningTime(),
																	false, true);
												Util.showDialog(getContext(),
														getActivity(),
														timeString, s
																.getTime()
																.getTime(), true);
												getActivity()
														.sendBroadcast(
																new Intent(
																		"FILTER_ACTION_READ_RECORD")
																		.putExtra(
																				"EXTRA_INTENT_READ",
																				"EXTRA_INTENT_READ_RECORD"));
											}
										});
							}
						}
					}
				} else {
					// Non-zero sources never replay.
					holder.buttonReplay.setText(R.string.details);
					holder.buttonReplay.setClickable(false);
					holder.buttonStatus.setImageResource(R.drawable.wave);
					if (!item.getTimeString().equals("发震时刻:1970年01月01日 08:00:00")) {
						holder.textBottom.setText(item.getTimeString());
					} else {
						holder.textBottom.setText("");
					}
					if (!item.getReceiveTimeString().equals(
							"接收时刻:1970年01月01日 08:00:00")) {
						holder.textReceiveEQTime.setText(item
								.getReceiveTimeString());
					} else {
						holder.textReceiveEQTime.setText("");
					}
					// Because view type follows source, these hidden views are only reused for
					// other non-zero rows and never leak into source 0 rows.
					holder.textUnderstairs.setVisibility(View.GONE);
					holder.textArriveEQTime.setVisibility(View.GONE);
					holder.buttonStatus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Shows a fixed string with a zero time.
							Util.showDialog(getActivity(), getActivity(),
									getString(R.string.from_state), 0L, false);
							getActivity()
									.sendBroadcast(
											new Intent(
													"FILTER_ACTION_READ_RECORD")
													.putExtra(
															"EXTRA_INTENT_READ",
															"EXTRA_INTENT_READ_RECORD"));
						}
					});
				}
				// Set on every bind, so a recycled view never keeps another row's tint.
				if (item.isDeletionFlag())
					view.setBackgroundColor(tintColor);
				else
					view.setBackgroundColor(Color.TRANSPARENT);
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		sizes = getResources().getStringArray(R.array.cache_sizes);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
		// Each item-added broadcast redraws the list and header.
		getActivity()
				.registerReceiver(
						receiver,
						new IntentFilter(
								"com.brivitor.earthquakewarning.ACTION_ALERTITEM_ADDED"));
		getActivity().registerReceiver(switchReceiver,
				new IntentFilter("com.brivitor.ACTION_SWITCH_FRAGMENT"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the header in step with the current count and cache-size preference each time the
		// fragment returns.
		refresh();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view,
			int position, long arg3) {
		// The first long-press opens the mode; later ones while it is open only mark more rows.
		if (actionMode == null)
			getSherlockActivity().startActionMode(this);
		// position - 1 skips the list header
		AlertItem item = adapter.getItem(position - 1);
		item.setDeletionFlag(true);
		// Both flags are set together, so one selection serves both the delete and the copy
		// action.
		item.setCollecitonFlag(true);
		view.setBackgroundColor(tintColor);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Outside selection mode a click opens the subitem screen for that adapter index, with a
		// slide animation.
		if (actionMode == null) {
			startActivity(new Intent(getActivity(), SubitemActivity.class)
					.putExtra("position", position - 1));
			getActivity().overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		} else {
			AlertItem item = adapter.getItem(position - 1);
			// Toggles both flags together, keeping them equal for the row.
			item.setDeletionFlag(!item.isDeletionFlag());
			item.setCollecitonFlag(!item.isCollecitonFlag());
			if (!item.isDeletionFlag()) {
				view.setBackgroundColor(Color.TRANSPARENT);
				// After an unmark the mode stays open while any item is still marked; when none
				// is, the mode is finished here.
				for (int i = adapter.getCount() - 1; i > -1; i--) {
					AlertItem tmpItem = adapter.getItem(i);
					if (tmpItem.isDeletionFlag()) {
						return;
					}
				}
				actionMode.finish();
				actionMode = null;
			} else {
				view.setBackgroundColor(tintColor);
			}
		}
		// Reached on every click except an unmark that leaves other rows marked, because that path
		// returns early.
		getActivity()
				.sendBroadcast(
						new Intent("FILTER_ACTION_READ_RECORD")
								.putExtra("EXTRA_INTENT_READ",
										"EXTRA_INTENT_READ_RECORD"));
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.menu_item, menu);
		// The mode is stored here because startActionMode's return value is not kept.
		actionMode = mode;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu built at creation needed no change.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Delete and collection each run the matching store call off the main thread in a
		// ProgressTask that is given the mode.
		if (item.getItemId() == R.id.delete) {
			new ProgressTask(getActivity(), mode) {
				@Override
				protected String doInBackground(Void... params) {
					AlertItemStore.sharedInstance(getActivity()).deleteItem();
					return null;
				}
			}.execute();
			return true;
		} else if (item.getItemId() == R.id.collection) {
			new ProgressTask(getActivity(), mode) {
				@Override
				protected String doInBackground(Void... params) {
					AlertItemStore.sharedInstance(getActivity()).copyItem();
					return null;
				}
			}.execute();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Runs however the mode ends, so flags are cleared after delete, copy, pause, fragment
		// switch or an emptied selection.
		AlertItemStore.sharedInstance(getActivity()).clearFlags();
		actionMode = null;
		adapter.notifyDataSetChanged();
		refresh();
	}

	/**
	 * Child views of one row, stored as the row's tag so later binds skip findViewById.
	 */
	private class ViewHolder {
		Button buttonReplay;
		ImageView buttonStatus;
		TextView textUnderstairs;
		TextView textBottom;
		TextView textReceiveEQTime;
		TextView textArriveEQTime;
	}

	/**
	 * Assigned when the fragment is constructed, so it exists for registration in
	 * onActivityCreated and for removal in onDestroy. A fragment-switch broadcast ends any open
	 * selection.
	 */
	private BroadcastReceiver switchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context atx, Intent itx) {
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
		}
	};
}
