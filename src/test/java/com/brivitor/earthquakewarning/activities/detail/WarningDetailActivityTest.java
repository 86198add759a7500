package com.brivitor.earthquakewarning.activities.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.services.WorkServiceTest;
import com.brivitor.earthquakewarning.activities.upload.SurveyActivity;
import com.brivitor.earthquakewarning.db.MhDatebase;
import com.brivitor.earthquakewarning.db.dao.EarthquakeDao;
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WarningDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetOpenedDatabase() throws Exception {
        Field instance = MhDatebase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A warning as received, stored in tb_earthquake and read back as the list reads it. */
    private EarthquakeEntity storedWarning() {
        EarthquakeEntity quake = new EarthquakeEntity();
        quake.setEventId(19L);
        quake.setUpdates(1);
        quake.setEpicenter("四川长宁");
        quake.setMagnitude(6.0f);
        quake.setLatitude(28.34f);
        quake.setLongitude(104.9f);
        quake.setDepth(16f);
        quake.setStartAt(System.currentTimeMillis() - 600_000);
        quake.setUpdateAt(quake.getStartAt() + 10_000);
        EarthquakeDao dao = MhDatebase.Companion.getInstance(app).earthquakeDao();
        dao.insert(quake);
        return dao.getAllById(19).get(0);
    }

    private WarningDetailActivity open(EarthquakeEntity entity) {
        Intent intent = new Intent(app, WarningDetailActivity.class).putExtra("entity", entity);
        WarningDetailActivity activity = Robolectric.buildActivity(WarningDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(WarningDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aStoredWarningShowsItsTextsAndBothMarkers() {
        // The user's place (Chengdu) as the startup fix saved it; the warning carries none.
        PreferencesHelper.INSTANCE.putFloat("latitude", 30.66f);
        PreferencesHelper.INSTANCE.putFloat("longitude", 104.06f);
        // The live fix the map's location client reports.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, WorkServiceTest.fix(30.66, 104.06));
        WarningDetailActivity activity = open(storedWarning());

        assertEquals("四川长宁附近6.0级左右地震", text(activity, R.id.warningDetail_tvInfo3));
        assertTrue(text(activity, R.id.warningDetail_tvInfo).startsWith("预警震级：6.0级\n"));
        assertTrue(text(activity, R.id.warningDetail_tvInfo).endsWith("震源深度：16公里"));
        // 73 s of travel over 270 km, less the 10 s the report took.
        assertEquals("预警时间：63秒\n预估烈度：2.7度\n震中距您：270公里", text(activity, R.id.warningDetail_tvInfo2));

        BaiduMap map = ((MapView) activity.findViewById(R.id.warningDetail_mapView)).getMap();
        List<MarkerOptions> markers = new ArrayList<>();
        int circles = 0;
        for (OverlayOptions overlay : map.getOverlays()) {
            if (overlay instanceof MarkerOptions) markers.add((MarkerOptions) overlay);
            if (overlay instanceof CircleOptions) circles++;
        }
        assertEquals(2, markers.size());
        assertEquals(2, circles);
        assertEquals(28.34, markers.get(0).getPosition().latitude, 1e-4);
        assertEquals(R.mipmap.icon_earthquake_location, markers.get(0).getIcon().getResourceId());
        assertEquals(R.mipmap.icon_my_location, markers.get(1).getIcon().getResourceId());
        assertEquals(104.06, markers.get(1).getPosition().longitude, 1e-4);
        assertEquals(28.34, map.getTarget().latitude, 1e-4);

        activity.findViewById(R.id.warningDetail_btnFeedback).performClick();
        Intent survey = shadowOf(app).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(19L, survey.getLongExtra("id", 0));
    }

    @Test
    public void aWarningWithReceiptValuesShowsThemAndMarksThePlaceItWasReceivedAt() {
        EarthquakeEntity received = storedWarning();
        received.setCurIntensity(4.26f);
        received.setCurCountdown(-3);
        received.setCurDistance(85.4f);
        received.setCurSignature("四川省地震局");
        received.setCurLatitude(29.0f);
        received.setCurLongitude(104.5f);
        WarningDetailActivity activity = open(received);

        assertEquals("预警时间：0秒\n预估烈度：4.3度\n震中距您：85公里", text(activity, R.id.warningDetail_tvInfo2));
        assertEquals("四川省地震局", text(activity, R.id.warningDetail_tvSignature));
        BaiduMap map = ((MapView) activity.findViewById(R.id.warningDetail_mapView)).getMap();
        MarkerOptions mine = (MarkerOptions) map.getOverlays().get(1);
        assertEquals(29.0, mine.getPosition().latitude, 1e-4);
        assertEquals(104.5, mine.getPosition().longitude, 1e-4);

        // Without a warning the screen closes before it sets up the map.
        WarningDetailActivity empty = Robolectric.buildActivity(WarningDetailActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertTrue(((MapView) empty.findViewById(R.id.warningDetail_mapView)).getMap().getOverlays().isEmpty());
    }

    @Test
    public void aReusedPageShowsTheWarningItIsHandedAgain() {
        ActivityController<WarningDetailActivity> controller = Robolectric.buildActivity(WarningDetailActivity.class,
                new Intent(app, WarningDetailActivity.class).putExtra("entity", storedWarning())).setup();
        EarthquakeEntity next = new EarthquakeEntity();
        next.setEventId(20L);
        next.setEpicenter("云南漾濞");
        next.setMagnitude(6.4f);
        next.setLatitude(25.67f);
        next.setLongitude(99.87f);
        next.setDepth(8f);
        next.setStartAt(System.currentTimeMillis());
        next.setUpdateAt(next.getStartAt() + 10_000);
        controller.newIntent(new Intent(app, WarningDetailActivity.class).putExtra("entity", next));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("云南漾濞附近6.4级左右地震", text(controller.get(), R.id.warningDetail_tvInfo3));
    }

    @Test
    public void theShareMenuHandsTheScreenshotToTheShareSheet() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WarningDetailActivity activity = open(storedWarning());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.warning_detail_share, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        File file = new File(image.getPath());
        assertTrue(file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }
}
