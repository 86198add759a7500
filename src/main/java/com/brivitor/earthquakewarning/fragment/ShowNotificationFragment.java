/*
 * Shows the stored notification list and lets the user mark rows for a contextual action bar with
 * delete and collection actions. Rows come from the list returned by NotificationStore, wrapped in
 * an ArrayAdapter whose getView tints marked rows. One broadcast receiver redraws the list when a
 * notification is added, and another ends any open action mode when a switch broadcast arrives. A
 * long click starts the action mode and marks the row; while the mode is open, plain clicks toggle
 * marks, and the mode ends once no row is marked. Outside the mode, a click opens the item's
 * detail in EditActivity.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.EditActivity;
import com.brivitor.earthquakewarning.domain.NotificationItem;
import com.brivitor.earthquakewarning.domain.NotificationStore;
import com.brivitor.earthquakewarning.util.ProgressTask;

import java.util.List;

public class ShowNotificationFragment extends SherlockFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback {
    private ListView listView;
    private ArrayAdapter<NotificationItem> adapter;
    private List<NotificationItem> items;
    private BroadcastReceiver receiver;
    private ActionMode actionMode;
    /**
     * Tint for marked rows; it is set in getView and also directly on the clicked view, so the
     * change shows before any redraw.
     */
    private final int tintColor = Color.parseColor("#00BFFF");
    /**
     * Ends any open action mode when the switch-fragment broadcast arrives; finishing the mode
     * calls onDestroyActionMode, which clears the marks.
     */
    private BroadcastReceiver switchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (actionMode != null) {
                actionMode.finish();
                // Nulled here as well as in onDestroyActionMode, so later clicks see no open mode
                // right away.
                actionMode = null;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_show_notification,
                container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) getView().findViewById(R.id.list);
        // ArrayAdapter uses the given list as its backing store, so notifyDataSetChanged shows
        // whatever this list holds at that moment.
        items = NotificationStore.sharedInstance(getActivity()).getItems();
        adapter = new ArrayAdapter<NotificationItem>(getActivity(),
                R.layout.row_notification_item,
                R.id.details, items) {

            // Every row reports itself enabled, so clicks and long clicks reach the listeners.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The holder is cached in the row's tag, so the lookups and link setup run once
                // per row view rather than on every bind.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();

                    // The base ArrayAdapter fills R.id.details with the item's toString(); web
                    // URLs in that text become clickable.
                    holder.textTop = (TextView) view.findViewById(R.id.details);
                    holder.textTop.setAutoLinkMask(Linkify.WEB_URLS);
                    holder.textTop.setMovementMethod(LinkMovementMethod.getInstance());

                    holder.textBottom = (TextView) view.findViewById(R.id.text_date);
                    view.setTag(holder);
                }
                NotificationItem item = getItem(position);

                holder.textBottom.setText(item.getTimeString());
                // The background is reset for unmarked rows because a recycled view may still
                // carry the tint of a marked item.
                if (item.isMarkFlag()) {
                    view.setBackgroundColor(tintColor);
                } else {
                    view.setBackgroundColor(0);
                }

                return view;
            }
        };
        listView.setAdapter(adapter);
        // Redraws the list when a notification-added broadcast arrives.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                adapter.notifyDataSetChanged();
            }
        };
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        getActivity().registerReceiver(receiver,
                new IntentFilter("com.brivitor.earthquakewarning.ACTION_NOTIFICATION_ADDED"));
        getActivity().registerReceiver(switchReceiver, new IntentFilter("com.brivitor.ACTION_SWITCH_FRAGMENT"));
    }

    @Override
    public void onDestroy() {
        // receiver is assigned only in onActivityCreated, so it is null if that step never ran.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (switchReceiver != null) {
            getActivity().unregisterReceiver(switchReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on resume so items added while paused appear.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Leaving the screen ends the action mode, which also clears the marks through
        // onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        super.onPause();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only the first long click starts a mode, and onCreateActionMode stores it; later long
        // clicks just mark more rows.
        if (actionMode == null) {
            getSherlockActivity().startActionMode(this);
        }
        NotificationItem item = adapter.getItem(position);
        item.setMarkFlag(true);
        view.setBackgroundColor(tintColor);
        // Returning true consumes the long click, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        NotificationItem item = adapter.getItem(position);

        // With no open mode a click opens the detail; with one it toggles the row's mark.
        if (actionMode == null) {
            startActivity(new Intent(getActivity(), EditActivity.class).putExtra(
                    "content", item.getDetail()));
            getActivity().overridePendingTransition(
                    R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            item.setMarkFlag(!item.isMarkFlag());
            if (!item.isMarkFlag()) {
                view.setBackgroundColor(0);
                // Scans for any row still marked; if one is found the method returns early, so the
                // mode stays open and the read broadcast below is not sent. Example: with rows 0
                // and 2 marked, unmarking row 2 finds row 0 and returns.
                for (int i = adapter.getCount() - 1; i > -1; i--) {
                    NotificationItem tmpItem = adapter.getItem(i);
                    if (tmpItem.isMarkFlag())
                        return;
                }
                actionMode.finish();
                actionMode = null;
            } else {
                view.setBackgroundColor(tintColor);
            }
        }
        // Sent after opening a detail or marking a row; the unmark path reaches it only when the
        // last mark was cleared.
        getActivity().sendBroadcast(
                new Intent("FILTER_ACTION_READ_RECORD")
                        .putExtra("EXTRA_INTENT_READ",
                                "EXTRA_INTENT_READ_NOTIFI"));
    }

    // ActionMode.Callback
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_item, menu);
        // Stored so clicks know a mode is open.
        actionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // Both actions run their store operation in doInBackground of a ProgressTask, which
            // also receives the mode.
            new ProgressTask(getActivity(), mode) {

                protected String doInBackground(Void... arg0) {
                    NotificationStore.sharedInstance(getActivity())
                            .deleteItem();
                    return null;
                }
            }.execute();
        } else if (item.getItemId() == R.id.collection) {
            new ProgressTask(getActivity(), mode) {

                protected String doInBackground(Void... arg0) {
                    NotificationStore.sharedInstance(getActivity())
                            .copyItem();
                    return null;
                }
            }.execute();
        } else {
            // Unknown menu items are left unhandled.
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends (done button, pause or switch broadcast); it calls the
        // store's clearFlags and redraws so the rows lose their tint.
        NotificationStore.sharedInstance(getActivity()).clearFlags();
        actionMode = null;
        adapter.notifyDataSetChanged();
    }

    // Caches the text views of a list row.
    private class ViewHolder {
        /**
         * textTop holds the detail text view, textBottom the date view.
         */
        TextView textTop;
        TextView textBottom;
    }
}
