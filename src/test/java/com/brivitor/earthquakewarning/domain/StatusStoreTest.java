package com.brivitor.earthquakewarning.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusStoreTest {

    @Test
    public void connectionStatesMonthsApartAreListedNewestFirst() throws Exception {
        for (Class<?> c : new Class<?>[] {DBOpenHelper.class, DatabaseManager.class, StatusStore.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        StatusStore store = StatusStore.sharedInstance(context);
        // The first state began 30 days ago (the clock then read 30 days behind), the second now.
        Util.getPref(context).edit().putLong("PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS",
                30L * 24 * 3600 * 1000).commit();
        store.createStatusItem(1, 10);
        Util.getPref(context).edit().remove("PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS").commit();
        store.createStatusItem(0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        store.loadAllItems();

        List<StatusItem> items = store.getItemsByTime(System.currentTimeMillis());
        assertEquals(2, items.size());
        assertTrue(items.get(0).getStartTime() > items.get(1).getStartTime());
        assertEquals(0, items.get(0).getStatusType());
    }
}
