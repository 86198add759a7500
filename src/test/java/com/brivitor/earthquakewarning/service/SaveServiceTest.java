package com.brivitor.earthquakewarning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.NotificationStore;
import com.brivitor.earthquakewarning.domain.StatusItem;
import com.brivitor.earthquakewarning.domain.StatusStore;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveServiceTest {
    private Application app;
    private SaveService service;

    @Before
    public void setUp() throws Exception {
        // The stores and the database connection are singletons: start each test afresh.
        for (Class<?> c : new Class<?>[] {DBOpenHelper.class, DatabaseManager.class,
                AlertItemStore.class, NotificationStore.class, StatusStore.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        Util.getPref(app).edit().clear().commit();
        service = Robolectric.setupService(SaveService.class);
    }

    private void save(Intent intent) {
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertsAreStoredAndTrimmedToTheChosenCacheSize() {
        Util.getPref(app).edit().putInt("cacheSize", 0).commit(); // the first size: 50
        for (long event = 1; event <= 52; event++) {
            save(new Intent(app, SaveService.class).putExtra("EXTRA_STORE_TYPE", 0)
                    .putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE", AlertItem.SOURCE_SHANGHAI)
                    .putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", event)
                    .putExtra("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", true)
                    .putExtra("com.brivitor.earthquakewarning.PushReceiver.signature", "Shanghai network")
                    .putExtra("com.brivitor.earthquakewarning.PushReceiver.recv", 1000000L * event)
                    .putExtra("com.brivitor.earthquakewarning.PushReceiver.epic", "Sichuan")
                    .putExtra("com.brivitor.earthquakewarning.PushReceiver.magn", 5.5f));
        }
        AlertItemStore store = AlertItemStore.sharedInstance(app);
        int cached = store.getItems().size();
        store.getItems().clear();
        store.loadAllItems();
        // Each save trims what the cache held before it: the oldest went, the cache matches the table.
        assertEquals(cached, store.getItems().size());
        assertEquals(51, store.getItems().size());
        assertEquals(Long.valueOf(52), store.getItems().get(0).getEventID());
        assertEquals(Long.valueOf(2), store.getItems().get(50).getEventID());
    }

    @Test
    public void noticesAreStoredAndTrimmedFromTheOldest() {
        for (String detail : new String[] {"first notice", "second notice", "third notice"}) {
            save(new Intent(app, SaveService.class).putExtra("EXTRA_STORE_TYPE", 1)
                    .putExtra("EXTRA_NOTIFI_SIGNATURE", "Network")
                    .putExtra("EXTRA_NOTIFI_DETAIL", detail)
                    .putExtra("EXTRA_NOTIFI_COUNT", 1));
            pause();
        }
        NotificationStore store = NotificationStore.sharedInstance(app);
        store.loadAllItems();
        // As with alerts, each save trims what the store held before it.
        assertEquals(2, store.getItems().size());
        assertEquals("third notice", store.getItems().get(0).getDetail());
        assertEquals("second notice", store.getItems().get(1).getDetail());
    }

    private static void pause() {
        try {
            Thread.sleep(5); // notices are told apart by their time
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aConnectionChangeIsStoredWithHowLongTheLastStateLasted() {
        Util.getPref(app).edit().putLong("PREF_KEY_STATUS_CHANGED_TIME",
                System.currentTimeMillis() - 5 * 60000 - 1000).commit();
        save(new Intent(app, SaveService.class).putExtra("EXTRA_STORE_TYPE", 2)
                .putExtra("EXTRA_STATUS_TYPE", 1));
        StatusStore store = StatusStore.sharedInstance(app);
        store.loadAllItems();
        StatusItem item = store.getLastestItem();
        assertEquals(1, item.getStatusType());
        assertEquals(5, item.getKeepTime());

        // Under a minute later, nothing more is recorded.
        save(new Intent(app, SaveService.class).putExtra("EXTRA_STORE_TYPE", 2)
                .putExtra("EXTRA_STATUS_TYPE", 0));
        store.loadAllItems();
        assertEquals(1, store.getItems().size());
    }
}
