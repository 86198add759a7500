package com.brivitor.earthquakewarning.domain;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.SubitemActivity;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class is a cache for holding all alert items.
 * 
 * This class also provides other component an interface to read, add, update and delete alert items.
 */
public class AlertItemStore
{
	public static final String ACTION_ALERTITEM_ADDED = "com.brivitor.earthquakewarning.ACTION_ALERTITEM_ADDED";

	private static AlertItemStore instance;
	private Context mContext;
	private List<AlertItem> items;
	private List<MockAlertItem> mockItems;
	private Handler handler; // bound to the main looper

	public List<AlertItem> getItems()
	{
		return items;
	}

	private AlertItemStore(Context context)
	{
		// The store keeps the application context, so passing an Activity does not keep that
		// Activity alive.
		mContext = context.getApplicationContext();
		loadAllItems();
		handler = new Handler(Looper.getMainLooper());
	}

	/*
	 * ITS PURPOSE: Load all alert items into this class after this object is initialized.
	 * 
	 * DATABASE
	 * 
	 * The following list all the table/columns it queries, note sequence of operation is significant:
	 * 1. alert item, in order of occurTime, descending
	 * 2. alert subitem
	 * 3. link
	 */
	public synchronized void loadAllItems()
	{
		// 1. load alert item
		if (items == null)
			items = new ArrayList<AlertItem>();

		// Mock items are rebuilt from the database on every load, so entries added by
		// createMockAlertItem last only until the next load.
		mockItems = new ArrayList<MockAlertItem>();

		DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = databaseManager.openDatabase();
		Cursor cursor = db.query("item", null, null, null, null, null, "occurTime DESC");

		int source;
		AlertItem tmpItem;

		Map<Long, AlertItem> tmpItems = new HashMap<Long, AlertItem>(); // for later use
		while (cursor.moveToNext())
		{
			source = cursor.getInt(cursor.getColumnIndex("source"));
			tmpItem = new AlertItem(source,mContext);
			tmpItem.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			tmpItem.setEventID(cursor.getLong(cursor.getColumnIndex("id")));
			tmpItem.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
			// The item's received time is read from the occurTime column.
			tmpItem.setReceivedTime(cursor.getLong(cursor.getColumnIndex("occurTime")));
			

			tmpItems.put(tmpItem.getId(), tmpItem);
			items.add(tmpItem);
		}
		cursor.close();

		// 2. load alert subitem
		AlertSubitem tmpSubitem;
		cursor = db.query("subitem", null, null, null, null, null, null);

		Map<Long, AlertSubitem> tmpSubitems = new HashMap<Long, AlertSubitem>(); // for later use
		while (cursor.moveToNext())
		{
			tmpSubitem = new AlertSubitem();
			tmpSubitem.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			// Times are stored as epoch milliseconds and wrapped back into Date.
			tmpSubitem.setTime(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
			tmpSubitem.setTimeSent(new Date(cursor.getLong(cursor.getColumnIndex("timeSent"))));
			tmpSubitem.setTimeReceived(new Date(cursor.getLong(cursor.getColumnIndex("timeR"))));
			tmpSubitem.setTimeArrived(new Date(cursor.getLong(cursor.getColumnIndex("timeArrive"))));
			tmpSubitem.setEpicenter(cursor.getString(cursor.getColumnIndex("epic")));
			tmpSubitem.setMagnitude(cursor.getFloat(cursor.getColumnIndex("magn")));
			tmpSubitem.setIntensity(cursor.getFloat(cursor.getColumnIndex("intensity")));
			tmpSubitem.setDepth(cursor.getFloat(cursor.getColumnIndex("dep")));
			tmpSubitem.setLatitude(cursor.getFloat(cursor.getColumnIndex("lat")));
			tmpSubitem.setLongitude(cursor.getFloat(cursor.getColumnIndex("lng")));
			tmpSubitem.setReportNumber(cursor.getInt(cursor.getColumnIndex("reportNumber")));
			tmpSubitem.setCity(cursor.getString(cursor.getColumnIndex("city")));
			tmpSubitem.setDistance(cursor.getFloat(cursor.getColumnIndex("dist")));
			tmpSubitem.setWarningTime(cursor.getInt(cursor.getColumnIndex("warningTime")));
			tmpSubitem.setActualWarningTime(cursor.getInt(cursor.getColumnIndex("actualWarningTime")));
			// Booleans are stored as integers; any nonzero value reads as true.
			tmpSubitem.setReachedThreshold(cursor.getInt(cursor.getColumnIndex("reachedThreshold")) != 0);
			tmpSubitem.setThenIntensityThreshold(cursor.getFloat(cursor.getColumnIndex("intensityThreshold")));
			tmpSubitem.setThenMagnitudeThreshold(cursor.getFloat(cursor.getColumnIndex("magnitudeThreshold")));
			tmpSubitem.setThenDistanceThreshold(cursor.getFloat(cursor.getColumnIndex("distanceThreshold")));
			tmpSubitem.setManoeuvre(cursor.getInt(cursor.getColumnIndex("manoeuvre")) != 0);
			tmpSubitem.setWarningLocation(cursor.getInt(cursor.getColumnIndex("warningLocation")));
			tmpSubitem.setGsn(cursor.getString(cursor.getColumnIndex("gsn")));
			tmpSubitem.setType(cursor.getString(cursor.getColumnIndex("type")));

			tmpSubitems.put(tmpSubitem.getId(), tmpSubitem);
		}
		cursor.close();

		// 3. link alert item and cooresponding subitem
		cursor = db.query("link", null, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			// Rule: every link row must name an item and a subitem loaded in steps 1 and 2, or the
			// map lookups return null and the add below throws. This is why the three queries run
			// in this order.
			tmpItem = tmpItems.get(cursor.getLong(cursor.getColumnIndex("itemID")));
			tmpSubitem = tmpSubitems.get(cursor.getLong(cursor.getColumnIndex("subitemID")));
			tmpItem.getSubitems().add(tmpSubitem);
			tmpSubitem.setItem(tmpItem);
		}
		cursor.close();

		// - Sort subitems of each item: ascending according to reportNumber
		// - create list of MockAlertItem from items
		for (AlertItem item : items)
		{
			// Sort subitems
			Collections.sort(item.getSubitems(), new Comparator<AlertSubitem>()
			{
				public int compare(AlertSubitem lhs, AlertSubitem rhs)
				{
					// Orders ascending by reportNumber, so reports 3, 1, 2 become 1, 2, 3.
					return lhs.getReportNumber() - rhs.getReportNumber();
				}
			});

			// create list of MockAlertItem from items
			MockAlertItem mockItem = new MockAlertItem(item.getEventID());
			mockItem.setSource(item.getSource());
			mockItems.add(mockItem);

			// Subitems were sorted just above, so report numbers are copied in ascending order,
			// for example 1, 2, 3.
			for (AlertSubitem subitem : item.getSubitems())
			{
				mockItem.getSubitemReportNumbers().add(subitem.getReportNumber());
			}
		}

		databaseManager.closeDatabase();
	}

	private synchronized AlertItem itemForSourceAndEventID(int source, long eventID)
	{
		for (AlertItem item : items)
			if (item.getSource() == source && item.getEventID().longValue() == eventID)
				return item;

		return null;
	}

	public MockAlertItem mockItemForEventID(int source, long eventID)
	{
		for (MockAlertItem mockItem : mockItems)
			if (mockItem.getSource() == source && mockItem.getEventID().longValue() == eventID)
				return mockItem;

		return null;
	}

	/*
	 * This is a convenient function for creating an empty mock alert item.
	 */
	public MockAlertItem createMockAlertItem(int source, long eventID)
	{
		// The mock item is held only in memory and is not written to the database.
		MockAlertItem mockItem = new MockAlertItem(eventID);
		mockItem.setSource(source);
		mockItems.add(mockItem);
		return mockItem;
	}

	/*
	 * DATABASE Insert Item
	 * 
	 * The following list all the table/columns it updates: 1. alert item
	 * 
	 * triggered in this method: createAlertSubitem
	 */
	private AlertItem createAlertItem(long eventID, int source, String signature, long occurTime)
	{
		AlertItem newItem = new AlertItem(source,mContext);
		newItem.setEventID(eventID);
		newItem.setSource(source);

		ContentValues values = new ContentValues();
		values.put("source", source);
		values.put("id", eventID);
		values.put("signature", signature);
		values.put("occurTime", occurTime);

		DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = databaseManager.openDatabase();
		// The row id returned by insert becomes the item's id, and link rows refer to it.
		newItem.setId(db.insert("item", null, values));
		databaseManager.closeDatabase();

		return newItem;
	}

	/*
	 * This method creates a subitem from EXTRA_KEYS, then associates with an item which is created from the following parameters :
	 * final int source;
	 * final long eventID;
	 * final long timeReceived;
	 * final String signature;
	 * 
	 * If such item does not exist, it must create a new item then associate with the subitem
	 */
	public AlertSubitem createAlertSubitem(Bundle bundle)
	{

		// Whether a new item is created is determined by
		// EXTRA_KEY_REQUIRE_ITEM_CREATION

		// Extract info from bundle and create a subitem
		AlertSubitem subitem = new AlertSubitem();
		// Bundle.getInt returns 0 for a missing key, so a bundle without a source is handled as
		// source 0.
		int source = bundle.getInt("com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE");

		// collecting common attributes from subitems
		subitem.setTime(new Date(bundle.getLong("com.brivitor.earthquakewarning.PushReceiver.time")));
		subitem.setTimeSent(new Date(bundle.getLong("com.brivitor.earthquakewarning.PushReceiver.timeSent")));
		subitem.setTimeReceived(new Date(bundle.getLong("com.brivitor.earthquakewarning.PushReceiver.recv")));
		subitem.setTimeArrived(new Date(bundle.getLong("com.brivitor.earthquakewarning.PushReceiver.arrive")));
		subitem.setEpicenter(bundle.getString("com.brivitor.earthquakewarning.PushReceiver.epic"));
		subitem.setMagnitude(bundle.getFloat("com.brivitor.earthquakewarning.PushReceiver.magn"));
		subitem.setIntensity(bundle.getFloat("com.brivitor.earthquakewarning.PushReceiver.intensity"));

		// Location 0 takes the city from the district preference; any other value takes
		// workAddressDistrict. Both fall back to the local string.
		if (bundle.getInt("EXTRA_KEY_WARNING_LOCATION") == 0)
		{
			subitem.setCity(Util.getPref(mContext)
					.getString("district", mContext.getString(R.string.local)));
		}
		else
		{
			subitem.setCity(Util.getPref(mContext)
					.getString("workAddressDistrict", mContext.getString(R.string.local)));
		}
		subitem.setDepth(bundle.getFloat("com.brivitor.earthquakewarning.PushReceiver.dep"));
		subitem.setLatitude(bundle.getFloat("com.brivitor.earthquakewarning.PushReceiver.lat"));
		subitem.setLongitude(bundle.getFloat("com.brivitor.earthquakewarning.PushReceiver.long"));
		subitem.setDistance(bundle.getFloat("com.brivitor.earthquakewarning.PushReceiver.distance"));
		subitem.setReportNumber(bundle.getInt("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER"));
		subitem.setWarningLocation(bundle.getInt("EXTRA_KEY_WARNING_LOCATION"));

		// collecting source-0-specific attributes from subitems
		if (source == 0)
		{
			subitem.setWarningTime(bundle.getInt("com.brivitor.earthquakewarning.PushReceiver.wt"));
			subitem.setActualWarningTime(bundle.getInt("com.brivitor.earthquakewarning.PushReceiver.awt"));

			subitem.setThenMagnitudeThreshold(bundle.getFloat("com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD"));
			subitem.setThenIntensityThreshold(bundle.getFloat("com.brivitor.earthquake.EXTRA_KEY_THEN_INTENSITY_THRESHOLD"));
			if (bundle.getBoolean("useUserDefinedAreaEW"))
			{
				subitem.setThenDistanceThreshold(bundle.getFloat("com.brivitor.earthquake.EXTRA_KEY_THEN_DISTANCE_THRESHOLD"));
			}
			else
			{
				// With the user-defined area off, the distance threshold is stored as 0.
				subitem.setThenDistanceThreshold(0);
			}

			subitem.setReachedThreshold(bundle.getBoolean("com.brivitor.earthquakewarning.PushReceiver.rs"));

			subitem.setManoeuvre(bundle.getBoolean("com.brivitor.earthquakewarning.EXTRA_KEY_MANOEUVRE"));
		}
		// collecting shanghai-specific attributes from subitems
		else
		{
			subitem.setGsn(bundle.getString("EXTRA_GSN_SHANGHAI"));
			subitem.setType(bundle.getString("EXTRA_TYPE_SHANGHAI"));
		}

		// Obtain item and associate it with the subitem
		final long eventID = bundle.getLong("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID");
		AlertItem item = itemForSourceAndEventID(source, eventID);

		// This item is final because it is used in anonymous class,
		// which has requirement that all variables are final
		final AlertItem finalItem;

		boolean requireItemCreation = bundle.getBoolean("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION");
		// Bundle.getBoolean returns false for a missing key, so a bundle without this flag takes
		// the polling path and relies on another call having created the item.
		if (!requireItemCreation)
		{
			// The item may not have been added yet, so keep on polling for up to 10 s until it
			// exists. Still missing then, it was deleted or never stored, and this report creates it.
			for (int polls = 0; item == null && polls < 50; polls++)
			{
				SystemClock.sleep(200);
				item = itemForSourceAndEventID(source, eventID);
			}
			requireItemCreation = item == null;
		}
		if (!requireItemCreation)
		{
			finalItem = item;
		}
		// Require creating new item
		else
		{
			// The occurTime written here is the same recv value the subitem's timeReceived came
			// from, so after a reload the item sorts by the received time of its first report.
			finalItem = createAlertItem(eventID, source, bundle.getString("com.brivitor.earthquakewarning.PushReceiver.signature"), bundle.getLong("com.brivitor.earthquakewarning.PushReceiver.recv")); // deliberately use
																																			// timeRecieved!
		}
		subitem.setItem(finalItem);

		// The cached list is modified on the main thread through the handler
		synchronized (this)
		{
		if (requireItemCreation)
		{
			// The cache change is posted rather than done here; the store's lock is held until the
			// inserts below finish, so the subitem reaches the cache with its id set.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{

					synchronized (AlertItemStore.this)
					{
						finalItem.addSubItem(subitem);
						// Inserting at the head keeps the cache newest-first, the same order
						// loadAllItems reads with occurTime DESC.
						items.add(0, finalItem);
						mContext.sendBroadcast(new Intent(ACTION_ALERTITEM_ADDED));

						if (source == 0)
						{
							mContext.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE).edit()
									.putLong("PREF_KEY_EVENT_ID", finalItem.getEventID()).commit();
						}
						else
						{
							mContext.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE).edit()
									.putLong("PREF_KEY_SEMIS_ID", finalItem.getEventID()).commit();
						}

						// notify() is legal here only because this block holds the store's
						// monitor; it wakes at most one thread waiting on this store.
						AlertItemStore.this.notify();
					}
				}
			});
		}
		else
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{

					synchronized (AlertItemStore.this)
					{
						finalItem.addSubItem(subitem);

						mContext.sendBroadcast(new Intent(ACTION_ALERTITEM_ADDED));
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(SubitemActivity.ACTION_REFRESH));
					}
				}
			});
		}
		{
			// 1 insert subItem into 'subItem' table & read subitem ID
			ContentValues values = new ContentValues();
			values.put("time", subitem.getTime().getTime());
			values.put("timeSent", subitem.getTimeSent().getTime());
			values.put("timeR", subitem.getTimeReceived().getTime());
			values.put("timeArrive", subitem.getTimeArrived().getTime());
			values.put("epic", subitem.getEpicenter());
			values.put("magn", subitem.getMagnitude());
			values.put("intensity", subitem.getIntensity());
			values.put("city", subitem.getCity());
			values.put("dep", subitem.getDepth());
			values.put("lat", subitem.getLatitude());
			values.put("lng", subitem.getLongitude());
			values.put("reportNumber", subitem.getReportNumber());
			values.put("dist", subitem.getDistance());

			if (source == 0)
			{
				values.put("warningTime", subitem.getWarningTime());
				values.put("actualWarningTime", subitem.getActualWarningTime());
				values.put("reachedThreshold", subitem.isReachedThreshold());
				values.put("magnitudeThreshold", subitem.getThenMagnitudeThreshold());
				values.put("intensityThreshold", subitem.getThenIntensityThreshold());
				values.put("distanceThreshold", subitem.getThenDistanceThreshold());
				// Source 0 stores empty gsn and type. Other sources do not write
				// distanceThreshold, manoeuvre or warningLocation, so those columns take the
				// table's defaults.
				values.put("gsn", "");
				values.put("type", "");
				values.put("manoeuvre", subitem.isManoeuvre());
				values.put("warningLocation", subitem.getWarningLocation());
			}
			else
			{
				// value=0 means no effect
				values.put("warningTime", 0);
				values.put("actualWarningTime", 0);
				values.put("reachedThreshold", false);
				values.put("magnitudeThreshold", 0.0F);
				values.put("intensityThreshold", 0.0F);
				values.put("gsn", subitem.getGsn());
				values.put("type", subitem.getType());
			}

			DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
			SQLiteDatabase db = databaseManager.openDatabase();

			// The subitem must be inserted before the link so its row id is known.
			subitem.setId(db.insert("subitem", null, values));

			// 2 create link
			values.clear();
			// For a new item the row id was already set by createAlertItem on this thread, so the
			// link row never waits on the posted runnable.
			values.put("itemID", finalItem.getId());
			values.put("subitemID", subitem.getId());
			db.insert("link", null, values);

			databaseManager.closeDatabase();
		}
		}
		return subitem;
	}

	/*
	 * Newest items should be at the head of the container.
	 * The order is determined by first subitem's timeReceived attribute.
	 */
	private void sortItems()
	{
		Collections.sort(items, new Comparator<AlertItem>()
		{
			@Override
			public int compare(AlertItem lhs, AlertItem rhs)
			{
				long t1 = lhs.getSubitems().get(0).getTimeReceived().getTime();
				long t2 = rhs.getSubitems().get(0).getTimeReceived().getTime();
				// Returns -1 when lhs is later, so later items come first. Each item must have at
				// least one subitem, or get(0) throws.
				return (t1 == t2 ? 0 : (t1 < t2 ? 1 : -1));
			}
		});

	}

	/*
	 * DATABASE Delete Item
	 * 
	 * Delete all alert items from saving/cache and database.
	 * 
	 * The following list all the table/columns it updates:
	 * 1. alert item
	 * 2. alert subitem
	 * 3. link
	 * 
	 * Note for UI:
	 * Sends a broadcast to notify listeners to update the UI
	 */
	public synchronized void deleteAllItems()
	{
		// The cache is cleared before the tables, and listeners are sent the same broadcast that
		// additions use.
		items.clear();
		DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = databaseManager.openDatabase();

		db.delete("item", null, null);
		db.delete("subitem", null, null);
		db.delete("link", null, null);
		databaseManager.closeDatabase();

		// ACTION_ALERTITEM_ADDED also signals deletions; listeners refresh on any change.
		mContext.sendBroadcast(new Intent(ACTION_ALERTITEM_ADDED));
	}

	/*
	 * DATABASE Delete Item
	 * 
	 * Delete alert items flagged for deletion from saving/cache and database.
	 * 
	 * The following list all the table/columns it updates: 1. alert item 2. alert subitem 3. link
	 */
	public synchronized void deleteItem()
	{
		DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = databaseManager.openDatabase();

		// Walking from the end means removing the current item does not skip the next one.
		for (int i = items.size() - 1; i > -1; i--)
		{

			AlertItem item = items.get(i);

			if (item.isDeletionFlag())
			{

				// 1. delete item
				db.delete("item", "_id = ?", new String[] { String.valueOf(item.getId()) });

				// 2. delete link
				db.delete("link", "itemID = ?", new String[] { String.valueOf(item.getId()) });

				// 3. delete subitems
				for (AlertSubitem subitem : item.getSubitems())
				{
					db.delete("subitem", "_id = ?", new String[] { String.valueOf(subitem.getId()) });
				}

				// 4. delete item from cache
				items.remove(item);

			}
		}
		databaseManager.closeDatabase();

		mContext.sendBroadcast(new Intent(ACTION_ALERTITEM_ADDED));
	}

	/*
	 * DATABASE Delete Item
	 * 
	 * Delete alert items beyond the given limit from saving/cache and database.
	 * 
	 * The following list all the table/columns it updates: 1. alert item 2. alert subitem 3. link
	 */
	public synchronized void deleteItemBeyondLimit(final int limit)
	{
		int size = items.size();
		if (size > limit)
		{
			DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
			SQLiteDatabase db = databaseManager.openDatabase();

			// Keeps the first limit items, the newest, and drops the tail. Example: 12 items with
			// limit 10 removes indices 11 and 10.
			for (int i = size - 1; i > limit - 1; i--)
			{

				final AlertItem item = items.get(i);

				// 1. delete item
				db.delete("item", "_id = ?", new String[] { String.valueOf(item.getId()) });

				// 2. delete link
				db.delete("link", "itemID = ?", new String[] { String.valueOf(item.getId()) });

				// 3. delete subitems
				for (AlertSubitem subitem : item.getSubitems())
				{
					db.delete("subitem", "_id = ?", new String[] { String.valueOf(subitem.getId()) });
				}

				// 4. delete from cache
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						synchronized (AlertItemStore.this)
						{
							items.remove(item);
						}
						mContext.sendBroadcast(new Intent(ACTION_ALERTITEM_ADDED));
					}
				});

			}
			databaseManager.closeDatabase();
		}
	}

	private synchronized boolean isCollected(AlertItem Item)
	{
		boolean isCollected = false;

		List<CollectionItem> collecitonitems = CollectionItemStore.sharedInstance(mContext).getItems();
		for (CollectionItem collectionItem : collecitonitems)
		{
			Long eventID = collectionItem.getEventID();
			// Matches on eventID alone; the source is not compared.
			if (Item.getEventID().equals(eventID))
			{
				
				isCollected = true;
				break;
			}
		}
		return isCollected;
	}

	/*
	 * DATABASE copy collection Item
	 * 
	 * copy alert items from saving/cache and write into new collection tables
	 * 
	 */
	public synchronized void copyItem()
	{

		// Walks oldest to newest and adds each copy at index 0 of the collection list, so the
		// newest copy ends up at its head.
		for (int i = items.size() - 1; i > -1; i--)
		{

			AlertItem Item = items.get(i);
			
			// Items whose eventID is already collected are skipped, so flagging an item twice does
			// not duplicate it.
			if (Item.isCollecitonFlag() && isCollected(Item) == false)
			{

				
				DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
				SQLiteDatabase db = databaseManager.openDatabase();

				ContentValues values = new ContentValues();
				values.put("source", Item.getSource());
				values.put("id", Item.getEventID());
				values.put("signature", Item.getSignature());
				values.put("occurTime", Item.getReceivedTime());

				// 1. copy item
				long itmeID = db.insert("collectionItem", null, values);
				
				CollectionItem collectionItem = new CollectionItem(Item.getSource(), mContext);

				collectionItem.setSource(Item.getSource());
				collectionItem.setEventID(Item.getEventID());
				collectionItem.setSignature(Item.getSignature());
				collectionItem.setReceivedTime(Item.getReceivedTime());
				
				for (AlertSubitem subitem : Item.getSubitems())
				{
					values.clear();
					values.put("time", subitem.getTime().getTime());
					values.put("timeSent", subitem.getTimeSent().getTime());
					values.put("timeR", subitem.getTimeReceived().getTime());
					values.put("timeArrive", subitem.getTimeArrived().getTime());
					values.put("epic", subitem.getEpicenter());
					values.put("magn", subitem.getMagnitude());
					values.put("intensity", subitem.getIntensity());
					values.put("city", subitem.getCity());
					values.put("dep", subitem.getDepth());
					values.put("lat", subitem.getLatitude());
					values.put("lng", subitem.getLongitude());
					values.put("reportNumber", subitem.getReportNumber());
					values.put("dist", subitem.getDistance());

					if (Item.getSource() == 0)
					{
						values.put("warningTime", subitem.getWarningTime());
						values.put("actualWarningTime", subitem.getActualWarningTime());
						values.put("reachedThreshold", subitem.isReachedThreshold());
						values.put("magnitudeThreshold", subitem.getThenMagnitudeThreshold());
						values.put("intensityThreshold", subitem.getThenIntensityThreshold());
						values.put("distanceThreshold", subitem.getThenDistanceThreshold());
						values.put("gsn", "");
						values.put("type", "");
						values.put("manoeuvre", subitem.isManoeuvre());
						values.put("warningLocation", subitem.getWarningLocation());
					}
					else
					{
						// value=0 means no effect
						values.put("warningTime", 0);
						values.put("actualWarningTime", 0);
						values.put("reachedThreshold", false);
						values.put("magnitudeThreshold", 0.0F);
						values.put("intensityThreshold", 0.0F);
						values.put("gsn", subitem.getGsn());
						values.put("type", subitem.getType());
					}

					// 2 insert subitem into 'CollectionSubitem' table & read subitem ID
					long subItemID = db.insert("CollectionSubitem", null, values);

					// 3 create link
					values.clear();
					values.put("itemID", itmeID);
					values.put("subitemID", subItemID);
					db.insert("collectionLink", null, values);
					
					CollectionSubitem collectionItemSubItem =  new CollectionSubitem();
					collectionItemSubItem.setTime(subitem.getTime());
					collectionItemSubItem.setTimeSent(subitem.getTimeSent());
					collectionItemSubItem.setTimeReceived(subitem.getTimeReceived());
					collectionItemSubItem.setTimeArrived(subitem.getTimeArrived());
					collectionItemSubItem.setEpicenter(subitem.getEpicenter());
					collectionItemSubItem.setMagnitude(subitem.getMagnitude());
					collectionItemSubItem.setIntensity(subitem.getIntensity());
					collectionItemSubItem.setCity(subitem.getCity());
					collectionItemSubItem.setDepth(subitem.getDepth());
					collectionItemSubItem.setLatitude(subitem.getLatitude());
					collectionItemSubItem.setLongitude(subitem.getLongitude());
					collectionItemSubItem.setReportNumber(subitem.getReportNumber());
					collectionItemSubItem.setDistance(subitem.getDistance());
					if (Item.getSource() == 0)
					{
						collectionItemSubItem.setWarningTime(subitem.getWarningTime());
						collectionItemSubItem.setActualWarningTime(subitem.getActualWarningTime());
						collectionItemSubItem.setReachedThreshold(subitem.isReachedThreshold());
						collectionItemSubItem.setThenMagnitudeThreshold(subitem.getThenMagnitudeThreshold());
						collectionItemSubItem.setThenIntensityThreshold(subitem.getThenIntensityThreshold());
						collectionItemSubItem.setThenDistanceThreshold(subitem.getThenDistanceThreshold());
						collectionItemSubItem.setGsn("");
						collectionItemSubItem.setType("");
						collectionItemSubItem.setManoeuvre(subitem.isManoeuvre());
						collectionItemSubItem.setWarningLocation(subitem.getWarningLocation());
					}
					else
					{
						collectionItemSubItem.setWarningTime(0);
						collectionItemSubItem.setActualWarningTime(0);
						collectionItemSubItem.setReachedThreshold(false);
						collectionItemSubItem.setThenMagnitudeThreshold(0);
						collectionItemSubItem.setThenIntensityThreshold(0);
						collectionItemSubItem.setGsn(subitem.getGsn());
						collectionItemSubItem.setType(subitem.getType());
					}
					collectionItemSubItem.setItem(collectionItem);
					collectionItem.addSubItem(collectionItemSubItem);
				}
				databaseManager.closeDatabase();

				CollectionItemStore.sharedInstance(mContext).getItems().add(0, collectionItem);
			}

		}

	}

	public boolean isDefaultItemExist()
	{
		boolean isExist = false;
		if (items.size() > 0)
		{
			// Looks only at the last entry, the oldest under newest-first ordering. The Long is
			// unboxed for the comparison with 0.
			if (0 == items.get(items.size() - 1).getEventID())
			{
				isExist = true;
			}

		}
		return isExist;
	}

	/*
	 * Set all deletion flag and collection flag of items to false
	 */
	public synchronized void clearFlags()
	{
		for (AlertItem item : items)
		{
			item.setDeletionFlag(false);
			// Both flags are reset together, so a pending collection mark is lost along with a
			// deletion mark.
			item.setCollecitonFlag(false);
		}
	}

	/*
	 * Returns singleton object for this class
	 */
	public static synchronized AlertItemStore sharedInstance(Context context)
	{
		if (instance == null)
		{
			// Created lazily on first call; later calls ignore their context argument.
			instance = new AlertItemStore(context);
		}
		return instance;
	}

}
