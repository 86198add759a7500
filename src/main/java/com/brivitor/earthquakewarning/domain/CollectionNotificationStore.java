/*
 * Singleton cache of notification rows loaded newest first from one SQLite table. It can delete
 * all rows, the marked rows, or the rows past a count limit. Each deletion updates the in-memory
 * list and the database together and broadcasts ACTION_COLLECTION_NOTIFICATION_ADDED so that
 * listeners reload.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivitor.earthquakewarning.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollectionNotificationStore {

    public static final String ACTION_COLLECTION_NOTIFICATION_ADDED = "com.brivitor.earthquakewarning.ACTION_COLLECTION_NOTIFICATION_ADDED";
    private static CollectionNotificationStore instance;
    private Context mContext;
    private List<CollectionNotificationItem> items;

    private CollectionNotificationStore(Context context) {
        mContext = context.getApplicationContext();
        loadAllItems();
    }

    public List<CollectionNotificationItem> getItems() {
        return items;
    }

    public synchronized void loadAllItems() {
        items = new ArrayList<>();
        DatabaseManager dm = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dm.openDatabase();
        Cursor cursor = db.query("collectionNotification", null, null, null, null, null, "recvTime DESC");
        while (cursor.moveToNext()) {
            CollectionNotificationItem item = new CollectionNotificationItem();
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            // The column name must match the table exactly as spelled here.
            item.setSignature(cursor.getString(cursor.getColumnIndex("signatrue")));
            item.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
            item.setRecvTime(cursor.getLong(cursor.getColumnIndex("recvTime")));
            items.add(item);
        }
        cursor.close();
        dm.closeDatabase();
    }

    /**
     * Clears memory first, then removes every row from the table.
     */
    public synchronized void deleteAllItems() {
        items.clear();
        DatabaseManager dm = DatabaseManager.getInstance(mContext);
        dm.openDatabase().delete("collectionNotification", null, null);
        dm.closeDatabase();
        Intent intent = new Intent(ACTION_COLLECTION_NOTIFICATION_ADDED);
        mContext.sendBroadcast(intent);
    }

    /**
     * Keeps the first limit items, which are the newest given the load order, and deletes the rest
     * from the end backwards. Example: 12 items with a limit of 10 delete indices 11 and then 10.
     * The broadcast is sent even when the list was already within the limit.
     */
    public synchronized void deleteItemBeyondLimit(int limit) {
        int len = items.size();
        if (len > limit) {
            DatabaseManager dm = DatabaseManager.getInstance(mContext);
            SQLiteDatabase db = dm.openDatabase();
            CollectionNotificationItem item;
            for (int i = len - 1; i > limit - 1; i--) {
                item = items.get(i);
                db.delete("collectionNotification", "_id = ?", new String[]{String.valueOf(item.getId())});
                items.remove(item);
            }
            dm.closeDatabase();
        }
        Intent intent = new Intent(ACTION_COLLECTION_NOTIFICATION_ADDED);
        mContext.sendBroadcast(intent);
    }

    public synchronized void deleteItem() {
        DatabaseManager dm = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dm.openDatabase();
        // An iterator is used so that it.remove can drop marked items during the loop without a
        // ConcurrentModificationException.
        Iterator<CollectionNotificationItem> it = items.iterator();
        CollectionNotificationItem item;
        while (it.hasNext()) {
            item = it.next();
            if (item.isMarkFlag()) {
                db.delete("collectionNotification", "_id = ?", new String[]{String.valueOf(item.getId())});
                it.remove();
            }
        }
        dm.closeDatabase();
        Intent intent = new Intent(ACTION_COLLECTION_NOTIFICATION_ADDED);
        mContext.sendBroadcast(intent);
    }

    /**
     * Resets marks in memory only.
     */
    public synchronized void clearFlags() {
        for (CollectionNotificationItem i : items)
            i.setMarkFlag(false);
    }

    /**
     * Created lazily on the first call and kept from then on, using that call's application
     * context.
     */
    public static CollectionNotificationStore sharedInstance(Context context) {
        if (instance == null) {
            instance = new CollectionNotificationStore(context);
        }
        return instance;
    }

}
