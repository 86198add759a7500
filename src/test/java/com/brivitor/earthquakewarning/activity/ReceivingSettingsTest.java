package com.brivitor.earthquakewarning.activity;

import static com.brivitor.earthquakewarning.activity.RegistrationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.AddressItem;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.service.SaveService;
import com.brivitor.earthquakewarning.util.Util;

import java.util.ArrayList;
import java.util.List;

import galvovia.sdk.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Receiving settings: the thresholds the alert rule reads, and the work address lists. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Util.getPref(app).edit().clear()
                .putFloat("lat", 30.6f).putFloat("long", 104.0f).commit();
        app.deleteDatabase("china_city.db");
    }

    /** Picks a row of the level dialog that the view's onClick opens, and confirms it. */
    private static void choose(ReceivingSettingsActivity activity, Runnable open, int row) {
        open.run();
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private static void setMagnitudeLevel(ReceivingSettingsActivity activity, int row) {
        choose(activity, () -> activity.setDayMagnitude(null), row);
        choose(activity, () -> activity.setDarkMagnitude(null), row);
    }

    /** A quake of magnitude 4.6 at the user's place, as the push connection broadcasts it; the SaveService request it makes. */
    private Intent quake(long eventId) {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Connection.quakeAction).putExtra("eventId", eventId)
                .putExtra("magnitude", 4.6f).putExtra("startTime", now).putExtra("updateTime", now)
                .putExtra("latitude", 30.6f).putExtra("longitude", 104.0f).putExtra("depth", 10f)
                .putExtra("epicenter", "成都").putExtra("updates", 1));
        shadowOf(app.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started.add(i);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(SaveService.class.getName())) {
                i.putExtra("countdown", started.stream().anyMatch(s -> s.getComponent().getClassName().equals(CountDownService.class.getName())));
                return i;
            }
        }
        throw new AssertionError("no SaveService request among " + started);
    }

    @Test
    public void thresholdsAreSavedAndReadBackByTheAlertRule() {
        ReceivingSettingsActivity activity = Robolectric.buildActivity(ReceivingSettingsActivity.class).setup().get();
        setMagnitudeLevel(activity, 4);
        String[] labels = app.getResources().getStringArray(R.array.magnitude_levels);
        assertEquals(labels[4], ((TextView) activity.findViewById(R.id.magnitude)).getText().toString());

        ReceivingSettingsActivity reopened = Robolectric.buildActivity(ReceivingSettingsActivity.class).setup().get();
        assertEquals(labels[4], ((TextView) reopened.findViewById(R.id.magnitude)).getText().toString());
        assertEquals(labels[4], ((TextView) reopened.findViewById(R.id.dark_magnitude)).getText().toString());

        Intent below = quake(9100001L);
        assertEquals(5.0f, below.getFloatExtra("com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD", 0), 0.001f);
        assertFalse(below.getBooleanExtra("com.brivitor.earthquakewarning.PushReceiver.rs", true));
        assertFalse(below.getBooleanExtra("countdown", true));

        setMagnitudeLevel(reopened, 2);
        Intent above = quake(9100002L);
        assertEquals(4.0f, above.getFloatExtra("com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD", 0), 0.001f);
        assertTrue(above.getBooleanExtra("com.brivitor.earthquakewarning.PushReceiver.rs", false));
        assertTrue(above.getBooleanExtra("countdown", false));
    }

    @Test
    public void trialTimesAreSetWhileParticipating() {
        ReceivingSettingsActivity activity = Robolectric.buildActivity(ReceivingSettingsActivity.class).setup().get();
        choose(activity, () -> activity.findViewById(R.id.rowTwo).performClick(), 2);
        assertEquals(3, Util.getPref(app).getInt("PREF_KEY_TRIAL_TIMES", 0));
        assertEquals("3次", ((TextView) activity.findViewById(R.id.trial_times)).getText().toString());
        ((CompoundButton) activity.findViewById(R.id.participate)).setChecked(false);
        assertFalse(Util.getPref(app).getBoolean("PREF_KEY_PARTICIPATE", true));
        assertEquals(View.GONE, activity.findViewById(R.id.rowTwo).getVisibility());
    }

    /** The trigger magnitude dialog that open shows outlives a rotation, and only OK saves the row tapped. */
    private void triggerMagnitude(ActivityController<? extends Activity> controller, Runnable open) {
        Activity activity = controller.get();
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            open.run();
            shadowOf(activity.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Configuration turned = new Configuration(activity.getResources().getConfiguration());
            turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(turned);
            assertTrue(dialog.isShowing());
            shadowOf(dialog).clickOnItem(2);
            dialog.getButton(button).performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? 7 : 5, Util.getPref(app).getInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5));
        }
        assertEquals("7级", ((TextView) activity.findViewById(R.id.magnitude_level)).getText().toString());
    }

    @Test
    public void theTriggerMagnitudeDialogOutlivesARotationAndOnlyOkSavesIt() {
        ActivityController<ReceivingSettingsActivity> receiving = Robolectric.buildActivity(ReceivingSettingsActivity.class).setup();
        triggerMagnitude(receiving, () -> receiving.get().setMagitudeLevel(null));
        Util.getPref(app).edit().remove("PREF_KEY_ADVANCED_MAGN_LEVEL").commit();
        ActivityController<AdvancedSettingsActivity> advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
        triggerMagnitude(advanced, () -> advanced.get().setMagitudeLevel(null));
    }

    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((AddressItem) adapter.getItem(i)).getName());
        return names;
    }

    @Test
    public void districtListFollowsTheChosenCity() throws Exception {
        ReceivingSettingsActivity activity = Robolectric.buildActivity(ReceivingSettingsActivity.class).setup().visible().get();
        Spinner city = (Spinner) activity.findViewById(R.id.spinnerCity);
        Spinner district = (Spinner) activity.findViewById(R.id.spinnerDistrict);
        await(() -> names(district).contains("武侯区"));
        assertEquals(List.of("成都市", "绵阳市"), names(city));
        assertEquals(List.of("锦江区", "青羊区", "武侯区"), names(district));
        assertEquals("武侯区", ((AddressItem) district.getSelectedItem()).getName());

        city.setSelection(1);
        await(() -> names(district).contains("涪城区"));
        assertEquals(List.of("涪城区", "游仙区"), names(district));
        assertEquals("绵阳", Util.getPref(app).getString("workAddressCity", null));
    }
}
