package com.brivitor.earthquakewarning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import localserver.ApiServer;
import localserver.LoginServer;
import localserver.PushServer;
import localserver.RegServer;
import localserver.ShareSiteServer;
import localserver.SntpServer;
import localserver.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program with Robolectric as its host: launches the launcher activity (or the one
 * named by -Dactivity=), lets it run for a few seconds, prints the texts on screen and writes a
 * PNG of it to -Dpng= (default target/screen.png). The API stand-in (stubs/servers) runs beside it
 * at the address brivitor.server names. The README's start command runs it; the test run does
 * not, its name not being a test's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start();
        // The older version's time server (NTPTask) is the SNTP stand-in.
        SntpServer sntp = new SntpServer(0, 0);
        System.setProperty("brivitor.addresses", "203.0.113.10:123=127.0.0.1:" + sntp.getPort() + ","
                + System.getProperty("brivitor.addresses", ""));
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        RegServer reg = name.contains(".activity.") ? startOldServers() : null;
        if (name.contains(".activity.")) {
            // the older version's upload server and share site, at the addresses its code names
            UploadServer upload = UploadServer.start(0);
            ShareSiteServer site = ShareSiteServer.start(0);
            System.setProperty("brivitor.addresses", System.getProperty("brivitor.addresses", "")
                    + ",203.0.113.10:4000=127.0.0.1:" + upload.port() + ",https://api.weibo.com=" + site.base());
        }
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 6; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + type.getName());
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        api.stop();
        sntp.stop();
        if (reg != null) reg.stop();
    }

    /** The older version's accounts, which its push and login stand-ins share. */
    static final Map<String, String> OLD_ACCOUNTS = new ConcurrentHashMap<>();

    /** The older version's push, TCP login and registration stand-ins, where its fixed addresses point. */
    private static RegServer startOldServers() throws IOException {
        PushServer push = new PushServer(OLD_ACCOUNTS);
        LoginServer login = new LoginServer(OLD_ACCOUNTS);
        String given = System.getProperty("brivitor.addresses", "");
        System.setProperty("brivitor.addresses", (given.isEmpty() ? "" : given + ",")
                + push.addressSetting() + "," + login.addressSetting());
        // The registration stand-in: the users it registers can log in through the push server.
        RegServer reg = RegServer.start(0);
        reg.accounts = OLD_ACCOUNTS;
        System.setProperty("brivitor.addresses", System.getProperty("brivitor.addresses") + "," + reg.addresses());
        return reg;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
