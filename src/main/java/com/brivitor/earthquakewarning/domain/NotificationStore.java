/*
 * Keeps the rows of the SQLite notification table as an in-memory list, newest recvTime first,
 * shared through one process-wide instance. The methods open the database through DatabaseManager,
 * change the table, update the list, and most broadcast ACTION_NOTIFICATION_ADDED so screens can
 * refresh. createNotificationItem and deleteItemBeyondLimit write the table on the calling thread
 * but change the list later on the main thread through a Handler. The other methods change the
 * list at once under the store's lock. copyItem and deleteItem act on items whose mark flag is
 * set, and clearFlags resets those flags.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NotificationStore {
    public static final String ACTION_NOTIFICATION_ADDED = "com.brivitor.earthquakewarning.ACTION_NOTIFICATION_ADDED";

    private static NotificationStore instance;

    private Context mContext;
    private Handler handler;
    /**
     * Replaced wholesale by loadAllItems. getItems returns this same list, so callers see later
     * changes to it.
     */
    private List<NotificationItem> items;

    private NotificationStore(Context context) {
        this.mContext = context.getApplicationContext();
        loadAllItems();
        handler = new Handler(Looper.getMainLooper());
    }

    public List<NotificationItem> getItems() {
        return items;
    }

    public synchronized void loadAllItems() {
        items = new ArrayList<>();
        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dbManager.openDatabase();

        Cursor cursor = db.query("notification", null, null, null, null,
            null, "recvTime DESC");
        while (cursor.moveToNext()) {
            NotificationItem item = new NotificationItem();
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            // The column name "signatrue" is spelled the same way in every query and insert in
            // this class and must match the table schema.
            item.setSignature(cursor.getString(cursor
                .getColumnIndex("signatrue")));
            item.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
            item.setRecvTime(cursor.getLong(cursor.getColumnIndex("recvTime")));
            items.add(item);
        }
        cursor.close();
        dbManager.closeDatabase();
    }

    public void createNotificationItem(String signature, String detail) {
        final NotificationItem item = new NotificationItem();
        item.setSignature(signature);
        item.setDetail(detail);
        // The item and the row share one reading of the calibrated clock, so their recvTime values
        // match.
        item.setRecvTime(Util.getCalibratedTime(mContext));

        ContentValues cv = new ContentValues();
        cv.put("signatrue", signature);
        cv.put("detail", detail);
        cv.put("recvTime", item.getRecvTime());
        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dbManager.openDatabase();

        // insert returns the new row ID, or -1 if the row could not be written. That value becomes
        // the item's ID for later deletes.
        long rowId = db.insert("notification", null, cv);
        item.setId(rowId);
        dbManager.closeDatabase();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Holding the store's lock serialises the list change with the synchronized
                // methods and is required for notify(), which wakes a thread waiting on this
                // store. The preference flag is reset to false before the broadcast.
                synchronized (NotificationStore.this) {
                    items.add(0, item);
                    SharedPreferences pref = Util.getPref(mContext);
                    pref.edit().putBoolean("PREF_KEY_NOTIFICATION_IS_SHOW", false)
                        .commit();
                    mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_ADDED));
                    NotificationStore.this.notify();
                }
            }
        });
    }

    public synchronized void deleteAllItems() {
        items.clear();
        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dbManager.openDatabase();

        db.delete("notification", null, null);
        dbManager.closeDatabase();
        mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_ADDED));
    }

    /**
     * Trims the list to its first maxCount items, which are the newest. Walking from the end, 12
     * items with maxCount 10 delete indices 11 and 10. Each row leaves the table at once, but its
     * list removal and broadcast are posted to the main thread, so items.size() still reports the
     * old count until those run.
     */
    public synchronized void deleteItemBeyondLimit(int maxCount) {
        int itemCount = items.size();
        if (itemCount > maxCount) {
            DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
            SQLiteDatabase db = dbManager.openDatabase();

            for (int i = itemCount - 1; i > maxCount - 1; i--) {
                final NotificationItem item = items.get(i);
                db.delete("notification", "_id = ?", new String[]{
                    String.valueOf(item.getId())});
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (NotificationStore.this) {
                            items.remove(item);
                        }
                        mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_ADDED));
                    }
                });
            }
            dbManager.closeDatabase();
        }
    }

    /**
     * Two notifications count as the same when their recvTime values are equal; IDs are not
     * compared.
     */
    private boolean isCollected(NotificationItem item) {
        boolean isCollected = false;

        List<CollectionNotificationItem> cItems = CollectionNotificationStore
            .sharedInstance(mContext).getItems();
        for (CollectionNotificationItem cItem : cItems) {
            if (item.getRecvTime().equals(cItem.getRecvTime())) {
                isCollected = true;
                break;
            }
        }

        return isCollected;
    }

    /**
     * Walking from the oldest end and inserting each copy at position 0 keeps the collection list
     * newest first. Marked A at index 0 and B at index 1 are added as B, then A, giving [A, B].
     * Items whose recvTime is already collected are skipped, flags stay set, and no broadcast is
     * sent.
     */
    public synchronized void copyItem() {
        for (int i = items.size() - 1; i > -1; i--) {
            NotificationItem item = items.get(i);
            if (item.isMarkFlag() && !isCollected(item)) {
                DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                SQLiteDatabase db = dbManager.openDatabase();

                ContentValues cv = new ContentValues();
                cv.put("signatrue", item.getSignature());
                cv.put("detail", item.getDetail());
                cv.put("recvTime", item.getRecvTime());

                db.insert("collectionNotification", null, cv);
                dbManager.closeDatabase();

                CollectionNotificationItem cItem = new CollectionNotificationItem();
                cItem.setSignature(item.getSignature());
                cItem.setDetail(item.getDetail());
                cItem.setRecvTime(item.getRecvTime());

                CollectionNotificationStore.sharedInstance(mContext).getItems()
                    .add(0, cItem);
            }
        }
    }

    /**
     * Iterating backwards means a removal never shifts an index still to be visited. The broadcast
     * is sent even when nothing was marked.
     */
    public synchronized void deleteItem() {
        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
        SQLiteDatabase db = dbManager.openDatabase();
        for (int i = items.size() - 1; i > -1; i--) {
            NotificationItem item = items.get(i);
            if (item.isMarkFlag()) {
                db.delete("notification", "_id = ?", new String[]{
                    String.valueOf(item.getId())});
                items.remove(item);
            }
        }
        dbManager.closeDatabase();
        mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_ADDED));
    }

    public synchronized void clearFlags() {
        for (NotificationItem item : items) {
            item.setMarkFlag(false);
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized NotificationStore sharedInstance(Context context) {
        if (instance == null) {
            instance = new NotificationStore(context);
        }
        return instance;
    }
}
