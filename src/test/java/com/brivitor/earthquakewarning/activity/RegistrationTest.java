package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.fragment.StepThreeFragment;
import com.brivitor.earthquakewarning.fragment.StepTwoFragment;
import com.brivitor.earthquakewarning.fragment.StepZeroFragment;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import galvovia.sdk.Connection;
import galvovia.sdk.PushManager;
import localserver.RegServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Registration through its three steps against the registration stand-in, then the login it starts. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String MOBILE = "13800000001";
    private final Context app = RuntimeEnvironment.getApplication();
    private RegServer reg;

    @Before
    public void setUp() throws Exception {
        reg = RegServer.start(0);
        System.setProperty("brivitor.addresses", reg.addresses());
        Util.getPref(app).edit().clear().commit();
        pushToClosedPort(app);
        Field toast = Util.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        reg.stop();
        System.clearProperty("brivitor.addresses");
        resetPush();
    }

    /** Keeps the push connection that login starts on this machine: a port nothing listens on. */
    static void pushToClosedPort(Context context) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        context.getSharedPreferences(Connection.tag, 0).edit()
                .putString("androidIp", "127.0.0.1").putInt("androidPort", port).commit();
    }

    static void resetPush() throws Exception {
        Field instance = PushManager.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        PushManager push = (PushManager) instance.get(null);
        if (push != null) {
            Field thread = PushManager.class.getDeclaredField("workThread_");
            thread.setAccessible(true);
            if (thread.get(push) != null) ((Thread) thread.get(push)).interrupt();
        }
        instance.set(null, null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String lastToast() {
        if (ShadowToast.getLatestToast() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast)).getText().toString();
    }

    private static Fragment step(RegisterActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return f;
        }
        return null;
    }

    /** Registration begins at step zero (all three sounds heard before "next"), finding a password at step one. */
    private void passStepZero(RegisterActivity activity) {
        boolean register = RegisterActivity.ACTION_REGISTER.equals(activity.getIntent().getStringExtra(RegisterActivity.EXTRA_KEY_ACTION));
        assertEquals(register, step(activity, StepZeroFragment.class) != null);
        if (!register) return;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.button_alert_sound).performClick();
        activity.findViewById(R.id.button_alert_sound_harmless).performClick();
        activity.findViewById(R.id.button_next).performClick();
        assertEquals(app.getString(R.string.play_sound_hint), lastToast());
        activity.findViewById(R.id.button_alert_sound_weak).performClick();
        activity.findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(step(activity, StepZeroFragment.class));
    }

    /** Step one: the captcha the image shows, for the mobile; the server sends the SMS code. */
    private RegisterActivity passStepOne(ActivityController<RegisterActivity> controller) throws Exception {
        RegisterActivity activity = controller.setup().get();
        passStepZero(activity);
        await(() -> activity.getCookie() != null);
        String session = activity.getCookie().replaceAll("^JSESSIONID=([^;]*).*$", "$1");
        ((EditText) activity.findViewById(R.id.mobile)).setText(MOBILE);
        ((EditText) activity.findViewById(R.id.captcha)).setText(reg.captcha(session));
        activity.findViewById(R.id.button_next).performClick();
        await(() -> step(activity, StepTwoFragment.class) != null);
        return activity;
    }

    @Test
    public void registersThroughTheThreeStepsAndLogsIn() throws Exception {
        RegisterActivity activity = register(false);
        assertTrue(reg.user(MOBILE).verified);
        logsIn(activity);
    }

    /** The push connection answers the login that step three starts, as Connection broadcasts an accepted authentication. */
    private void logsIn(RegisterActivity activity) throws Exception {
        await(() -> app.getSharedPreferences(Connection.tag, 0).getString("guid", null) != null);
        assertEquals(MOBILE, app.getSharedPreferences(Connection.tag, 0).getString("guid", null));
        app.sendBroadcast(new Intent(Connection.authen).putExtra("result", true));
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(MOBILE, Util.getPref(app).getString("username", null));
        assertEquals("secret1", Util.getPref(app).getString("password", null));
    }

    /** Registers MOBILE with password secret1, entering the SMS code or skipping it. */
    private RegisterActivity register(boolean skipSms) throws Exception {
        RegisterActivity activity = passStepOne(Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.EXTRA_KEY_ACTION, RegisterActivity.ACTION_REGISTER)));
        String code = reg.smsCode(MOBILE);
        assertNotNull(code);

        if (skipSms) {
            activity.findViewById(R.id.button_skip).performClick();
        } else {
            ((EditText) activity.findViewById(R.id.verification_code)).setText(code);
            activity.findViewById(R.id.button_submit).performClick();
        }
        await(() -> step(activity, StepThreeFragment.class) != null);

        View three = step(activity, StepThreeFragment.class).getView();
        ((EditText) three.findViewById(R.id.name)).setText("张三");
        ((EditText) three.findViewById(R.id.age)).setText("30");
        ((CheckBox) three.findViewById(R.id.age_qualification)).setChecked(true);
        three.findViewById(R.id.female).performClick();
        ((EditText) three.findViewById(R.id.password)).setText("secret1");
        ((EditText) three.findViewById(R.id.password_confirm)).setText("secret1");
        three.findViewById(R.id.button_submit).performClick();
        await(() -> reg.user(MOBILE) != null);
        RegServer.User user = reg.user(MOBILE);
        assertEquals("secret1", user.password);
        assertEquals("张三", user.name);
        assertEquals(30, user.age);
        assertEquals("female", user.sex);
        return activity;
    }

    @Test
    public void skippedSmsCodeIsVerifiedLaterInMyAccount() throws Exception {
        register(true);
        assertFalse(reg.user(MOBILE).verified);
        ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
        MyAccountActivity account = controller.get();
        assertEquals(MOBILE, ((TextView) account.findViewById(R.id.username)).getText().toString());
        ((EditText) account.findViewById(R.id.verification_code)).setText(reg.smsCode(MOBILE));
        account.findViewById(R.id.button_submit).performClick();
        // The user leaves the screen before the answer comes.
        controller.pause().saveInstanceState(new Bundle()).stop();
        await(() -> !Util.getPref(app).getBoolean("PREF_KEY_MOBILE_NOT_VERIFIED", true));
        assertTrue(reg.user(MOBILE).verified);
        assertEquals(View.GONE, account.findViewById(R.id.verification_container).getVisibility());
    }

    @Test
    public void findPasswordSetsANewPasswordAfterTheSmsCode() throws Exception {
        register(false);
        RegisterActivity activity = passStepOne(Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.EXTRA_KEY_ACTION, RegisterActivity.ACTION_FIND_PASSWORD)));
        ((EditText) activity.findViewById(R.id.verification_code)).setText(reg.smsCode(MOBILE));
        activity.findViewById(R.id.button_submit).performClick();
        await(() -> step(activity, StepThreeFragment.class) != null);
        View three = step(activity, StepThreeFragment.class).getView();
        assertFalse(three.findViewById(R.id.name).isShown());
        ((EditText) three.findViewById(R.id.password)).setText("secret2");
        ((EditText) three.findViewById(R.id.password_confirm)).setText("secret2");
        three.findViewById(R.id.button_submit).performClick();
        await(() -> "secret2".equals(reg.user(MOBILE).password));
        assertEquals("张三", reg.user(MOBILE).name);
    }

    /** Deactivates the logged-in user from the settings screen with this password, until the screen finishes. */
    private SettingsActivity deactivate(String password) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.deactivate(null);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(settings::isFinishing);
        return settings;
    }

    @Test
    public void deactivationRemovesTheRegisteredUser() throws Exception {
        logsIn(register(false));
        SettingsActivity settings = deactivate("secret1");
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertNull(reg.user(MOBILE));
        assertNull(Util.getPref(app).getString("password", null));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        RegisterActivity activity = passStepOne(Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.EXTRA_KEY_ACTION, RegisterActivity.ACTION_REGISTER)));
        String wrong = reg.smsCode(MOBILE).equals("0000") ? "1111" : "0000";

        ((EditText) activity.findViewById(R.id.verification_code)).setText(wrong);
        activity.findViewById(R.id.button_submit).performClick();
        await(() -> activity.findViewById(R.id.button_submit).isEnabled());
        assertEquals(app.getString(R.string.sms_verification_fail), lastToast());
        assertNull(step(activity, StepThreeFragment.class));
        assertNotNull(step(activity, StepTwoFragment.class));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deactivationSendsAPasswordWithFormCharacters() throws Exception {
        logsIn(register(false));
        reg.user(MOBILE).password = "a+b&c1";
        Util.getPref(app).edit().putString("password", "a+b&c1").commit();
        deactivate("a+b&c1");
        assertNull(reg.user(MOBILE));
    }

    @Test
    public void aCaptchaThatFailsToLoadIsReportedAndATapLoadsItAgain() throws Exception {
        reg.stop();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.EXTRA_KEY_ACTION, RegisterActivity.ACTION_FIND_PASSWORD))
                .setup().get();
        await(() -> app.getString(R.string.network_failure).equals(lastToast()));
        assertNull(activity.getCookie());
        reg = RegServer.start(0);
        System.setProperty("brivitor.addresses", reg.addresses());
        activity.findViewById(R.id.image).performClick();
        await(() -> activity.getCookie() != null);
    }

    @Test
    public void anAgeThatIsNotAnIntIsRefused() throws Exception {
        RegisterActivity activity = passStepOne(Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.EXTRA_KEY_ACTION, RegisterActivity.ACTION_REGISTER)));
        activity.findViewById(R.id.button_skip).performClick();
        await(() -> step(activity, StepThreeFragment.class) != null);
        View three = step(activity, StepThreeFragment.class).getView();
        ((EditText) three.findViewById(R.id.name)).setText("张三");
        ((EditText) three.findViewById(R.id.age)).setText("99999999999");
        ((CheckBox) three.findViewById(R.id.age_qualification)).setChecked(true);
        three.findViewById(R.id.button_submit).performClick();
        assertEquals(app.getString(R.string.age_too_large), lastToast());
        assertNull(reg.user(MOBILE));
    }
}
