package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import localserver.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Picking contacts, sending the share by SMS and reporting it to other/share/sms. */
@RunWith(RobolectricTestRunner.class)
public class SmsShareTest {
    /** The phone's address book: three people (the rows Phone.CONTENT_URI answers). */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{1, "Chen", "138 0000 0011"});
            cursor.addRow(new Object[]{2, "Li", "13800000022"});
            cursor.addRow(new Object[]{3, "Wang", "13800000033"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        server = UploadServer.start(0);
        System.setProperty("brivitor.addresses", "203.0.113.10:4000=127.0.0.1:" + server.port());
        Field instance = LoginStore.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("brivitor.addresses");
        server.stop();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void anSmsShareGoesToTheChosenContactsAndIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Util.getPref(app).edit().putString("username", "13900000009").commit();
        LoginStore.sharedInstance(app).setStatus("已登录");

        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class,
                new Intent(app, ContactsActivity.class).putExtra("share_message_content", "地震预警，快来下载")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);

        activity.next(null);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000033", sms.getDestinationAddress());
        assertEquals("地震预警，快来下载", sms.getText());

        // the radio reports each message sent
        for (int i = 0; i < 2; i++) {
            app.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
            idle();
        }

        Map<String, String> report = server.posted("other/share/sms").get(0);
        assertEquals("13900000009", report.get("sharer"));
        assertEquals("13800000011;13800000033;", report.get("recipients"));
        assertTrue(activity.isFinishing());
    }
}
