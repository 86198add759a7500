package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.StatusStore;
import com.brivitor.earthquakewarning.widget.BarChartView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The network-status chart shows the stored status records, one bar each, and names a tapped bar. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private static BarChartView chartOf(View view) {
        if (view instanceof BarChartView) return (BarChartView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BarChartView found = chartOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void chartShowsTheStoredStatusRecords() throws Exception {
        for (Class<?> type : new Class<?>[]{StatusStore.class, DatabaseManager.class, DBOpenHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Context app = RuntimeEnvironment.getApplication();
        StatusStore store = StatusStore.sharedInstance(app);
        store.createStatusItem(1, 15);
        Thread.sleep(5);
        store.createStatusItem(0, 30);
        shadowOf(app.getMainLooper()).idle();

        ChartActivity activity = Robolectric.buildActivity(ChartActivity.class).setup().visible().get();
        BarChartView chart = chartOf(activity.getWindow().getDecorView());
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));

        // Tap down the bars' left edge; each bar tapped names its span.
        List<String> bars = new ArrayList<>();
        float x = 50 * app.getResources().getDisplayMetrics().density + 2;
        for (int y = 0; y < chart.getHeight(); y += 4) {
            long now = SystemClock.uptimeMillis();
            chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && !bars.contains(text)) bars.add(text);
        }
        assertEquals(bars.toString(), 2, bars.size());
        assertTrue(bars.get(0), bars.get(0).matches("网络正常：.* - .*，持续时间约30分钟"));
        assertTrue(bars.get(1), bars.get(1).matches("网络不畅：.* - .*，持续时间约15分钟"));
    }
}
