package com.brivitor.earthquakewarning.domain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

    @Test
    public void noticesAreStoredNewestFirstCollectedOnceAndTrimmedFromTheOldest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationStore store = NotificationStore.sharedInstance(context);
        store.createNotificationItem("Network", "first notice");
        Thread.sleep(5);
        store.createNotificationItem("Network", "second notice");
        shadowOf(Looper.getMainLooper()).idle();

        store.loadAllItems();
        List<NotificationItem> items = store.getItems();
        assertEquals(2, items.size());
        assertEquals("second notice", items.get(0).getDetail());
        assertEquals("Network", items.get(1).getSignature());

        NotificationItem first = items.get(1);
        first.setMarkFlag(true);
        store.copyItem();
        store.copyItem();
        CollectionNotificationStore collection = CollectionNotificationStore.sharedInstance(context);
        collection.loadAllItems();
        assertEquals(1, collection.getItems().size());
        assertEquals("first notice", collection.getItems().get(0).getDetail());
        assertEquals(first.getRecvTime(), collection.getItems().get(0).getRecvTime());

        store.deleteItemBeyondLimit(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, store.getItems().size());
        store.loadAllItems();
        assertEquals(1, store.getItems().size());
        assertEquals("second notice", store.getItems().get(0).getDetail());
    }
}
