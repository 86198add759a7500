package com.brivitor.earthquakewarning.activities.home.fragments.science;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.detail.WarningDetailActivity;
import com.brivitor.earthquakewarning.activities.home.HomeActivity;
import com.brivitor.earthquakewarning.activities.web.WebActivity;
import com.brivitor.earthquakewarning.db.MhDatebase;
import com.brivitor.earthquakewarning.db.dao.EarthquakeDao;
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;
import com.brivitor.earthquakewarning.utils.PlaySound;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScienceFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {MhDatebase.class, PlaySound.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The host plays any sound file as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the science tab of Home and shows its page at the given index. */
    private static Fragment page(HomeActivity home, int index) {
        ((BottomNavigationView) home.findViewById(R.id.home_navView)).setSelectedItemId(R.id.navigation_science);
        idle();
        ScienceFragment science = (ScienceFragment) home.getMFragments().get(3);
        ((ViewPager) science.requireView().findViewById(R.id.fragment_science_viewPager)).setCurrentItem(index, false);
        idle();
        return science.getFragments().get(index);
    }

    /** Waits for a list filled on a background thread to show its rows. */
    private static RecyclerView rows(Fragment page, int id, int count) throws InterruptedException {
        RecyclerView list = page.requireView().findViewById(id);
        // Until the rows have stood for two checks running: a list is cleared before it is refilled.
        for (int i = 0, stable = 0; i < 1000 && stable < 2; i++) {
            Thread.sleep(20);
            idle();
            stable = list.getAdapter().getItemCount() == count && list.getChildCount() >= count ? stable + 1 : 0;
        }
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    @Test
    public void theThreeScienceTabsOpenAndASamplePlays() throws Exception {
        EarthquakeDao dao = MhDatebase.Companion.getInstance(app).earthquakeDao();
        for (int update = 1; update <= 2; update++) {
            EarthquakeEntity typical = new EarthquakeEntity();
            typical.setTypical(true);
            typical.setEventId(8L);
            typical.setUpdates(update);
            typical.setEpicenter("四川九寨沟");
            typical.setMagnitude(6.5f + update / 10f);
            typical.setLatitude(33.2f);
            typical.setLongitude(103.82f);
            typical.setDepth(20f);
            typical.setStartAt(1502198055000L);
            typical.setUpdateAt(1502198060000L + update * 1000);
            dao.insert(typical);
        }
        HomeActivity home = home();

        Fragment voice = page(home, 0);
        assertFalse(PlaySound.Companion.getInstance(app).isPlaying());
        voice.requireView().findViewById(R.id.fragmentWarningVoice_btn2).performClick();
        assertTrue(PlaySound.Companion.getInstance(app).isPlaying());

        RecyclerView articles = rows(page(home, 1), R.id.fragmentWarningScience_recyclerView, 11);
        assertEquals("收到预警后应该怎么办？", ((TextView) articles.getChildAt(0)).getText().toString());
        // Leaving the voice page stops the sample.
        assertFalse(PlaySound.Companion.getInstance(app).isPlaying());

        RecyclerView quakes = rows(page(home, 2), R.id.fragment_warningList_recyclerView, 1);
        TextView place = quakes.getChildAt(0).findViewById(R.id.itemFragmentWarningList_tvLocation);
        assertEquals("四川九寨沟", place.getText().toString());
        quakes.getChildAt(0).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningDetailActivity.class.getName(), detail.getComponent().getClassName());
        EarthquakeEntity shown = detail.getParcelableExtra("entity");
        assertEquals(Integer.valueOf(2), shown.getUpdates());
    }

    @Test
    public void anArticleOpensInWebActivity() throws Exception {
        RecyclerView articles = rows(page(home(), 1), R.id.fragmentWarningScience_recyclerView, 11);
        articles.getChildAt(3).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle();
        assertEquals("地震预警原理", ((TextView) web.findViewById(R.id.title)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/coupe/h4.html", url);
        try (InputStream page = app.getAssets().open("coupe/h4.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("地震预警原理"));
        }
    }
}
