package com.brivitor.earthquakewarning.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brivitor.earthquakewarning.MyApp;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.home.fragments.home.HomeFragment;
import com.brivitor.earthquakewarning.activities.home.fragments.notice.NoticeFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
