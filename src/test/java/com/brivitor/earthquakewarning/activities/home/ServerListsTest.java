package com.brivitor.earthquakewarning.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.home.fragments.home.HomeFragment;
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.WarningListFragment;
import com.brivitor.earthquakewarning.db.MhDatebase;
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;
import com.brivitor.earthquakewarning.db.entity.HistoryEntity;
import com.brivitor.earthquakewarning.receiver.XiaomiPushReceiver;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.google.gson.JsonObject;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import localserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's lists and start-up calls against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        Field instance = MhDatebase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits up to 10 s for the app's background work, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static HistoryEntity cached(long eventId, long updateAt) {
        HistoryEntity history = new HistoryEntity();
        history.setEventId(eventId);
        history.setUpdates(1);
        history.setStartAt(updateAt - 5000);
        history.setUpdateAt(updateAt);
        history.setMagnitude(3f);
        history.setEpicenter("cached " + eventId);
        return history;
    }

    private static EarthquakeEntity received(int updates, long updateAt, float intensity, int countdown) {
        EarthquakeEntity entity = new EarthquakeEntity();
        entity.setEventId(77L);
        entity.setUpdates(updates);
        entity.setMagnitude(5f);
        entity.setUpdateAt(updateAt);
        entity.setRealTime(updateAt + 3500);
        entity.setCurIntensity(intensity);
        entity.setCurDistance(30f);
        entity.setCurCountdown(countdown);
        entity.setThresholdIntensity(3f);
        entity.setThresholdMagnitude(4f);
        return entity;
    }

    @Test
    public void homeSyncsHistoryNoticesSignaturesPushIdAndStatisticsWithTheServer() throws Exception {
        MhDatebase db = MhDatebase.Companion.getInstance(app);
        // Eight older events already cached: the server's four come first, ten to a page.
        for (int i = 1; i <= 8; i++) db.historyDao().insertAll(cached(i, 1_700_000_000_000L + i));
        db.earthquakeDao().insert(received(1, 1_790_000_000_000L, 4.2f, 12));
        // A returning user: guide and first permission prompt done, location granted.
        PreferencesHelper.INSTANCE.putBoolean("guide", false);
        PreferencesHelper.INSTANCE.putBoolean("firstPermission", false);
        PreferencesHelper.INSTANCE.putBoolean("isUploadSuc", false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment homeFragment = (HomeFragment) home.getMFragments().get(0);
        // The received warnings tab opens first, with the stored warning.
        RecyclerView received = homeFragment.getFragments().get(1).requireView().findViewById(R.id.fragment_warningList_recyclerView);
        await(() -> received.getAdapter().getItemCount() == 2);
        ((androidx.viewpager.widget.ViewPager) homeFragment.requireView().findViewById(R.id.fragment_home_viewPager)).setCurrentItem(0);
        WarningListFragment history = (WarningListFragment) homeFragment.getFragments().get(0);
        RecyclerView list = history.requireView().findViewById(R.id.fragment_warningList_recyclerView);
        await(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(12, db.historyDao().getHistory(0, 100).size());
        HistoryEntity newest = db.historyDao().getHistory(0, 1).get(0);
        assertEquals(20261212001L, (long) newest.getEventId());
        HistoryEntity threeUpdates = db.historyDao().getHistory(1, 1).get(0);
        assertEquals(3, (int) threeUpdates.getUpdates());
        assertEquals(5.6f, threeUpdates.getMagnitude(), 0.001f);

        // A refresh asks only for what is newer than the newest cached row; load more pages the cache.
        // The refreshed page reaches the list on the main thread: wait for it before loading more.
        boolean[] reloaded = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });
        history.refresh();
        await(() -> reloaded[0] && list.getAdapter().getItemCount() == 10);
        assertEquals(12, db.historyDao().getHistory(0, 100).size());
        com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout refreshLayout =
                history.requireView().findViewById(R.id.fragment_warningList_refreshLayout);
        refreshLayout.startLoadMore();
        await(() -> list.getAdapter().getItemCount() == 12);

        home.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.home_navView)
                .setSelectedItemId(R.id.navigation_notice);
        RecyclerView notices = home.getMFragments().get(1).requireView().findViewById(R.id.fragmentNotice_recyclerView);
        await(() -> notices.getAdapter() != null && notices.getAdapter().getItemCount() == 3);
        notices.measure(1000, 4000);
        notices.layout(0, 0, 1000, 4000);
        assertEquals("冬季防震提示",
                ((TextView) notices.getChildAt(0).findViewById(R.id.itemFragmentNotice_tvTitle)).getText().toString());

        await(() -> PreferencesHelper.INSTANCE.getInt("signatureId", 0) == 3);
        assertEquals(3, db.signatureDao().getSignatures().size());
        await(() -> server.posted("v1/mark").size() == 1);
        JsonObject mark = server.posted("v1/mark").get(0);
        assertEquals(PreferencesHelper.INSTANCE.getString("regId"), mark.get("pushID").getAsString());
        assertEquals(PreferencesHelper.INSTANCE.getString("deviceId"), mark.get("identification").getAsString());
        await(() -> server.posted("v1/statistics/earlywarning-effect").size() == 1);
        JsonObject statistics = server.posted("v1/statistics/earlywarning-effect").get(0);
        assertEquals(3, statistics.getAsJsonArray("statistics").get(0).getAsJsonObject().get("delay").getAsInt());
    }

    @Test
    public void aFailedPushRegistrationKeepsTheStoredPushId() {
        PreferencesHelper.INSTANCE.putString("regId", "stored-id");
        PreferencesHelper.INSTANCE.putBoolean("isUploadSuc", true);
        new XiaomiPushReceiver().onReceiveRegisterResult(app,
                new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, null, 70000001L));
        assertEquals("stored-id", PreferencesHelper.INSTANCE.getString("regId"));
        assertTrue(server.posted("v1/mark").isEmpty());
    }
}
