package com.brivitor.earthquakewarning.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brivitor.earthquakewarning.MyApp;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.home.fragments.home.HomeFragment;
import com.brivitor.earthquakewarning.activities.home.fragments.notice.NoticeFragment;
import com.brivitor.earthquakewarning.galvovia.PushConnectionTest;
import com.brivitor.earthquakewarning.services.WorkServiceTest;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void theLauncherOpensHomeWithFourTabsThatSwitch() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MyApp);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = home.findViewById(R.id.home_viewPager);
        BottomNavigationView navigation = home.findViewById(R.id.home_navView);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, navigation.getMenu().size());
        assertTrue(home.getMFragments().get(0) instanceof HomeFragment);
        assertTrue(home.getMFragments().get(0).isResumed());

        navigation.setSelectedItemId(R.id.navigation_notice);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("公告", ((TextView) home.findViewById(R.id.home_tvTitle)).getText().toString());
        assertTrue(home.getMFragments().get(1) instanceof NoticeFragment);
        assertTrue(home.getMFragments().get(1).isResumed());
    }

    @Test
    @Config(shadows = PushConnectionTest.ChengduGeocoder.class)
    public void theLocationShowsThePlaceTheGeocoderNames() {
        // A returning user with location granted, standing where the geocoder knows the place.
        PreferencesHelper.INSTANCE.putBoolean("guide", false);
        PreferencesHelper.INSTANCE.putBoolean("firstPermission", false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(WorkServiceTest.fix(30.6, 104.0));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("武侯区", ((TextView) home.findViewById(R.id.home_tvLocation)).getText().toString());
        assertEquals("四川省", PreferencesHelper.INSTANCE.getString("provinceUpload"));
    }
}
