package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.service.ReUploadDisasterDataService;
import com.brivitor.earthquakewarning.service.UploadService;
import com.brivitor.earthquakewarning.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import localserver.UploadServer;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** Disaster reports with photos, the danger survey, and resending what failed. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    /**
     * The device's media scanner, which Robolectric lacks: below target 30 Android hands a camera
     * intent's file:// output to it and sends the Uri it answers. A device answers a content Uri
     * of the same file; this one answers the file's own Uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private UploadServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DBOpenHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = UploadServer.start(0);
        pointAt(server.port());
        app = RuntimeEnvironment.getApplication();
        Util.getPref(app).edit().clear().putString("username", "13800000001").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        System.clearProperty("brivitor.addresses");
        server.stop();
    }

    private static void pointAt(int port) {
        System.setProperty("brivitor.addresses", "203.0.113.10:4000=127.0.0.1:" + port);
    }

    /** A port on this machine that nothing listens on. */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void waitForBackground() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private Cursor survey() {
        Cursor cursor = DatabaseManager.getInstance(app).openDatabase()
                .query("survey", null, null, null, null, null, "_id DESC");
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void aBuildingReportWithAPhotoReachesTheServerAndShowsAsUploaded() throws Exception {
        SurveyDetailsActivity activity = Robolectric.buildActivity(SurveyDetailsActivity.class,
                new Intent(app, SurveyDetailsActivity.class).putExtra("viewID", R.id.building)).setup().get();
        ((RadioButton) activity.findViewById(R.id.building_level_two)).setChecked(true);
        ((EditText) activity.findViewById(R.id.description)).setText("墙体开裂");

        // the camera writes its picture where the shoot intent says
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        activity.shoot(null);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, null);

        activity.submit(null);
        waitForBackground();

        Map<String, String> report = server.posted("disaster/upload").get(0);
        assertEquals("13800000001", report.get("mobile"));
        assertEquals("2", report.get("tid"));
        assertEquals("2", report.get("rs"));
        assertEquals("墙体开裂", report.get("desc"));
        Cursor row = survey();
        assertEquals(1, row.getInt(row.getColumnIndex("uploaded")));
        assertEquals(photo.getAbsolutePath(), row.getString(row.getColumnIndex("pathOne")));

        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        SurveyHistoryActivity history = Robolectric.buildActivity(SurveyHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list);
        shadowOf(list).populateItems();
        View shown = list.getChildAt(1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.check_uploading).getVisibility());

        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        shown = list.getChildAt(1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.check_mark).getVisibility());
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.check_uploading).getVisibility());
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(UploadDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), detail.getStringExtra("file1"));
        assertEquals("墙体开裂", detail.getStringExtra("desc"));

        UploadServer.PhotoSession session = server.sessions().get(0);
        assertTrue(session.complete);
        assertEquals(1, session.photos.size());
        File sent = new File(app.getExternalCacheDir(), "0.dat");
        assertArrayEquals(java.nio.file.Files.readAllBytes(sent.toPath()), session.photos.get(0));
        row = survey();
        assertEquals(2, row.getInt(row.getColumnIndex("uploaded")));
    }

    @Test
    public void aFeelingReportThatFailedIsResent() throws Exception {
        pointAt(closedPort());
        SurveyDetailsActivity activity = Robolectric.buildActivity(SurveyDetailsActivity.class,
                new Intent(app, SurveyDetailsActivity.class).putExtra("viewID", R.id.feeling)).setup().get();
        ((RadioButton) activity.findViewById(R.id.feeling_level_three)).setChecked(true);
        TimePicker picker = (TimePicker) activity.findViewById(R.id.timepicker);
        picker.setCurrentHour(9);
        picker.setCurrentMinute(41);
        activity.submit(null);
        waitForBackground();
        Cursor row = survey();
        assertEquals(0, row.getInt(row.getColumnIndex("uploaded")));

        pointAt(server.port());
        Robolectric.buildIntentService(ReUploadDisasterDataService.class,
                new Intent(app, ReUploadDisasterDataService.class)).create().handleIntent();

        List<Map<String, String>> reports = server.posted("disaster/upload");
        assertEquals(1, reports.size());
        assertEquals("1", reports.get(0).get("tid"));
        assertEquals("3", reports.get(0).get("rs"));
        assertEquals("9:41", reports.get(0).get("event"));
        row = survey();
        assertEquals(2, row.getInt(row.getColumnIndex("uploaded")));
    }

    /** A link to the server that breaks off the first photo upload a few bytes into the photo. */
    private static class BreakingLink implements AutoCloseable {
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final AtomicBoolean broken = new AtomicBoolean();

        BreakingLink(int target) throws IOException {
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
                        pump(server, client, false);
                        pump(client, server, !broken.get());
                    }
                } catch (IOException closed) {
                    // link closed
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        private void pump(Socket from, Socket to, boolean breakOff) {
            Thread pump = new Thread(() -> {
                StringBuilder seen = new StringBuilder();
                byte[] buffer = new byte[1];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int cut = -1;
                    while (in.read(buffer) > 0) {
                        out.write(buffer);
                        seen.append((char) (buffer[0] & 0xff));
                        if (breakOff && cut < 0 && seen.indexOf("image/jpeg\r\n\r\n") >= 0) cut = seen.length() + 8;
                        if (seen.length() == cut) {
                            broken.set(true);
                            from.close();
                            to.close();
                        }
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            pump.setDaemon(true);
            pump.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * A report with photos, opened at the server as SurveyDetailsActivity opens it, and its survey
     * row: UploadService's intent for these files, then a picture saved as road.jpg.
     */
    private Intent photoUpload(String... before) throws Exception {
        HttpURLConnection report = (HttpURLConnection) new URL(server.base() + "disaster/upload").openConnection();
        report.setDoOutput(true);
        report.getOutputStream().write("mobile=13800000001&tid=4&img=true&desc=road".getBytes("UTF-8"));
        String url = new String(IOUtils.toByteArray(report.getInputStream()), "UTF-8");
        String cookie = Util.trimCookie(report.getHeaderField("Set-Cookie"));
        File photo = new File(app.getFilesDir(), "road.jpg");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        values.put("time", System.currentTimeMillis());
        long id = DatabaseManager.getInstance(app).openDatabase().insert("survey", null, values);
        String[] files = java.util.Arrays.copyOf(before, before.length + 1);
        files[before.length] = photo.getAbsolutePath();
        return new Intent(app, UploadService.class).putExtra("url", url).putExtra("id", id).putExtra("cookie", cookie)
                .putExtra("files", files);
    }

    @Test
    public void aPhotoUploadBrokenOffGoesOnFromWhereTheServerSays() throws Exception {
        Intent upload = photoUpload();
        try (BreakingLink link = new BreakingLink(server.port())) {
            upload.putExtra("url", upload.getStringExtra("url").replace(":" + server.port() + "/", ":" + link.port() + "/"));
            Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
            assertTrue(link.broken.get());
        }
        UploadServer.PhotoSession session = server.sessions().get(0);
        assertTrue(session.complete);
        assertEquals(1, session.photos.size());
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(app.getExternalCacheDir(), "0.dat").toPath()),
                session.photos.get(0));
        assertEquals(2, survey().getInt(survey().getColumnIndex("uploaded")));
    }

    /** Fills the danger survey (6 floors, alerted, acted) with these words and sends it. */
    private void sendDangerSurvey(String actions) throws InterruptedException {
        DangerSurveyActivity activity = Robolectric.buildActivity(DangerSurveyActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.floors)).setText("6");
        ((RadioButton) activity.findViewById(R.id.rb_alert_yes)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.rb_policy_yes)).setChecked(true);
        ((EditText) activity.findViewById(R.id.detail)).setText(actions);
        activity.onRelease(null);
        waitForBackground();
    }

    @Test
    public void theDangerSurveyPostsItsFields() throws Exception {
        Util.getPref(app).edit().putString("PREF_KEY_DETAIL_FOR_SURVEY", "四川 5.1级").putLong("PREF_KEY_EVENTID_FOR_SURVEY", 0)
                .putFloat("lat", 31.25f).putFloat("long", 103.5f).commit();
        sendDangerSurvey("躲在桌下");

        Map<String, String> form = server.posted("disaster/invite").get(0);
        assertEquals("13800000001", form.get("useid"));
        assertEquals("6", form.get("highloction"));
        assertEquals("1", form.get("basealarm"));
        assertEquals("1", form.get("baseaction"));
        assertEquals("躲在桌下", form.get("actions"));
        assertEquals("31.25", form.get("latitude"));
        assertEquals("0", form.get("revmsg"));
        Cursor row = survey();
        assertEquals(8, row.getInt(row.getColumnIndex("type")));
        assertEquals(2, row.getInt(row.getColumnIndex("uploaded")));
        assertNotNull(row.getString(row.getColumnIndex("actions")));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        org.robolectric.android.controller.ActivityController<SurveyDetailsActivity> controller = Robolectric.buildActivity(
                SurveyDetailsActivity.class, new Intent(app, SurveyDetailsActivity.class).putExtra("viewID", R.id.building)).setup();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        controller.get().shoot(null);
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        SurveyDetailsActivity activity = controller.recreate().get();
        shadowOf(activity).callOnActivityResult(1, android.app.Activity.RESULT_OK, null);
        assertEquals(photo.getName(),
                ((android.widget.TextView) activity.findViewById(R.id.photo_location)).getText().toString());
    }

    @Test
    public void aDangerSurveyThatFailedIsResentWithItsWords() throws Exception {
        pointAt(closedPort());
        Util.getPref(app).edit().putString("PREF_KEY_DETAIL_FOR_SURVEY", "四川 5.1级").putLong("PREF_KEY_EVENTID_FOR_SURVEY", 0)
                .commit();
        sendDangerSurvey("躲在桌下&护住头部 100%");
        assertEquals(0, survey().getInt(survey().getColumnIndex("uploaded")));

        pointAt(server.port());
        Robolectric.buildIntentService(ReUploadDisasterDataService.class,
                new Intent(app, ReUploadDisasterDataService.class)).create().handleIntent();

        assertEquals("躲在桌下&护住头部 100%", server.posted("disaster/invite").get(0).get("actions"));
        assertEquals(2, survey().getInt(survey().getColumnIndex("uploaded")));
    }

    @Test
    public void aPhotoThatCannotBeReadIsLeftOutAndTheRestIsSent() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Robolectric.buildIntentService(UploadService.class,
                photoUpload(new File(app.getFilesDir(), "gone.jpg").getAbsolutePath())).create().handleIntent();

        UploadServer.PhotoSession session = server.sessions().get(0);
        assertTrue(session.complete);
        assertEquals(1, session.photos.size());
        assertEquals(2, survey().getInt(survey().getColumnIndex("uploaded")));
    }
}
