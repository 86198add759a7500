package com.brivitor.earthquakewarning.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brivitor.earthquakewarning.activities.home.ServerListsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.account.login.LoginActivity;
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.WarningListPresenter;
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb.WarningListViewBinder;
import com.brivitor.earthquakewarning.activities.setting.about.AboutActivity;
import com.brivitor.earthquakewarning.activities.setting.questions.QuestionActivity;
import com.brivitor.earthquakewarning.activities.setting.strategy.WarningStrategyActivity;
import com.brivitor.earthquakewarning.activities.upload.FeedbackActivity;
import com.brivitor.earthquakewarning.activities.web.WebActivity;
import com.brivitor.earthquakewarning.db.MhDatebase;
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;
import com.brivitor.earthquakewarning.db.entity.RecordEntity;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.brivitor.library.mvp.BaseMvpView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import localserver.ApiServer;
import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings list and its row actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        Field instance = MhDatebase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = ApiServer.start();
        // SPUtils keeps its preferences object across tests: start each test logged out, with defaults.
        SPUtils.getInstance().clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 6000);
        return list;
    }

    /** The settings row with the given title. */
    private static View row(Activity settings, String title) {
        RecyclerView list = list(settings, R.id.setting_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tvTitle = list.getChildAt(i).findViewById(R.id.itemSelect_tvTitle);
            if (tvTitle != null && tvTitle.getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static Intent tap(Activity settings, String title) {
        row(settings, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static RecordEntity record(int id) {
        RecordEntity record = new RecordEntity();
        record.setId(id);
        record.setType(1);
        record.setUploadAt("2026-12-01T10:00:00");
        return record;
    }

    @Test
    public void logoutClearsTheAccountAndItsRecordsAndTheRowOffersLogin() {
        PreferencesHelper.INSTANCE.putString("username", "13800000011");
        MhDatebase db = MhDatebase.Companion.getInstance(app);
        db.recordDao().insertAll(record(1), record(2), record(3));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View account = row(settings, "我的账号");
        assertEquals("13800000011", ((TextView) account.findViewById(R.id.itemSelect_tvContent)).getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.itemSelect_bt).getVisibility());

        account.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferencesHelper.INSTANCE.getString("username", null));
        assertEquals(0, db.recordDao().getRecords().size());
        account = row(settings, "我的账号");
        assertEquals("", ((TextView) account.findViewById(R.id.itemSelect_tvContent)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.itemSelect_bt).getVisibility());

        // Logged out, the online feedback row asks to log in first.
        assertNull(tap(settings, "在线反馈"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The row's login button waits for the login's result; a completed login closes settings.
        account.findViewById(R.id.itemSelect_bt).performClick();
        IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(120, login.requestCode);
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theRowsOpenTheirScreensAndTheShare() {
        PreferencesHelper.INSTANCE.putString("username", "13800000012");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(PermissionSettingActivity.class.getName(), tap(settings, "权限设置").getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), tap(settings, "在线反馈").getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), tap(settings, "关于我们").getComponent().getClassName());
        Intent agreement = tap(settings, "用户服务协议");
        assertEquals(WebActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("file:///android_asset/issue/h0.html", agreement.getStringExtra("url"));
        assertEquals("file:///android_asset/issue/h0_1.html", tap(settings, "隐私政策").getStringExtra("url"));

        row(settings, "推荐给朋友").performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The questions open their page in WebActivity.
        Intent questions = tap(settings, "常见问题");
        assertEquals(QuestionActivity.class.getName(), questions.getComponent().getClassName());
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, questions).setup().get();
        RecyclerView questionList = list(question, R.id.question_recyclerView);
        assertEquals(10, questionList.getAdapter().getItemCount());
        questionList.getChildAt(2).performClick();
        Intent page = shadowOf(question).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals("触发地震预警的条件？", ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals("file:///android_asset/issue/h3.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // Permission settings: a missing permission offers quick setup, which opens the system's page.
        PermissionSettingActivity permissions = Robolectric.buildActivity(PermissionSettingActivity.class,
                tap(settings, "权限设置")).setup().get();
        RecyclerView permissionList = list(permissions, R.id.setting_recyclerView);
        TextView location = null;
        TextView storage = null;
        for (int i = 0; i < permissionList.getChildCount(); i++) {
            TextView tvTitle = permissionList.getChildAt(i).findViewById(R.id.itemSelect_tvTitle);
            if (tvTitle == null) continue;
            if (tvTitle.getText().toString().equals("定位")) location = permissionList.getChildAt(i).findViewById(R.id.itemSelect_tvContent);
            if (tvTitle.getText().toString().equals("存储")) storage = permissionList.getChildAt(i).findViewById(R.id.itemSelect_tvContent);
        }
        assertEquals("已授权", storage.getText().toString());
        assertEquals("快速设置", location.getText().toString());
        location.performClick();
        Intent system = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:" + app.getPackageName(), system.getDataString());
    }

    private static void pick(Activity strategy, int button, int position) {
        strategy.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView labels = dialog.findViewById(R.id.recycler);
        labels.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        labels.layout(0, 0, 1000, 3000);
        labels.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    /** Whether the warning list's rule rates a magnitude 4.5 quake 30 km away as triggering. */
    private static boolean triggers(Activity host) {
        EarthquakeEntity quake = new EarthquakeEntity();
        quake.setEventId(9L);
        quake.setMagnitude(4.5f);
        quake.setDepth(10f);
        quake.setLatitude(30.54f + 0.27f);
        quake.setLongitude(104.08f);
        quake.setStartAt(System.currentTimeMillis());
        quake.setUpdateAt(System.currentTimeMillis());
        quake.setEpicenter("四川成都");
        Items items = new Items();
        items.add(quake);
        MultiTypeAdapter adapter = new MultiTypeAdapter(items);
        adapter.register(EarthquakeEntity.class, new WarningListViewBinder(new WarningListPresenter(), 0,
                (BaseMvpView) host));
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        ImageView icon = list.getChildAt(0).findViewById(R.id.itemFragmentWarningList_iv);
        int shown = shadowOf(icon.getBackground()).getCreatedFromResId();
        return shown == R.mipmap.icon_receive_trigger;
    }

    @Test
    public void theStrategyIsSavedShownInTheListAndReadByTheWarningRule() {
        PreferencesHelper.INSTANCE.putFloat("latitude", 30.54f);
        PreferencesHelper.INSTANCE.putFloat("longitude", 104.08f);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String before = ((TextView) row(settings, "预警策略").findViewById(R.id.itemSelect_tvContent)).getText().toString();
        assertTrue(before, before.startsWith("4.0级，"));

        WarningStrategyActivity strategy = Robolectric.buildActivity(WarningStrategyActivity.class,
                tap(settings, "预警策略")).setup().get();
        assertTrue(triggers(strategy));
        // 5.0 magnitude by day and by night; 1.5 intensity by day, 2.5 at night.
        pick(strategy, R.id.warningStrategy_btnDayMagnitude, 4);
        pick(strategy, R.id.warningStrategy_btnNightMagnitude, 4);
        pick(strategy, R.id.warningStrategy_btnDayIntensity, 2);
        pick(strategy, R.id.warningStrategy_btnNightIntensity, 4);
        assertEquals(5f, PreferencesHelper.INSTANCE.getFloat("dayMagnitude", 0f), 0f);
        assertEquals(5f, PreferencesHelper.INSTANCE.getFloat("nightMagnitude", 0f), 0f);
        assertEquals(1.5f, PreferencesHelper.INSTANCE.getFloat("dayIntensity", 0f), 0f);
        assertEquals(2.5f, PreferencesHelper.INSTANCE.getFloat("nightIntensity", 0f), 0f);
        assertEquals("5.0级", ((TextView) strategy.findViewById(R.id.warningStrategy_tvNightMagnitude)).getText().toString());
        assertEquals("1.5度", ((TextView) strategy.findViewById(R.id.warningStrategy_tvDayIntensity)).getText().toString());

        // The StrategyEvent updated the settings row, and the rule now wants magnitude 5.
        String after = ((TextView) row(settings, "预警策略").findViewById(R.id.itemSelect_tvContent)).getText().toString();
        assertTrue(after, after.equals("5.0级，1.5度") || after.equals("5.0级，2.5度"));
        assertTrue(!triggers(strategy));
    }

    @Test
    public void theVersionCheckOffersTheServersNewerVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("当前版本号：1.0", ((TextView) about.findViewById(R.id.about_tvVersion)).getText().toString());
        about.findViewById(R.id.about_btn).performClick();
        awaitQuietly(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检查到最新版本：1.1.0，是否前去应用市场下载？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.brivitor.earthquakewarning",
                shadowOf(about).getNextStartedActivity().getDataString());
        assertTrue(ShadowToast.shownToastCount() == 0);
    }

    private static void awaitQuietly(BooleanSupplier done) {
        try {
            await(done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
