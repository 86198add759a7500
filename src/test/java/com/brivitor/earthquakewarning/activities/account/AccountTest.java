package com.brivitor.earthquakewarning.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brivitor.earthquakewarning.activities.home.ServerListsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.blankj.utilcode.util.SPUtils;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.account.forget.ForgetPassword2Activity;
import com.brivitor.earthquakewarning.activities.account.forget.ForgetPasswordActivity;
import com.brivitor.earthquakewarning.activities.account.login.LoginActivity;
import com.brivitor.earthquakewarning.activities.account.register.RegisterActivity;
import com.brivitor.earthquakewarning.http.HttpClient;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.brivitor.earthquakewarning.views.VerifyCodeView;

import java.lang.reflect.Field;

import localserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login, register and the password reset against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // SPUtils keeps its preferences object across tests: start each test logged out, with defaults.
        SPUtils.getInstance().clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The digits the captcha view draws, as the user reads them off the screen. */
    private static String captcha(Activity activity, int id) throws Exception {
        Field result = VerifyCodeView.class.getDeclaredField("result");
        result.setAccessible(true);
        return String.join("", (String[]) result.get(activity.findViewById(id)));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void login(LoginActivity login, String phone, String password) throws Exception {
        type(login, R.id.login_et_username, phone);
        type(login, R.id.login_et_password, password);
        type(login, R.id.login_et_verifyCode, captcha(login, R.id.login_verifyCode));
        login.findViewById(R.id.login_bt).performClick();
    }

    @Test
    public void registerThenLogInWithTheRightAndAWrongPassword() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((CheckBox) register.findViewById(R.id.register_cb)).setChecked(true);
        type(register, R.id.register_et_username, "13800000001");
        type(register, R.id.register_et_password, "secret_1");
        type(register, R.id.register_et_verifyCode, captcha(register, R.id.register_verifyCode));
        register.findViewById(R.id.register_bt).performClick();
        await(register::isFinishing);
        assertEquals("注册成功", toast());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.login_cb)).setChecked(true);
        login(login, "13800000001", "wrong_1");
        await(() -> "手机号或密码错误".equals(toast()));
        assertTrue(PreferencesHelper.INSTANCE.getString("username", "").isEmpty());
        assertTrue(!login.isFinishing());

        login(login, "13800000001", "secret_1");
        await(login::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("13800000001", PreferencesHelper.INSTANCE.getString("username", ""));
    }

    @Test
    public void loginRefusesAnUncheckedAgreementAnEmptyFieldAndAWrongCaptcha() throws Exception {
        HttpClient.Companion.getInstance().api().register("13800000002", "secret_2").blockingFirst();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CheckBox agreement = login.findViewById(R.id.login_cb);

        login(login, "13800000002", "secret_2");
        assertEquals("请先阅读并同意相关政策", toast());

        agreement.setChecked(true);
        login(login, "13800000002", "");
        assertEquals("请输入密码", toast());

        String shown = captcha(login, R.id.login_verifyCode);
        type(login, R.id.login_et_password, "secret_2");
        type(login, R.id.login_et_verifyCode, shown.equals("1000") ? "1001" : "1000");
        login.findViewById(R.id.login_bt).performClick();
        assertEquals("验证码不正确", toast());
        // Tapping the code shows a new one; the old one no longer passes.
        login.findViewById(R.id.login_verifyCode).performClick();
        String next = captcha(login, R.id.login_verifyCode);
        if (!next.equals(shown)) {
            type(login, R.id.login_et_verifyCode, shown);
            login.findViewById(R.id.login_bt).performClick();
            assertEquals("验证码不正确", toast());
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferencesHelper.INSTANCE.getString("username", "").isEmpty());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void thePasswordIsResetWithTheSmsCode() throws Exception {
        HttpClient.Companion.getInstance().api().register("13800000003", "old_pass").blockingFirst();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.forget_et_username, "13800000003");
        type(forget, R.id.forget_et_verifyCode, captcha(forget, R.id.forget_verifyCode));
        forget.findViewById(R.id.forget_bt_next).performClick();
        Intent next = shadowOf(forget).getNextStartedActivity();
        assertEquals(ForgetPassword2Activity.class.getName(), next.getComponent().getClassName());

        ForgetPassword2Activity reset = Robolectric.buildActivity(ForgetPassword2Activity.class, next).setup().get();
        reset.findViewById(R.id.forget_bt_msg).performClick();
        await(() -> server.smsCode("13800000003") != null);
        await(() -> !reset.findViewById(R.id.forget_bt_msg).isEnabled());
        String sms = server.smsCode("13800000003");
        type(reset, R.id.forget_et_msg, String.format("%06d", (Integer.parseInt(sms) + 1) % 1000000));
        type(reset, R.id.forget_et_password, "new_pass");
        reset.findViewById(R.id.forget_bt_submit).performClick();
        await(() -> "短信验证码不正确".equals(toast()));

        type(reset, R.id.forget_et_msg, sms);
        reset.findViewById(R.id.forget_bt_submit).performClick();
        await(reset::isFinishing);
        assertEquals("重置密码成功", toast());
        assertNull(server.smsCode("13800000003"));
        shadowOf(forget).receiveResult(next, shadowOf(reset).getResultCode(), null);
        assertTrue(forget.isFinishing());

        assertEquals(401, HttpClient.Companion.getInstance().api().login("13800000003", "old_pass").blockingFirst().getCode());
        assertEquals(200, HttpClient.Companion.getInstance().api().login("13800000003", "new_pass").blockingFirst().getCode());
    }
}
