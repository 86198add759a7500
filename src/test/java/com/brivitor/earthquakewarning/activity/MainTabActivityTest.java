package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.CollectionItemStore;
import com.brivitor.earthquakewarning.domain.CollectionNotificationStore;
import com.brivitor.earthquakewarning.domain.NotificationStore;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;

import galvovia.sdk.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void before() throws Exception {
        Util.getPref(app).edit().clear().commit();
        quietPush(app);
    }

    @After
    public void after() throws Exception {
        stopPush(app);
    }

    /** The push connection MainTabActivity starts is pointed at a closed local port; the stores start empty. */
    static void quietPush(Application app) throws Exception {
        resetStores();
        app.getSharedPreferences("galvovia.service", 0).edit()
                .putString("DispatchIp1", "127.0.0.1").putInt("DispatchPort1", 1)
                .putString("DispatchIp2", "127.0.0.1").putInt("DispatchPort2", 1).commit();
        setPush(null);
    }

    static void stopPush(Application app) throws Exception {
        Field thread = PushManager.class.getDeclaredField("workThread_");
        thread.setAccessible(true);
        Object work = thread.get(PushManager.getInstance(app));
        if (work != null) ((Thread) work).interrupt();
        setPush(null);
        resetStores();
    }

    /** The older version's stores and database are singletons that outlive a test's application. */
    public static void resetStores() throws Exception {
        for (Class<?> type : new Class<?>[]{DBOpenHelper.class, DatabaseManager.class, AlertItemStore.class, CollectionItemStore.class,
                NotificationStore.class, CollectionNotificationStore.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static void setPush(Object value) throws Exception {
        Field instance = PushManager.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        instance.set(null, value);
    }

    static MainTabActivity start(Intent intent) {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(MainTabActivity activity, String text) {
        LaunchGuideTest.withText(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachOfTheFiveTabsOpensAndTheBadgesClear() {
        Util.getPref(app).edit().putInt("PREF_KEY_UNREAD_RECV_COUNT", 2).putInt("PREF_KEY_UNREAD_NOTIFI_COUNT", 3).commit();
        MainTabActivity activity = start(new Intent(app, MainTabActivity.class));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TextView recordBadge = (TextView) activity.findViewById(R.id.main_tab_unread_history);
        TextView noticeBadge = (TextView) activity.findViewById(R.id.main_tab_unread_notificaiton);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
        assertEquals("2", recordBadge.getText().toString());
        assertEquals("3", noticeBadge.getText().toString());
        // The main tabs start the time sync and the location service.
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) started.add(service.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(com.brivitor.earthquakewarning.service.LocationService.class.getName()));

        
        int[] titles = {R.string.history_shanghai, R.string.tab_notification, R.string.tab_upload, R.string.share_app, R.string.eew_kownledge};
        for (int i = titles.length - 1; i >= 0; i--) {
            tap(activity, activity.getString(titles[i]));
            assertEquals(i, pager.getCurrentItem());
            assertEquals(activity.getString(titles[i]), ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
            assertTrue(activity.fragments.get(i).getView().isShown());
        }
        assertEquals(View.INVISIBLE, recordBadge.getVisibility());
        assertEquals(View.INVISIBLE, noticeBadge.getVisibility());
        assertEquals(0, Util.getPref(app).getInt("PREF_KEY_UNREAD_RECV_COUNT", -1));

        View history = activity.fragments.get(0).getView();
        assertTrue(((TextView) ((ListView) history.findViewById(R.id.list)).getAdapter().getView(0, null, null)).getText().toString().startsWith("已有记录0条"));
        ListView share = (ListView) activity.fragments.get(3).getView().findViewById(R.id.list);
        assertEquals(4, share.getAdapter().getCount());
        assertEquals("WeChat moments", share.getAdapter().getItem(1));
        share.performItemClick(null, 1, 1);
        Intent moments = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareMessageActivity.class.getName(), moments.getComponent().getClassName());
        assertEquals(8, moments.getIntExtra("bundle_key_open", 0));
    }

    @Test
    public void theButtonsOpenTheirScreens() {
        MainTabActivity activity = start(new Intent(app, MainTabActivity.class));
        activity.findViewById(R.id.btn_show_more).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(activity, activity.getString(R.string.tab_upload));
        View survey = activity.fragments.get(2).getView();
        survey.findViewById(R.id.building).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(R.id.building, details.getIntExtra("viewID", 0));
        survey.findViewById(R.id.survey_history).performClick();
        assertEquals(SurveyHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        survey.findViewById(R.id.omen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        LaunchGuideTest.withText(survey, activity.getString(R.string.feedback)).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.shareApp(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals("SMS", choices.getAdapter().getItem(2));
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(MainTabActivity.SHARE_URL, sms.getStringExtra("sms_body"));
    }

    @Test
    public void theKnowledgeSubTabsSwitch() {
        MainTabActivity activity = start(new Intent(app, MainTabActivity.class));
        tap(activity, activity.getString(R.string.eew_kownledge));
        View knowledge = activity.fragments.get(4).getView();
        ViewGroup tabs = (ViewGroup) knowledge.findViewById(R.id.publiclisten_tab);
        assertTrue(knowledge.findViewById(R.id.button_alert_sound).isShown());
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        knowledge.findViewById(R.id.button_alert_sound_weak).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(knowledge.findViewById(R.id.button_next).isShown());

        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(knowledge.findViewById(R.id.button_alert_sound).isShown());
        ViewPager guide = (ViewPager) knowledge.findViewById(R.id.tab_content_knowledge).findViewById(R.id.pager);
        assertTrue(guide.isShown());
        assertEquals(8, guide.getAdapter().getCount());
        guide.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LaunchGuideTest.withText(guide, "An earthquake warning is sent when a quake is detected, before its waves arrive.") != null);

        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isShown());
        ListView faq = (ListView) knowledge.findViewById(R.id.tab_content_knowledge).findViewById(R.id.list);
        assertTrue(faq.isShown());
        assertEquals(activity.getResources().getStringArray(R.array.faq).length, faq.getAdapter().getCount());
        LaunchGuideTest.withText((View) faq.getParent(), activity.getString(R.string.feedback)).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getBooleanExtra("isFromFAQ", false));

        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(knowledge.findViewById(R.id.button_alert_sound).isShown());
    }
}
