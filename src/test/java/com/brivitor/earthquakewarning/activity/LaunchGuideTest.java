package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.service.SaveService;
import com.brivitor.earthquakewarning.util.Util;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void firstStart() throws Exception {
        Util.getPref(app).edit().clear().commit();
        MainTabActivityTest.resetStores();
    }

    @After
    public void after() throws Exception {
        MainTabActivityTest.resetStores();
    }

    static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(android.app.Activity activity, int text) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchLeadsThroughTheGuideToTheMainTabs() {
        FirstLaunchActivity splash = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
        tap(launch, R.string.next);
        tap(launch, R.string.agree);
        tap(launch, R.string.enter_main);
        confirm();
        confirm();
        assertTrue(Util.getPref(app).getBoolean("PREF_KEY_SHOW_LAUNCH_PAGE", false));
        Intent seed = shadowOf(app).getNextStartedService();
        assertEquals(SaveService.class.getName(), seed.getComponent().getClassName());
        assertEquals(4.3f, seed.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.magn", 0), 0);

        launch.findViewById(R.id.button_login).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(launch).getNextStartedActivity();
        shadowOf(launch).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(launch).getNextStartedActivity());
        assertEquals(false, launch.isFinishing());
        launch.findViewById(R.id.button_register).performClick();
        assertEquals("reg", shadowOf(launch).getNextStartedActivityForResult().intent
                .getStringExtra("com.brivitor.earthquakewarning.RegisterActivity.action"));
        shadowOf(launch).getNextStartedActivity();

        launch.findViewById(R.id.later).performClick();
        assertEquals(MainTabActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());

        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainTabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void disagreeingLeavesTheApp() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        tap(launch, R.string.next);
        tap(launch, R.string.disagree);
        confirm();
        assertTrue(launch.isFinishing());
        assertEquals(false, Util.getPref(app).getBoolean("PREF_KEY_SHOW_LAUNCH_PAGE", false));
    }

    @Test
    public void leavingTheSplashOpensNothingLater() {
        ActivityController<FirstLaunchActivity> controller = Robolectric.buildActivity(FirstLaunchActivity.class).setup();
        controller.get().finish();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
