package com.brivitor.earthquakewarning.activity;

import static com.brivitor.earthquakewarning.activity.RegistrationTest.await;
import static com.brivitor.earthquakewarning.activity.RegistrationTest.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;

import galvovia.sdk.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login (the older version's screens): the phone and password go to the push connection, whose authentication
 * result (the broadcast Connection sends, relayed by NewPushReceiver) decides the login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String MOBILE = "13800000002";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Util.getPref(app).edit().clear().commit();
        RegistrationTest.pushToClosedPort(app);
        Field toast = Util.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        RegistrationTest.resetPush();
    }

    private LoginActivity logIn(String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(MOBILE);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        await(() -> MOBILE.equals(app.getSharedPreferences(Connection.tag, 0).getString("guid", null)));
        assertEquals(password, app.getSharedPreferences(Connection.tag, 0).getString("password", null));
        return activity;
    }

    @Test
    public void acceptedAuthenticationSavesTheCredentials() throws Exception {
        LoginActivity activity = logIn("secret1");
        app.sendBroadcast(new Intent(Connection.authen).putExtra("result", true));
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.login_success), lastToast());
        assertEquals(MOBILE, Util.getPref(app).getString("username", null));
        assertEquals("secret1", Util.getPref(app).getString("password", null));
    }

    @Test
    public void refusedAuthenticationShowsTheServersReason() throws Exception {
        LoginActivity activity = logIn("wrong1");
        app.sendBroadcast(new Intent(Connection.authen).putExtra("result", false).putExtra("description", "密码错误"));
        await(() -> "密码错误".equals(lastToast()));
        assertFalse(activity.isFinishing());
        assertNull(Util.getPref(app).getString("password", null));
    }

    @Test
    public void noAnswerWithinTwelveSecondsIsATimeout() throws Exception {
        LoginActivity activity = logIn("secret1");
        Thread.sleep(10000);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(lastToast());
        await(() -> app.getString(R.string.login_timeout).equals(lastToast()));
        assertFalse(activity.isFinishing());
        assertNull(Util.getPref(app).getString("password", null));
    }
}
