/*
 * Keeps an in-memory list of earthquake status records that mirrors the "status" table, newest
 * first, behind one lazily created shared instance. Loading reads every row by descending
 * startTime. Creation inserts a row on the caller's thread and then posts the list insertion to
 * the main looper, while updates and deletions write the table and the list together. The query
 * methods build time windows from Util.getCalibratedTime, with startTime in milliseconds and
 * keepTime in minutes. Loading, updating, deleting and the posted insertion lock the instance;
 * getItems, the query methods and getLastestItem read the list without locking.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatusStore {
	private static StatusStore instance;
	private Context mContext;
	/**
	 * Index 0 is the newest record, because loads sort by startTime descending and new records are
	 * inserted at the front.
	 */
	private List<StatusItem> items;
	/**
	 * Bound to the main looper, so list insertions from createStatusItem run on the UI thread
	 * whichever thread created the record.
	 */
	private Handler handler;
	
	private StatusStore(Context context) {
		mContext = context.getApplicationContext();
		loadAllItems();
		
		handler = new Handler(Looper.getMainLooper());
	}
	
	public List<StatusItem> getItems() {
		return items;
	}
	
	public List<StatusItem> getLatest24HoursItems(){
		List<StatusItem> statusItems = new ArrayList<StatusItem>();
		long currentTime = Util.getCalibratedTime(mContext);
		int hours = 0;
		for(StatusItem item : items){
			// Whole hours of (now - start + keepTime), truncated. For example, a record started 23
			// h ago with keepTime 30 gives (23 h + 30 min) / 1 h = 23, so it is kept, while one
			// started 25 h ago gives 25 and is dropped.
			hours = (int) ((currentTime - item.getStartTime() + item.getKeepTime() * 60 * 1000) / (60*60*1000));
			if(hours <= 24){
				statusItems.add(item);
			}
		}
		// When nothing falls in the window but records exist, the newest record is returned, so a
		// non-empty store never yields an empty list here.
		if(items.size() > 0 && statusItems.size() < 1){
			statusItems.add(items.get(0));   //Default event. 
		}
		return statusItems;
		
	}
	public List<StatusItem> getItemsByTime(long time){
		List<StatusItem> statusItems = new ArrayList<StatusItem>();
		int statusItemsSize = 3;
		// With more than three records, returns the first record whose window (startTime -
		// keepTime minutes, startTime) strictly contains time, plus two neighbours. With three or
		// fewer, the shared list itself is returned and sorted in place.
		if(items.size() > statusItemsSize){
			for(int i=0; i<items.size(); i++){
				StatusItem item = items.get(i);
				long endtime = item.getStartTime() - item.getKeepTime()*60*1000;  
				if(time > endtime &&  time <item.getStartTime()){ 
					statusItems.add(item);
					// Neighbours are picked so that three records come back: the two after index
					// 0, the two before the last index, otherwise one on each side. A size above
					// three keeps these indices in range.
					if(i==0){
						statusItems.add(items.get(i+1));
						statusItems.add(items.get(i+2));
					}else if (i==items.size()-1){
						statusItems.add(items.get(i-1));
						statusItems.add(items.get(i-2));
					}else{
						statusItems.add(items.get(i+1));
						statusItems.add(items.get(i-1));
					}
					break;
				}
			}
		}else{
			statusItems = items;
		}
		// Orders newest first by startTime; if no window matched, the list is empty.
		Collections.sort(statusItems, new Comparator<StatusItem>() {
			@Override
			public int compare(StatusItem lhs, StatusItem rhs) {
				return rhs.getStartTime().compareTo(lhs.getStartTime());
			}	
		});
		return statusItems;
	}

	/**
	 * Assigns a new list rather than clearing the old one, so a list obtained earlier from
	 * getItems keeps its old contents.
	 */
	public synchronized void loadAllItems() {
		items = new ArrayList<StatusItem>();
		DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
		Cursor cursor = dbManager.openDatabase().query("status", null, null, null, null, null, "startTime DESC");
		while (cursor.moveToNext()) {
			StatusItem item = new StatusItem();
			item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			item.setStatusType(cursor.getInt(cursor.getColumnIndex("statusType")));
			item.setStartTime(cursor.getLong(cursor.getColumnIndex("startTime")));
			item.setKeepTime(cursor.getInt(cursor.getColumnIndex("keepTime")));
			items.add(item);
		}
		cursor.close();
		dbManager.closeDatabase();
	}
	
	public void createStatusItem(int statusType, int keepTime) {
		StatusItem item = new StatusItem();
		item.setStatusType(statusType);
		item.setStartTime(Util.getCalibratedTime(mContext));
		item.setKeepTime(keepTime);

		ContentValues values = new ContentValues();
		values.put("statusType", statusType);
		values.put("startTime", item.getStartTime());
		values.put("keepTime", keepTime);
		
		DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
		// insert returns the new row id, or -1 if the insert failed, and that value becomes the
		// item id.
		item.setId(dbManager.openDatabase().insert("status", null, values));
		dbManager.closeDatabase();
		
		final StatusItem finalItem = item;
		// The row is already in the table before the list changes, and until the main looper runs
		// this, getLastestItem still returns the previous record. notify wakes one thread waiting
		// on this instance.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized(StatusStore.this) {
					items.add(0, finalItem);
					StatusStore.this.notify();
				}
				
			}
		});
		
	}
	
	public StatusItem getLastestItem() {
		StatusItem item = null;
		if (items.size() > 0) {
			item = items.get(0);
		}
		return item;
	}
	
	/**
	 * Extends the newest record: time is added to its keepTime, its startTime is replaced, and
	 * both columns are written back by id. With an empty list nothing happens.
	 */
	public synchronized void updateItem(int time, long startTime) {
		if (items.size() >= 1) {
			StatusItem lastItem = items.get(0);
			lastItem.setKeepTime(lastItem.getKeepTime() + time);
			lastItem.setStartTime(startTime);
		
			DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
			SQLiteDatabase db = dbManager.openDatabase();
			ContentValues value = new ContentValues();
			value.put("keepTime", lastItem.getKeepTime());
			value.put("startTime", startTime);
			db.update("status", value, "_id = ?", new String[] {String.valueOf(lastItem.getId())});
			
			dbManager.closeDatabase();
		}
	}
	
	public synchronized void deleteAllItems() {
		items.clear();
		DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
		dbManager.openDatabase().delete("status", null, null);
		dbManager.closeDatabase();
	}

	/**
	 * Walks rows oldest first and deletes a row from the table and the list only when that row
	 * also appears in the list.
	 */
	public synchronized void deleteItemBeyondLimit() {
		List<AlertItem> alertItems = AlertItemStore.sharedInstance(mContext).getItems();
		DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = dbManager.openDatabase();
		Cursor cursor = db.query("status", null, null, null, null, null, "startTime ASC");
		// With no alerts, only the count matters: the oldest rows are removed until 1000 or fewer
		// remain.
		if (alertItems.size() < 1) {
			while (cursor.moveToNext()) {
				if (items.size() <= 1000) {
					break;
				} else {
					Long id = cursor.getLong(cursor.getColumnIndex("_id"));

					for (int i = items.size() - 1; i > -1; i--) {
						StatusItem item = items.get(i);
						if (item.getId().equals(id)) {
							db.delete("status", "_id = ?", new String[] {String.valueOf(item.getId())});
							items.remove(item);
							break;
						}
					}

				}
			}
			cursor.close();
			dbManager.closeDatabase();
			return;
		}
		
		AlertItem alertItem;
		// The reference alert is the last one, or the one before it when a default alert exists
		// and there are at least two alerts.
		if(AlertItemStore.sharedInstance(mContext).isDefaultItemExist() && alertItems.size() > 1) {
			alertItem = alertItems.get(alertItems.size() - 2);
		} else {
			alertItem = alertItems.get(alertItems.size() - 1);
		}
		long curent_time = Util.getCalibratedTime(mContext);
		// time_limit is the age of the reference alert. For example, an alert received 5 h ago
		// gives 5 h: a row started 6 h ago is deleted, while a row started 4 h ago ends the loop
		// if at most 1000 records remain.
		long time_limit = curent_time - alertItem.getReceivedTime();

		while (cursor.moveToNext()) {
			
			long startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
			if ( (curent_time - startTime <= time_limit) && items.size() <= 1000) {
				break;
			} else {
				Long id = cursor.getLong(cursor.getColumnIndex("_id"));

				for (int i = items.size() - 1; i > -1; i--) {
					StatusItem item = items.get(i);
					if (item.getId().equals(id)) {
						db.delete("status", "_id = ?", new String[] {String.valueOf(item.getId())});
						items.remove(item);
						break;
					}
				}

			}
		}
		cursor.close();
		dbManager.closeDatabase();
	}
	
	public synchronized void deleteItemBeyondTimeLimit() {
		DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = dbManager.openDatabase();
		Cursor cursor = db.query("status", null, null, null, null, null, "startTime DESC");
		long currentTime = Util.getCalibratedTime(mContext);
		while (cursor.moveToNext()) {
			long startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
			// Whole hours, truncated, so only rows at least 25 h old are deleted; for example, 24
			// h 59 min gives 24 and the row stays.
			int time = (int) ((currentTime - startTime) / (60*60*1000)); 		
			
			if(time > 24) {
				Long id = cursor.getLong(cursor.getColumnIndex("_id"));
				for (int i = 0; i < items.size(); i++) {
					StatusItem item = items.get(i);
					if (item.getId().equals(id)) {
						db.delete("status", "_id = ?", new String[] {String.valueOf(item.getId())});
						items.remove(item);
					}
				}
			}
		}
	
		cursor.close();
		dbManager.closeDatabase();
	}
	
	/**
	 * The class-level lock means only the first call creates the instance; later calls ignore
	 * their context.
	 */
	public static synchronized StatusStore sharedInstance(Context context) {
		if (instance == null) {
			instance = new StatusStore(context);
		}
		return instance;
	}

}
