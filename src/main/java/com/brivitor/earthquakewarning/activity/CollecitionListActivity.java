/*
 * Lists saved earthquake warning records between a count header and a footer, lets a row replay
 * its countdown, and supports multi-select deletion through an action mode. The ArrayAdapter reads
 * its list from CollectionItemStore, picks a row type by item source, and wires the replay and
 * status-icon buttons of each row. A long press, or a tap while the mode is active, sets or
 * toggles an item's deletion flag. The delete and clear actions run store changes in ProgressTask,
 * and ending the mode clears all flags. refresh runs on resume, after the mode ends, and on the
 * item-deleted broadcast.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.CollectionItem;
import com.brivitor.earthquakewarning.domain.CollectionItemStore;
import com.brivitor.earthquakewarning.domain.CollectionSubitem;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.util.ProgressTask;
import com.brivitor.earthquakewarning.util.Util;

import java.util.List;

public class CollecitionListActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ActionMode.Callback
{
	/**
	 * Backed by the store's own item list, so notifyDataSetChanged shows whatever the store holds
	 * at that moment.
	 */
	private ArrayAdapter<CollectionItem> adapter;
	/**
	 * Non-null only while the selection mode is active: it is set in onCreateActionMode and
	 * cleared when the mode ends, and it gates both row taps and replay.
	 */
	private ActionMode actionMode;
	private TextView header;
	private View footer;
	private final int tintColor = Color.parseColor("#00BFFF");
	private BroadcastReceiver receiver;

	/**
	 * Holds a row's subviews in the row's tag so that a recycled row can reuse them.
	 */
	private class ViewHolder
	{
		Button buttonReplay;
		ImageView buttonStatus;
		TextView textUnderstairs;
		TextView textBottom;
		TextView textReceiveEQTime;
		TextView textArriveEQTime;
	}

	/**
	 * Besides redrawing rows, rewrites the header with the current item count and shows the
	 * footer's inner view only when at least one item exists.
	 */
	public void refresh()
	{
		adapter.notifyDataSetChanged();
		header.setText("已收藏预警记录" + adapter.getCount() + "条");
		if (adapter.getCount() > 0)
		{
			((View) footer.getTag()).setVisibility(View.VISIBLE);
		}
		else
			((View) footer.getTag()).setVisibility(View.GONE);
	}

	@Override
	public void onDestroy()
	{
		if (receiver != null)
		{
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void changeActionBarStyle()
	{
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.my_record);

	}

	public void back(View v)
	{
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		changeActionBarStyle();
		ListView list = (ListView) findViewById(R.id.list);
		// Header and footer are added as non-selectable, so list positions are shifted by one:
		// list position 1 is adapter item 0, hence the position - 1 in the click handlers.
		header = (TextView) getLayoutInflater().inflate(R.layout.header, list, false);
		list.addHeaderView(header, null, false);

		footer = getLayoutInflater().inflate(R.layout.footer_offset, list, false);

		// The footer's tag holds its inner view, which refresh toggles between visible and gone.
		footer.setTag(footer.findViewById(R.id.footer));
		// When the signature preference is present, it fills the signature TextView of the
		// activity layout.
		String signature = Util.getPref(this).getString("signature", null);

		if (signature != null)
			((TextView) findViewById(R.id.signature)).setText(signature);
		list.addFooterView(footer, null, false);

		adapter = new ArrayAdapter<CollectionItem>
				(this, R.layout.row_alert_item, R.id.text, CollectionItemStore.sharedInstance(this).getItems())
		{
			// Two row types match getItemViewType, which returns the item's source; the code
			// treats source as 0 or 1, and ArrayAdapter needs every type to lie within 0 to count
			// minus 1.
			@Override
			public int getViewTypeCount()
			{
				return 2;
			}

			@Override
			public int getItemViewType(int position)
			{
				return getItem(position).getSource();
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				ViewHolder holder = (ViewHolder) v.getTag();
				final CollectionItem item = getItem(position);

				// Source 0 rows get the full warning treatment: time texts, a replay button and a
				// status icon derived from the subitems.
				if (item.getSource() == 0)
				{
					final CollectionSubitem subitem = item.getSubitems().get(0);
					if (holder == null)
					{
						holder = new ViewHolder();
						holder.buttonReplay = (Button) v.findViewById(R.id.button_replay);
						holder.buttonStatus = (ImageView) v.findViewById(R.id.button_status_hint);
						holder.textUnderstairs = (TextView) v.findViewById(R.id.text_understairs);
						holder.textBottom = (TextView) v.findViewById(R.id.text_bottom);
						holder.textReceiveEQTime = (TextView) v.findViewById(R.id.text_fourth);
						holder.textArriveEQTime = (TextView) v.findViewById(R.id.text_fifth);
					}
					v.setTag(holder);
					holder.textUnderstairs.setText(item.getString());
					//render the text
					if (!item.getTimeString().equals("发震时刻:1970年01月01日 08:00:00"))
						holder.textBottom.setText(item.getTimeString());
					else
						holder.textBottom.setText("");
					// As with the quake time, a receive or arrival string equal to its fixed
					// placeholder is blanked rather than shown.
					if (!item.getReceiveTimeString().equals("接收时刻:1970年01月01日 08:00:00"))
						holder.textReceiveEQTime.setText(item.getReceiveTimeString());
					else
						holder.textReceiveEQTime.setText("");
					if (!item.getArriveTimeString().equals("预计到达时刻：  01月01日 08:00:00"))
						holder.textArriveEQTime.setText(item.getArriveTimeString());
					else
						holder.textArriveEQTime.setText("");
					holder.buttonReplay.setText(R.string.replay);

					//receive and arrival times only for magnitude 5+ with the delay option on
					List<CollectionSubitem> tmpItem = item.getSubitems();
					// The thresholds below use the last subitem. With the delay preference on,
					// magnitude 5.2 shows both extra time rows, while 4.8 hides them whatever the
					// preference says.
					CollectionSubitem tmpSubitem = tmpItem.get(tmpItem.size() - 1);
					if (tmpSubitem.getMagnitude() < 5.0f || !Util.getPref(CollecitionListActivity.this).getBoolean("PREF_KEY_IS_OPEN_DELAY", false))
					{
						holder.textReceiveEQTime.setVisibility(View.GONE);
						holder.textArriveEQTime.setVisibility(View.GONE);
					}
					else
					{
						holder.textReceiveEQTime.setVisibility(View.VISIBLE);
						holder.textArriveEQTime.setVisibility(View.VISIBLE);
					}

					// Replay is offered only for magnitude 3.5 or more and distance 800 or less;
					// otherwise the button reads details and is made unclickable.
					if (tmpSubitem.getMagnitude() < 3.5f || tmpSubitem.getDistance() > 800)
					{
						holder.buttonReplay.setText(R.string.details);
						holder.buttonReplay.setClickable(false);
					}
					else
						holder.buttonReplay.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								// Replay is ignored while rows are being selected for deletion.
								if (actionMode == null)
								{
									final List<CollectionSubitem> subitems = subitem.getItem().getSubitems();
									final int size = subitems.size();
									int[] replayTimeArray = new int[size];
									long[] timeSentArray = new long[size];
									// Send times become offsets from the first subitem, and
									// timeSpan is the largest offset plus warning time in ms.
									// Subitems sent at +0 and +3000 ms with warning times 30 and
									// 25 s give spans 30000 and 28000, so timeSpan is 30000.
									// timeSentArray[0] stays at its default 0 while the loop runs
									// backwards, and it is also 0 once set.
									long referenceTimeSent = subitems.get(0).getTimeSent().getTime();

									long timeSpan = 0;

									for (int i = replayTimeArray.length - 1; i > -1; i--)
									{
										replayTimeArray[i] = subitem.getItem().getSubitems().get(i).getWarningTime();
										timeSentArray[i] = subitems.get(i).getTimeSent().getTime() - referenceTimeSent;
										final long span = timeSentArray[i] - timeSentArray[0] + (replayTimeArray[i] * 1000L);
										if (timeSpan < span)
											timeSpan = span;
									}

									// Hands CountDownService the city, the per-subitem warning
									// times, the send offsets, the row position and the total
									// span, marked as a collection countdown, then opens
									// MainActivity.
									startService(new Intent(getContext(), CountDownService.class)
											.putExtra("com.brivitor.earthquakewarning.PushReceiver.city", subitem.getCity())
											.putExtra("com.brivitor.earthquakewarning.PushReceiver.wt", replayTimeArray)
											.putExtra("com.brivitor.earthquakewarning.PushReceiver.tsd", timeSentArray)
											.putExtra("com.brivitor.earthquakewarning.PushReceiver.si", position)
											.putExtra("com.brivitor.earthquakewarning.PushReceiver.TIME_SPAN", timeSpan)
											.putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_COUNTDOWN_TYPE", CountDownService.COLLECTION_COUNTDOWN)
									);
									startActivity(new Intent(getContext(), MainActivity.class));
								}

							}
						});


					// Replaces any listener a recycled row carried, before the loop below may set
					// its own.
					holder.buttonStatus.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{

						}
					});

					// Every pass overwrites the icon and the click listener, while
					// actualWarningTime depends only on the first subitem, so the last subitem's
					// threshold flag decides what the row finally shows.
					for (final CollectionSubitem itemSubitem : subitem.getItem().getSubitems())
					{
						// Estimates the seconds of warning left as quake time plus travel time
						// minus receive time. The int cast applies before the division: travel
						// 20.0 s and receipt 5000 ms after the quake give (20000 - 5000) / 1000 +
						// 10 = 25, which counts as still in time.
						final float travelTime = Util.getTravelTime(subitem.getDepth(), subitem.getDistance());
						//要有10秒的反应时间
						int actualWarningTime = (int) (subitem.getTime().getTime() + (long) (travelTime * 1000) - subitem.getTimeReceived().getTime()) / 1000 + 10;

						// There are four outcomes, from threshold reached or not crossed with time
						// left or not. Rows with time left choose the delayed or the normal
						// message by whether the stored actual warning time exceeds 2.
						if (itemSubitem.isReachedThreshold()) //threshold reached
						{
							if (actualWarningTime > 0)//still in time
							{
								holder.buttonStatus.setImageDrawable(CollecitionListActivity.this.getResources().getDrawable(R.drawable.msg_state_fail_resend));
								if (subitem.getActualWarningTime() > 2) //really delayed
									holder.buttonStatus.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											Util.showDialog(getContext(), CollecitionListActivity.this, Util.getReachThresholdButDelayToast(subitem), itemSubitem.getTime().getTime(), true);
										}
									});
								else //not delayed
									holder.buttonStatus.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											Util.showDialog(getContext(), CollecitionListActivity.this, Util.getReachThresholdToast(subitem), itemSubitem.getTime().getTime(), false);
										}
									});
							}
							else //reached but too late
							{
								holder.buttonStatus.setImageDrawable(CollecitionListActivity.this.getResources().getDrawable(R.drawable.msg_state_delayed));
								holder.buttonStatus.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										String timeString;
										final List<CollectionSubitem> subitems = subitem.getItem().getSubitems();
										// The delay message variant depends on whether the last
										// subitem lies closer than 800.
										if (subitems.get(subitems.size() - 1).getDistance() < 800)
										{
											timeString = Util.getDelayTimeString(subitem.getActualWarningTime(), false, false);
										}
										else
										{
											timeString = Util.getDelayTimeString(subitem.getActualWarningTime(), false, true);
										}
										Util.showDialog(getContext(), CollecitionListActivity.this, timeString, itemSubitem.getTime().getTime(), true);
									}
								});
							}
						}
						else //not reached
						{
							if (actualWarningTime > 0)///still in time to be warned
							{
								holder.buttonStatus.setImageDrawable(CollecitionListActivity.this.getResources().getDrawable(R.drawable.msg_state_not_warned));
								if (subitem.getActualWarningTime() > 2) //really delayed
									holder.buttonStatus.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											Util.showDialog(getContext(), CollecitionListActivity.this, Util.getBelowThresholdButDelayToast(subitem), itemSubitem.getTime().getTime(), true);
										}
									});
								else
									holder.buttonStatus.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											Util.showDialog(getContext(), CollecitionListActivity.this, Util.getBelowThresholdToast(subitem), itemSubitem.getTime().getTime(), false);
										}
									});
							}
							else//failed to warn
							{
								holder.buttonStatus.setImageDrawable(CollecitionListActivity.this.getResources().getDrawable(R.drawable.msg_state_delayed));
								holder.buttonStatus.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										String timeString;
										final List<CollectionSubitem> subitems = subitem.getItem().getSubitems();
										if (subitems.get(subitems.size() - 1).getDistance() < 800)
										{
											timeString = Util.getDelayTimeString(subitem.getActualWarningTime(), false, false);
										}
										else
										{
											timeString = Util.getDelayTimeString(subitem.getActualWarningTime(), false, true);
										}
										Util.showDialog(getContext(), CollecitionListActivity.this, timeString, itemSubitem.getTime().getTime(), true);
									}
								});
							}
						}

					}

				}
				else //means from == 1
				{

					// Source 1 rows share the layout ids but show a wave icon, a non-clickable
					// details button, and no understairs text or arrival time.
					if (holder == null)
					{
						holder = new ViewHolder();
						holder.buttonReplay = (Button) v.findViewById(R.id.button_replay);
						holder.buttonStatus = (ImageView) v.findViewById(R.id.button_status_hint);
						holder.textUnderstairs = (TextView) v.findViewById(R.id.text_understairs);
						holder.textBottom = (TextView) v.findViewById(R.id.text_bottom);
						holder.textReceiveEQTime = (TextView) v.findViewById(R.id.text_fourth);
						holder.textArriveEQTime = (TextView) v.findViewById(R.id.text_fifth);
					}
					v.setTag(holder);
					holder.buttonReplay.setText(R.string.details);
					holder.buttonReplay.setClickable(false);
					holder.buttonStatus.setImageResource(R.drawable.wave);
                    //render the text
					if (!item.getTimeString().equals("发震时刻:1970年01月01日 08:00:00"))
						holder.textBottom.setText(item.getTimeString());
					else
						holder.textBottom.setText("");
					if (!item.getReceiveTimeString().equals("接收时刻:1970年01月01日 08:00:00"))
						holder.textReceiveEQTime.setText(item.getReceiveTimeString());
					else
						holder.textReceiveEQTime.setText("");
					holder.textUnderstairs.setVisibility(View.GONE);
					holder.textArriveEQTime.setVisibility(View.GONE);

					holder.buttonStatus.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Passes 0 as the time argument, where warning rows pass the quake
							// time.
							Util.showDialog(getContext(), CollecitionListActivity.this, getString(R.string.from_state), 0, false);
						}
					});
				}

				// The background follows the deletion flag, so a recycled row never keeps another
				// item's highlight.
				if (item.isDeletionFlag())
					v.setBackgroundColor(tintColor);
				else
					v.setBackgroundColor(Color.TRANSPARENT);
				return v;
			}


		};

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				refresh();
			}
		};
		// Any item-deleted broadcast received while the activity exists reruns refresh.
		registerReceiver(receiver, new IntentFilter("com.brivitor.earthquakewarning.ACTION_COLLECTIONALERTITEM_DELETED"));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshing on resume picks up store changes made while another screen was in front.
		refresh();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// startActionMode leads to onCreateActionMode, which is what stores the mode.
		if (actionMode == null)
			startActionMode(this);

		// A long press always flags the item, even if it was already flagged; only a tap unflags
		// it.
		CollectionItem item = adapter.getItem(position - 1);
		item.setDeletionFlag(true);
		view.setBackgroundColor(tintColor);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (actionMode == null)
		{
			// Outside selection mode, a tap opens the item's detail screen with the adapter index,
			// the header offset removed.
			startActivity(new Intent(this, CollectionSubitemActivity.class)
					.putExtra("position", position - 1));
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
		else
		{
			CollectionItem item = adapter.getItem(position - 1);
			item.setDeletionFlag(!item.isDeletionFlag());
			if (item.isDeletionFlag())
			{
				view.setBackgroundColor(tintColor);
			}
			else
			{
				view.setBackgroundColor(Color.TRANSPARENT);
				for (int i = adapter.getCount() - 1; i > -1; --i) //don't close ActionBar unless there are no longer any flagged items
				{
					CollectionItem tmpItem = adapter.getItem(i);
					if (tmpItem.isDeletionFlag())
						return;
				}
				// Clearing actionMode here as well keeps later taps from using the finished mode.
				actionMode.finish();
				actionMode = null;
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// Storing the mode here covers any start of the mode, not only the long-press path.
		mode.getMenuInflater().inflate(R.menu.menu_collection_item, menu);
		actionMode = mode;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{

		// Returning false tells the framework that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		final ActionMode tmpMode = mode;
		boolean handled = true;
		// Delete runs the store's deleteItem off the UI thread. Clear first asks for confirmation
		// and then runs deleteAllItems the same way. Both pass the current mode to ProgressTask.
		if (item.getItemId() == R.id.delete)
		{
			new ProgressTask(this, tmpMode)
			{
				protected String doInBackground(Void... params)
				{
					CollectionItemStore.sharedInstance(CollecitionListActivity.this).deleteItem();
					return null;
				}
			}.execute();
		}
		else if (item.getItemId() == R.id.clear)
		{
			new SherlockDialogFragment()
			{
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.clear)
							.setMessage(R.string.clear_earlywarning_hint)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									new ProgressTask(getActivity(), tmpMode)
									{
										protected String doInBackground(Void... pathsAndOptions)
										{
											CollectionItemStore.sharedInstance(getActivity()).deleteAllItems();
											return null;
										}
									}.execute();
								}
							});

					return builder.create();
				}
			}.show(getSupportFragmentManager(), null);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Leaving the mode by any route drops every deletion flag in the store, then refresh
		// clears the highlights.
		CollectionItemStore.sharedInstance(this).clearFlags();
		actionMode = null;
		refresh();
	}



}
