package com.brivitor.earthquakewarning.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.activity.ShareMessageActivity;
import com.brivitor.earthquakewarning.util.Util;
import com.open.share.AuthorizeActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import localserver.ShareSiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing to Sina Weibo from the share tab: sign-in for a token, then the status posted. */
@RunWith(RobolectricTestRunner.class)
public class SinaShareTest {
    /** Holds the share tab the way MainTabActivity does. */
    public static class Host extends SherlockFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light);
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShareFragment(), "share").commit();
        }
    }

    private ShareSiteServer site;

    @Before
    public void setUp() throws Exception {
        site = ShareSiteServer.start(0);
        System.setProperty("brivitor.addresses", "https://api.weibo.com=" + site.base());
    }

    @After
    public void tearDown() {
        System.clearProperty("brivitor.addresses");
        site.stop();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aSinaShareSignsInAndPostsTheStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.getPref(app).edit().putFloat("lat", 30.66f).putFloat("long", 104.06f).commit();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ShareFragment share = (ShareFragment) host.getSupportFragmentManager().findFragmentByTag("share");
        share.onItemClick(null, null, 0, 0);

        // no token yet: the site's sign-in page opens; the site grants and sends the page on to
        // the redirect address, which the page's WebViewClient takes
        Intent authorize = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(AuthorizeActivity.class.getName(), authorize.getComponent().getClassName());
        AuthorizeActivity auth = Robolectric.buildActivity(AuthorizeActivity.class, authorize).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location")));
        assertTrue(auth.isFinishing());
        idle();

        Intent compose = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(1, compose.getIntExtra("bundle_key_open", 0));
        ShareMessageActivity message = Robolectric.buildActivity(ShareMessageActivity.class, compose).setup().get();
        message.submit(null);
        idle();

        Map<String, String> status = site.statuses().get(0);
        assertTrue(status.get("status").startsWith("地震可预警，预警能救命。"));
        assertEquals("30.66", status.get("lat"));
        assertEquals("104.06", status.get("long"));
        assertTrue(message.isFinishing());
        android.widget.TextView toast = (android.widget.TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.brivitor.earthquakewarning.R.id.toast);
        assertEquals(app.getString(com.brivitor.earthquakewarning.R.string.share_success), toast.getText().toString());
    }
}
