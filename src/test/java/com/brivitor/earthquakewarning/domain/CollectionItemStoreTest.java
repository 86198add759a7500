package com.brivitor.earthquakewarning.domain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectionItemStoreTest {

    @Test
    public void aCollectedAlertIsKeptOnceWithItsNetworkAndOutlivesTheAlert() throws Exception {
        for (Class<?> c : new Class<?>[] {DBOpenHelper.class, DatabaseManager.class, AlertItemStore.class,
                CollectionItemStore.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        AlertItemStore alerts = AlertItemStore.sharedInstance(context);
        for (long event = 1; event <= 2; event++) {
            Bundle bundle = new Bundle();
            bundle.putInt("com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE", AlertItem.SOURCE_SHANGHAI);
            bundle.putLong("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", event);
            bundle.putBoolean("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", true);
            bundle.putLong("com.brivitor.earthquakewarning.PushReceiver.recv", 1000000L * event);
            bundle.putString("com.brivitor.earthquakewarning.PushReceiver.epic", "Epicentre " + event);
            bundle.putInt("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 1);
            bundle.putString("EXTRA_GSN_SHANGHAI", "Shanghai seismic network");
            bundle.putString("EXTRA_TYPE_SHANGHAI", "formal report");
            alerts.createAlertSubitem(bundle);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertItem first = alerts.getItems().get(1);
        first.setCollecitonFlag(true);
        alerts.copyItem();
        alerts.copyItem();
        first.setDeletionFlag(true);
        alerts.deleteItem();

        // As at the next start: both lists are read again from the database.
        alerts.getItems().clear();
        alerts.loadAllItems();
        assertEquals(1, alerts.getItems().size());
        assertEquals(Long.valueOf(2), alerts.getItems().get(0).getEventID());
        CollectionItemStore collections = CollectionItemStore.sharedInstance(context);
        collections.loadAllItems();
        assertEquals(1, collections.getItems().size());
        CollectionSubitem report = collections.getItems().get(0).getSubitems().get(0);
        assertEquals("Epicentre 1", report.getEpicenter());
        assertEquals("Shanghai seismic network", report.getGsn());
        assertEquals("formal report", report.getType());

        collections.getItems().get(0).setDeletionFlag(true);
        collections.deleteItem();
        collections.loadAllItems();
        assertEquals(0, collections.getItems().size());
    }
}
