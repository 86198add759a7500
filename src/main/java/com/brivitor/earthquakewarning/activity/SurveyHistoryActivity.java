/*
 * Lists saved survey records from the local "survey" table, newest first, with an upload-state
 * icon on each row. A header counts the records against a limit of 20, and a footer appears only
 * when there are records. onCreate trims the table, loads the rows into surveyItems and binds them
 * to the list. An upload-success broadcast reloads the table and calls refresh, which also runs on
 * every resume. Tapping a row sends all of that record's fields to UploadDetailActivity, and
 * onDestroy closes the database.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.SurveyItem;
import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SurveyHistoryActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Per-row view cache kept in the row's tag.
	 */
	private class ViewHolder {
		TextView time;
		TextView text;
		ImageView success;
		ImageView uploading;
		ImageView fail;
	}

	private DatabaseManager dbManager;
	private List<SurveyItem> surveyItems;
	private ArrayAdapter<SurveyItem> adapter;
	private TextView header;
	/**
	 * Kept as a field so refresh can show or hide it by record count.
	 */
	private View footer;

	private BroadcastReceiver uploadReceiver;

	/**
	 * Reads every column of every row in the survey table, ordered by time descending; the caller
	 * must close the returned cursor.
	 */
	private Cursor getCursor() {
		return dbManager.openDatabase().query(
				"survey", null, null, null, null,
				null, "time DESC");
	}

	/**
	 * Builds a new list on each call and assigns it to surveyItems, reading each column by name.
	 * The cursor is closed after the last row.
	 */
	private void initSurveyItems() {
		surveyItems = new ArrayList<SurveyItem>();
		Cursor cursor = getCursor();
		while (cursor.moveToNext()) {
			SurveyItem item = new SurveyItem();
			item.setTime(cursor.getLong(cursor
					.getColumnIndex("time")));
			item.setCity(cursor
					.getString(cursor
							.getColumnIndex("city")));
			item.setDistrict(cursor
					.getString(cursor
							.getColumnIndex("district")));
			item.setContent(cursor
					.getString(cursor
							.getColumnIndex("content")));
			item.setUploaded(cursor
					.getInt(cursor
							.getColumnIndex("uploaded")));
			item.setType(cursor
					.getInt(cursor
							.getColumnIndex("type")));
			item.setDescription(cursor
					.getString(cursor
							.getColumnIndex("description")));
			item.setPathOne(cursor
					.getString(cursor
							.getColumnIndex("pathOne")));
			item.setPathTwo(cursor
					.getString(cursor
							.getColumnIndex("pathTwo")));
			item.setPathThree(cursor
					.getString(cursor
							.getColumnIndex("pathThree")));
			item.setFloors(cursor.getInt(cursor
					.getColumnIndex("floors")));
			item.setIsAlert(cursor.getInt(cursor
					.getColumnIndex("isAlert")));
			item.setIsAction(cursor.getInt(cursor
					.getColumnIndex("isAction")));
			item.setActions(cursor
					.getString(cursor
							.getColumnIndex("actions")));
			surveyItems.add(item);
		}
		cursor.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey_history);

		changeActionBarStyle();

		// Trims the stored records to 20 before the first read, matching the 20 named in the
		// header text.
		Util.deleteItemBeyondLimit(getApplicationContext(), 20);

		ListView listView = (ListView) findViewById(R.id.list);
		header = (TextView) getLayoutInflater().inflate(R.layout.header,
				listView, false);
		// Header and footer are added as not selectable. The header shifts item positions by one,
		// which onItemClick accounts for.
		listView.addHeaderView(header, null, false);

		footer = getLayoutInflater().inflate(R.layout.footer_survey, listView,
				false);
		listView.addFooterView(footer, null, false);

		// Must be set before initSurveyItems, which queries through it.
		dbManager = DatabaseManager.getInstance(this);
		initSurveyItems();
		// The adapter keeps the first list object, while getView reads the surveyItems field, so
		// both must hold the same rows; the upload receiver keeps them in step.
		adapter = new ArrayAdapter<SurveyItem>(this, R.layout.row_survey,
				R.id.time, surveyItems) {

			// One formatter shared by all rows; each stored time is read as epoch milliseconds
			// through new Date(long).
			private SimpleDateFormat fmt = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				ViewHolder holder = (ViewHolder) view.getTag();
				if (null == holder) {
					holder = new ViewHolder();
					holder.time = (TextView) view.findViewById(R.id.time);
					holder.text = (TextView) view.findViewById(R.id.text);
					holder.success = (ImageView) view
							.findViewById(R.id.check_mark);
					holder.uploading = (ImageView) view
							.findViewById(R.id.check_uploading);
					holder.fail = (ImageView) view
							.findViewById(R.id.check_upload_fail);
				}
				view.setTag(holder);

				SurveyItem item = surveyItems.get(position);
				holder.time.setText(fmt.format(new Date(item.getTime())));
				// nullHack turns missing parts into empty text, so a record with only a city shows
				// "city  " rather than "null".
				holder.text.setText(nullHack(item.getCity()) + " "
						+ nullHack(item.getDistrict()) + " "
						+ nullHack(item.getContent()));
				// Upload state codes: 0 shows the fail icon, 1 the uploading icon, 2 the check
				// mark. Any other value leaves the icons as the recycled view had them.
				switch (item.getUploaded()) {
				case 0:
					holder.success.setVisibility(View.INVISIBLE);
					holder.uploading.setVisibility(View.INVISIBLE);
					holder.fail.setVisibility(View.VISIBLE);
					break;
				case 1:
					holder.success.setVisibility(View.INVISIBLE);
					holder.uploading.setVisibility(View.VISIBLE);
					holder.fail.setVisibility(View.INVISIBLE);
					break;
				case 2:
					holder.success.setVisibility(View.VISIBLE);
					holder.uploading.setVisibility(View.INVISIBLE);
					holder.fail.setVisibility(View.INVISIBLE);
					break;
				}
				return view;

			}

		};
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		// An upload broadcast reads the records again and redraws the rows and header.
		uploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Order matters: initSurveyItems replaces surveyItems with a fresh list, clear
				// empties the adapter's own list, and addAll copies the fresh rows into it. Both
				// lists then hold the same rows before refresh redraws.
				initSurveyItems();
				adapter.clear();
				adapter.addAll(surveyItems);
				refresh();
			}
		};
		registerReceiver(uploadReceiver, new IntentFilter(
				"com.brivitor.ACTION_UPLOAD_SUCCESS"));
	}

	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(
				LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		TextView tv = (TextView) findViewById(R.id.actionbar_title);
		tv.setText(R.string.survey_history);
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Returns an empty string for null and the input otherwise.
	 */
	private String nullHack(String input) {
		return (input == null ? "" : input);
	}

	/**
	 * Redraws the rows and updates the header count and footer. For example, 3 records give
	 * "已有记录3条，共可保存20条" and a visible footer; no records hide the footer.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
		header.setText("已有记录" + adapter.getCount() + "条，共可保存20条");
		if (adapter.getCount() > 0) {
			footer.setVisibility(View.VISIBLE);
		} else {
			footer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// The count and footer are refreshed each time the screen comes back to the front.
		refresh();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (uploadReceiver != null) {
			unregisterReceiver(uploadReceiver);
		}
		// Closes the database that getCursor opened through the manager.
		dbManager.closeDatabase();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the list header occupies position 0
		SurveyItem item = surveyItems.get(position - 1);
		// Passes the record's fields as extras under these keys: the description as "desc", the
		// paths as "file1" to "file3", and floors as "floor".
		startActivity(new Intent(this, UploadDetailActivity.class)
				.putExtra("type",
						item.getType())
				.putExtra("time",
						item.getTime())
				.putExtra("city",
						item.getCity())
				.putExtra("district",
						item.getDistrict())
				.putExtra("content",
						item.getContent())
				.putExtra("desc",
						item.getDescription())
				.putExtra("file1",
						item.getPathOne())
				.putExtra("file2",
						item.getPathTwo())
				.putExtra("file3",
						item.getPathThree())
				.putExtra("floor",
						item.getFloors())
				.putExtra("isAlert",
						item.getIsAlert())
				.putExtra("isAction",
						item.getIsAction())
				.putExtra("actions",
						item.getActions()));

	}

}
