package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.CollectionItemStore;
import com.brivitor.earthquakewarning.domain.CollectionNotificationStore;
import com.brivitor.earthquakewarning.domain.NotificationStore;
import com.brivitor.earthquakewarning.fragment.ListFragment;
import com.brivitor.earthquakewarning.fragment.ShowNotificationFragment;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.util.PackageData;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> saved = new ArrayList<>();

    @Before
    public void freshStores() throws Exception {
        Util.getPref(app).edit().clear().commit();
        MainTabActivityTest.quietPush(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
    }

    @After
    public void stop() throws Exception {
        MainTabActivityTest.stopPush(app);
    }

    /** The guide's default data (three reports of one quake and a notice), saved the way SaveService saves it. */
    private void seed() {
        new PackageData(app).setDefaultData();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            saved.add(intent);
            if (intent.getIntExtra("EXTRA_STORE_TYPE", 0) == 0) {
                AlertItemStore.sharedInstance(app).createAlertSubitem(intent.getExtras());
            } else {
                NotificationStore.sharedInstance(app).createNotificationItem(
                        intent.getStringExtra("EXTRA_NOTIFI_SIGNATURE"), intent.getStringExtra("EXTRA_NOTIFI_DETAIL"));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ListView list(View root) {
        return (ListView) root.findViewById(R.id.list);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    interface Condition { boolean holds() throws Exception; }

    private static void waitFor(Condition done) throws Exception {
        for (int i = 0; i < 100 && !done.holds(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.holds());
    }

    @Test
    public void aSavedAlertShowsInTheHistoryAndOpensItsReportsAndTheMap() {
        seed();
        MainTabActivity tabs = MainTabActivityTest.start(new Intent(app, MainTabActivity.class));
        ListView history = list(tabs.fragments.get(0).getView());
        assertEquals("已有记录1条，共可保存500条", ((TextView) row(history, 0)).getText().toString());
        TextView summary = (TextView) row(history, 1).findViewById(R.id.text_understairs);
        assertEquals(AlertItemStore.sharedInstance(app).getItems().get(0).getString(), summary.getText().toString());

        history.performItemClick(row(history, 1), 1, 1);
        Intent reports = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SubitemActivity.class.getName(), reports.getComponent().getClassName());
        SubitemActivity subitems = Robolectric.buildActivity(SubitemActivity.class, reports).setup().get();
        ListView rows = list(subitems.getWindow().getDecorView());
        assertEquals(3 + 1, rows.getCount());
        assertEquals("第3报", ((TextView) row(rows, 2).findViewById(R.id.title)).getText().toString());

        // A later report of the same quake shows in the open list.
        Intent fourth = new Intent(saved.get(2)).putExtra("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 4)
                .putExtra("com.brivitor.earthquakewarning.PushReceiver.magn", 6.6f);
        AlertItemStore.sharedInstance(app).createAlertSubitem(fourth.getExtras());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4 + 1, rows.getCount());

        rows.performItemClick(row(rows, 0), 0, 0);
        Intent map = shadowOf(subitems).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        assertEquals("地点：四川芦山", ((TextView) mapActivity.findViewById(R.id.location)).getText().toString());
        assertEquals("预警震级：6.6级", ((TextView) mapActivity.findViewById(R.id.magnitude)).getText().toString());
        MarkerOptions epicentre = (MarkerOptions) ((MapView) mapActivity.findViewById(R.id.map)).getMap().getOverlays().get(0);
        assertEquals(30.3, epicentre.getPosition().latitude, 1e-4);
        assertEquals(103.0, epicentre.getPosition().longitude, 1e-4);
        assertEquals(mapActivity.getString(R.string.warning_detail),
                ((TextView) mapActivity.findViewById(R.id.actionbar_title)).getText().toString());

        View share = mapActivity.findViewById(R.id.btn_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.wx_friend).performClick();
        Intent moments = shadowOf(mapActivity).getNextStartedActivity();
        assertEquals(ShareMessageActivity.class.getName(), moments.getComponent().getClassName());
        assertEquals(8, moments.getIntExtra("bundle_key_open", 0));
        assertTrue(moments.getStringExtra("share_message_content").contains("四川芦山"));
        assertFalse(popup.isShowing());

        MapActivity drill = Robolectric.buildActivity(MapActivity.class, new Intent(map).putExtra("manoeuvre", true)).setup().get();
        assertEquals(drill.getString(R.string.ew_detail_drill),
                ((TextView) drill.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(View.GONE, drill.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void replayCountsDownInMainActivityAndATouchMutes() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        seed();
        MainTabActivity tabs = MainTabActivityTest.start(new Intent(app, MainTabActivity.class));
        ListView history = list(tabs.fragments.get(0).getView());
        row(history, 1).findViewById(R.id.button_replay).performClick();
        Intent replay = shadowOf(app).getNextStartedService();
        while (!replay.getComponent().getClassName().endsWith("CountDownService")) replay = shadowOf(app).getNextStartedService();
        assertEquals(CountDownService.class.getName(), replay.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        CountDownService service = Robolectric.buildService(CountDownService.class, replay).create().get();
        service.onStartCommand(replay, 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CountDownService.class), service.onBind(replay));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView countdown = (TextView) main.findViewById(R.id.countdown);
        assertEquals("28", countdown.getText().toString());
        assertEquals("四川芦山地震，" + app.getString(R.string.local) + "预估烈度1.6度",
                ((TextView) main.findViewById(R.id.info)).getText().toString());
        ListView details = (ListView) main.findViewById(R.id.details_container);
        assertTrue(((TextView) details.getAdapter().getView(2, null, details)).getText().toString().contains("预警第3报"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3050));
        assertEquals("25", countdown.getText().toString());

        main.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(app.getString(R.string.mute_hint),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast)).getText().toString());

        main.back(null);
        assertTrue(main.isFinishing());
    }

    private static ActionMode select(ListFragment fragment, ListView list, int position) throws Exception {
        fragment.onItemLongClick(list, row(list, position), position, position);
        Field mode = ListFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(fragment);
    }

    @Test
    public void collectAndDeleteMoveTheAlertAsTheStoresSay() throws Exception {
        seed();
        MainTabActivity tabs = MainTabActivityTest.start(new Intent(app, MainTabActivity.class));
        ListFragment fragment = (ListFragment) tabs.fragments.get(0);
        ListView history = list(fragment.getView());

        ActionMode mode = select(fragment, history, 1);
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.collection));
        waitFor(() -> CollectionItemStore.sharedInstance(app).getItems().size() == 1);
        waitFor(() -> !AlertItemStore.sharedInstance(app).getItems().get(0).isCollecitonFlag());
        assertEquals(1, AlertItemStore.sharedInstance(app).getItems().size());

        mode = select(fragment, history, 1);
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete));
        waitFor(() -> "已有记录0条，共可保存500条".equals(((TextView) row(history, 0)).getText().toString()));
        AlertItemStore.sharedInstance(app).loadAllItems();
        assertEquals(0, AlertItemStore.sharedInstance(app).getItems().size());

        // The collection keeps the alert, with its reports, and opens it on the map.
        CollecitionListActivity collection = Robolectric.buildActivity(CollecitionListActivity.class).setup().get();
        ListView collected = list(collection.getWindow().getDecorView());
        collected.performItemClick(row(collected, 1), 1, 1);
        Intent reports = shadowOf(collection).getNextStartedActivity();
        assertEquals(CollectionSubitemActivity.class.getName(), reports.getComponent().getClassName());
        CollectionSubitemActivity subitems = Robolectric.buildActivity(CollectionSubitemActivity.class, reports).setup().get();
        ListView rows = list(subitems.getWindow().getDecorView());
        assertEquals(3 + 1, rows.getCount());
        rows.performItemClick(row(rows, 2), 2, 2);
        Intent map = shadowOf(subitems).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("四川芦山", map.getStringExtra("epicenter"));
    }

    @Test
    public void aNoticeOpensInEditActivityIsCollectedAndDeleted() throws Exception {
        seed();
        MainTabActivity tabs = MainTabActivityTest.start(new Intent(app, MainTabActivity.class));
        ListView notices = list(tabs.fragments.get(1).getView());
        assertEquals(1, notices.getCount());
        notices.performItemClick(row(notices, 0), 0, 0);
        Intent edit = shadowOf(tabs).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        String notice = saved.get(3).getStringExtra("EXTRA_NOTIFI_DETAIL");
        assertEquals(notice, ((TextView) row(notices, 0).findViewById(R.id.details)).getText().toString());
        assertTrue(LaunchGuideTest.withText(editor.getWindow().getDecorView(), notice) != null);
        android.widget.EditText content = (android.widget.EditText) editor.findViewById(R.id.content);
        content.getCustomSelectionActionModeCallback().onCreateActionMode(null, null);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        content.setText("> ");
        content.setSelection(2);
        content.getCustomSelectionActionModeCallback().onCreateActionMode(null, null);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("> " + notice, content.getText().toString());

        // Collected, the notice shows among my notices; deleted, it leaves the list.
        ShowNotificationFragment fragment = (ShowNotificationFragment) tabs.fragments.get(1);
        Field modeField = ShowNotificationFragment.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        fragment.onItemLongClick(notices, row(notices, 0), 0, 0);
        ActionMode mode = (ActionMode) modeField.get(fragment);
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.collection));
        waitFor(() -> CollectionNotificationStore.sharedInstance(app).getItems().size() == 1);
        MyNotificationActivity mine = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
        ListView collected = list(mine.getWindow().getDecorView());
        assertEquals("已收藏公告记录1条", ((TextView) row(collected, 0)).getText().toString());
        assertEquals(notice, ((TextView) row(collected, 1).findViewById(R.id.details)).getText().toString());
        collected.performItemClick(row(collected, 1), 1, 1);
        assertEquals(notice, shadowOf(mine).getNextStartedActivity().getStringExtra("content"));

        waitFor(() -> modeField.get(fragment) == null);
        fragment.onItemLongClick(notices, row(notices, 0), 0, 0);
        mode = (ActionMode) modeField.get(fragment);
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete));
        waitFor(() -> NotificationStore.sharedInstance(app).getItems().isEmpty() && notices.getCount() == 0);
        assertEquals(1, CollectionNotificationStore.sharedInstance(app).getItems().size());

        ShowNotificationActivity list = Robolectric.buildActivity(ShowNotificationActivity.class).setup().get();
        ListView shown = list(list.getWindow().getDecorView());
        assertEquals(0 + 1, shown.getCount());
        NotificationStore.sharedInstance(app).createNotificationItem("Network", "second notice");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1 + 1, shown.getCount());
    }

    @Test
    public void aDelayedAlertShowsTheNetworkStatusAtItsTime() {
        seed();
        Intent delayed = new Intent(saved.get(0)).putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", 2L)
                .putExtra("com.brivitor.earthquakewarning.PushReceiver.awt", 5);
        AlertItemStore.sharedInstance(app).createAlertSubitem(delayed.getExtras());
        shadowOf(Looper.getMainLooper()).idle();
        MainTabActivity tabs = MainTabActivityTest.start(new Intent(app, MainTabActivity.class));
        ListView history = list(tabs.fragments.get(0).getView());
        row(history, 1).findViewById(R.id.button_status_hint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        android.widget.LinearLayout bar = (android.widget.LinearLayout) dialog.findViewById(R.id.main_contain);
        assertEquals(1, bar.getChildCount());
        assertTrue(((TextView) bar.getChildAt(0)).getText().toString().contains(" - "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(dialog.isShowing());
    }
}
