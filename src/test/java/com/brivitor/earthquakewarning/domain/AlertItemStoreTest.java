package com.brivitor.earthquakewarning.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.brivitor.earthquakewarning.activity.MainTabActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertItemStoreTest {

    @Test
    public void aSavedReportReadsBackWithItsNetworkAndReportType() {
        Context context = RuntimeEnvironment.getApplication();
        AlertItemStore store = AlertItemStore.sharedInstance(context);
        Bundle bundle = new Bundle();
        bundle.putInt("com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE", AlertItem.SOURCE_SHANGHAI);
        bundle.putLong("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", 42);
        bundle.putBoolean("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", true);
        bundle.putString("com.brivitor.earthquakewarning.PushReceiver.signature", "Shanghai network");
        bundle.putLong("com.brivitor.earthquakewarning.PushReceiver.time", 1000000L);
        bundle.putLong("com.brivitor.earthquakewarning.PushReceiver.recv", 1005000L);
        bundle.putString("com.brivitor.earthquakewarning.PushReceiver.epic", "Sichuan");
        bundle.putFloat("com.brivitor.earthquakewarning.PushReceiver.magn", 5.5f);
        bundle.putInt("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 1);
        bundle.putString("EXTRA_GSN_SHANGHAI", "Shanghai seismic network");
        bundle.putString("EXTRA_TYPE_SHANGHAI", "formal report");
        store.createAlertSubitem(bundle);
        shadowOf(Looper.getMainLooper()).idle();

        // As at the next start: the list is read again from the database.
        store.getItems().clear();
        store.loadAllItems();
        AlertItem item = store.getItems().get(0);
        assertEquals(Long.valueOf(42), item.getEventID());
        AlertSubitem report = item.getSubitems().get(0);
        assertEquals("Sichuan", report.getEpicenter());
        assertEquals("Shanghai seismic network", report.getGsn());
        assertEquals("formal report", report.getType());
    }

    @Test
    public void aLaterReportOfADeletedWarningStoresItAgain() throws Exception {
        MainTabActivityTest.resetStores();
        AlertItemStore store = AlertItemStore.sharedInstance(RuntimeEnvironment.getApplication());
        Bundle bundle = new Bundle();
        bundle.putLong("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", 43);
        bundle.putBoolean("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", true);
        bundle.putInt("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 1);
        store.createAlertSubitem(bundle);
        shadowOf(Looper.getMainLooper()).idle();
        store.deleteAllItems();

        // The second report, as SaveService stores it on its own thread.
        bundle.putBoolean("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", false);
        bundle.putInt("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 2);
        Thread saver = new Thread(() -> store.createAlertSubitem(bundle));
        saver.setDaemon(true);
        saver.start();
        saver.join(15000);
        assertFalse(saver.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, store.getItems().size());
        assertEquals(2, store.getItems().get(0).getSubitems().get(0).getReportNumber());
    }
}
