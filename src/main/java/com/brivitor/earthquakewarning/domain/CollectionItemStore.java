/*
 * Process-wide singleton that loads earthquake alert records from SQLite into an in-memory list
 * and deletes them from both the list and the database. Loading reads the item rows and report
 * rows into maps keyed by row id, then joins them through link rows. Only items reached by at
 * least one link row enter the list. Items are then sorted newest first, and each item's reports
 * are sorted by report number. Deleting removes rows from all three tables and broadcasts
 * ACTION_COLLECTIONALERTITEM_DELETED so that listeners can refresh. The synchronized methods all
 * share the items list.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivitor.earthquakewarning.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionItemStore {

    public static final String ACTION_COLLECTIONALERTITEM_DELETED = "com.brivitor.earthquakewarning.ACTION_COLLECTIONALERTITEM_DELETED";
    private static CollectionItemStore instance;
    private Context mContext;
    private List<CollectionItem> items;

    /**
     * Keeps the application context, so the singleton does not hold on to a shorter-lived one. The
     * data is loaded at once.
     */
    private CollectionItemStore(Context context) {
        mContext = context.getApplicationContext();
        loadAllItems();
    }

    /**
     * Returns the live list. loadAllItems replaces it with a new list, so a reference held from an
     * earlier call goes stale.
     */
    public List<CollectionItem> getItems() {
        return items;
    }

    public synchronized void loadAllItems() {
        items = new ArrayList<>();
        DatabaseManager dm = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dm.openDatabase();
        // This ordering is lost when the rows go into a HashMap. The final order comes from
        // sortItems.
        Cursor cursor = db.query("collectionItem", null, null, null, null, null, "occurTime DESC");
        Map<Long, CollectionItem> idMap = new HashMap<>();
        while (cursor.moveToNext()) {
            CollectionItem item = new CollectionItem(cursor.getInt(cursor.getColumnIndex("source")), mContext);
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setEventID(cursor.getLong(cursor.getColumnIndex("id")));
            item.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
            item.setReceivedTime(cursor.getLong(cursor.getColumnIndex("occurTime")));
            // Keyed by the row _id, which the link table's itemID refers to.
            idMap.put(item.getId(), item);
        }
        cursor.close();
        cursor = db.query("CollectionSubitem", null, null, null, null, null, null);
        Map<Long, CollectionSubitem> idMap2 = new HashMap<>();
        while (cursor.moveToNext()) {
            CollectionSubitem subitem = new CollectionSubitem();
            subitem.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            subitem.setTime(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
            subitem.setTimeSent(new Date(cursor.getLong(cursor.getColumnIndex("timeSent"))));
            subitem.setTimeReceived(new Date(cursor.getLong(cursor.getColumnIndex("timeR"))));
            subitem.setTimeArrived(new Date(cursor.getLong(cursor.getColumnIndex("timeArrive"))));
            subitem.setEpicenter(cursor.getString(cursor.getColumnIndex("epic")));
            subitem.setMagnitude(cursor.getFloat(cursor.getColumnIndex("magn")));
            subitem.setIntensity(cursor.getFloat(cursor.getColumnIndex("intensity")));
            subitem.setDepth(cursor.getFloat(cursor.getColumnIndex("dep")));
            subitem.setLatitude(cursor.getFloat(cursor.getColumnIndex("lat")));
            subitem.setLongitude(cursor.getFloat(cursor.getColumnIndex("lng")));
            subitem.setReportNumber(cursor.getInt(cursor.getColumnIndex("reportNumber")));
            subitem.setCity(cursor.getString(cursor.getColumnIndex("city")));
            subitem.setDistance(cursor.getFloat(cursor.getColumnIndex("dist")));
            subitem.setWarningTime(cursor.getInt(cursor.getColumnIndex("warningTime")));
            subitem.setActualWarningTime(cursor.getInt(cursor.getColumnIndex("actualWarningTime")));
            // Stored integers are turned into booleans: any nonzero value is true.
            subitem.setReachedThreshold(cursor.getInt(cursor.getColumnIndex("reachedThreshold")) != 0);
            subitem.setThenIntensityThreshold(cursor.getFloat(cursor.getColumnIndex("intensityThreshold")));
            subitem.setThenMagnitudeThreshold(cursor.getFloat(cursor.getColumnIndex("magnitudeThreshold")));
            subitem.setThenDistanceThreshold(cursor.getFloat(cursor.getColumnIndex("distanceThreshold")));
            subitem.setWarningLocation(cursor.getInt(cursor.getColumnIndex("warningLocation")));
            subitem.setManoeuvre(cursor.getInt(cursor.getColumnIndex("manoeuvre")) != 0);
            subitem.setGsn(cursor.getString(cursor.getColumnIndex("gsn")));
            subitem.setType(cursor.getString(cursor.getColumnIndex("type")));
            idMap2.put(subitem.getId(), subitem);
        }
        cursor.close();
        cursor = db.query("collectionLink", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Assumes each link row names an existing item and report. An item is reached once per
            // linked report, and the identity scan below adds it to the list only the first time.
            // That scan runs over the whole list for every link row.
            CollectionItem fst = idMap.get(cursor.getLong(cursor.getColumnIndex("itemID")));
            CollectionSubitem snd = idMap2.get(cursor.getLong(cursor.getColumnIndex("subitemID")));
            fst.getSubitems().add(snd);
            snd.setItem(fst);
            boolean notRepeated = true;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(fst))
                    notRepeated = false;
            }
            if (notRepeated)
                items.add(fst);
        }
        cursor.close();
        // sortItems reads get(0) of each item. That is safe because an item is only listed after a
        // report has been added to it.
        sortItems();
        for (CollectionItem i : items) {
            // Puts reports in ascending report number, which addSubItem and the first-or-last
            // lookups in CollectionItem rely on.
            Collections.sort(i.getSubitems(), new Comparator<CollectionSubitem>() {
                @Override
                public int compare(CollectionSubitem lhs, CollectionSubitem rhs) {
                    return lhs.getReportNumber() - rhs.getReportNumber();
                }
            });
        }
        dm.closeDatabase();
    }

    private void sortItems() {
        Collections.sort(items, new Comparator<CollectionItem>() {
            @Override
            public int compare(CollectionItem lhs, CollectionItem rhs) {
                // This runs before reports are sorted, so get(0) is whichever report was linked
                // first. It returns 1 when lhs is older, which puts newer items first.
                long tl = lhs.getSubitems().get(0).getTimeReceived().getTime();
                long tr = rhs.getSubitems().get(0).getTimeReceived().getTime();
                if (tl == tr) return 0;
                return tl < tr ? 1 : -1;
            }
        });
    }

    public synchronized void deleteAllItems() {
        items.clear();
        DatabaseManager dm = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dm.openDatabase();
        db.delete("collectionItem", null, null);
        db.delete("CollectionSubitem", null, null);
        db.delete("collectionLink", null, null);
        dm.closeDatabase();
        Intent intent = new Intent(ACTION_COLLECTIONALERTITEM_DELETED);
        mContext.sendBroadcast(intent);
    }

    /**
     * Removes every item whose deletion flag is set, together with its link rows and report rows.
     * The loop walks backwards so that removing from the list does not skip the next element. The
     * broadcast is sent even when nothing was flagged.
     */
    public synchronized void deleteItem() {
        DatabaseManager dm = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dm.openDatabase();
        CollectionItem item;
        for (int i = items.size() - 1; i > -1; i--) {
            item = items.get(i);
            if (item.isDeletionFlag()) {
                db.delete("collectionItem", "_id = ?", new String[]{String.valueOf(item.getId())});
                db.delete("collectionLink", "itemID = ?", new String[]{String.valueOf(item.getId())});
                for (CollectionSubitem i2 : item.getSubitems()) {
                    db.delete("CollectionSubitem", "_id = ?", new String[]{String.valueOf(i2.getId())});
                }
                items.remove(item);
            }
        }
        dm.closeDatabase();
        Intent intent = new Intent(ACTION_COLLECTIONALERTITEM_DELETED);
        mContext.sendBroadcast(intent);
    }

    /**
     * Resets the flags in memory only; nothing is written to the database.
     */
    public synchronized void clearFlags() {
        for (CollectionItem i : items)
            i.setDeletionFlag(false);
    }

    /**
     * Created lazily. Because the method is synchronized, only one instance is built, and it uses
     * the context from the first call.
     */
    public static synchronized CollectionItemStore sharedInstance(Context context) {
        if (instance == null) {
            instance = new CollectionItemStore(context);
        }
        return instance;
    }
}
