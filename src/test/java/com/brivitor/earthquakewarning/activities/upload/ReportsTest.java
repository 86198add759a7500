package com.brivitor.earthquakewarning.activities.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brivitor.earthquakewarning.activities.home.ServerListsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.account.login.LoginActivity;
import com.brivitor.earthquakewarning.activities.home.HomeActivity;
import com.brivitor.earthquakewarning.activities.upload.vb.Pic;
import com.brivitor.earthquakewarning.db.MhDatebase;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import localserver.ApiServer;

import me.drakeet.multitype.MultiTypeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Disaster reports from the upload tab, with photos, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final String PHONE = "13800138000";
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        Field instance = MhDatebase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = ApiServer.start();
        PreferencesHelper.INSTANCE.putString("username", PHONE);
        PreferencesHelper.INSTANCE.putFloat("longitude", 104.07f);
        PreferencesHelper.INSTANCE.putFloat("latitude", 30.54f);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void submit(View button) throws InterruptedException {
        // Utils.isFastClick takes submits within a second of each other as one.
        Thread.sleep(1100);
        click(button);
    }

    /** Taps a row of the AlertRectDialog on screen. */
    static void choose(int row) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.recycler);
        rows.measure(1000, 2000);
        rows.layout(0, 0, 1000, 2000);
        rows.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the add slot of a photo grid, and the camera hands back a picture. */
    static byte[] takePhoto(Activity activity, RecyclerView grid, byte[] picture) throws InterruptedException {
        int before = grid.getAdapter().getItemCount();
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(before - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(picture));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        await(() -> grid.getAdapter().getItemCount() == before + 1);
        return picture;
    }

    private void assertPictures(JsonObject report, byte[]... photos) throws Exception {
        JsonArray pictures = report.getAsJsonArray("pictures");
        assertEquals(photos.length, pictures.size());
        for (int i = 0; i < photos.length; i++) {
            assertArrayEquals(photos[i], Files.readAllBytes(server.uploadedFile(pictures.get(i).getAsString()).toPath()));
        }
    }

    /** The activity an entry of the upload tab starts. */
    static Intent fromUploadTab(int entry) {
        HomeActivity home = uploadTab();
        click(home.findViewById(entry));
        return shadowOf(home).getNextStartedActivity();
    }

    static HomeActivity uploadTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.<BottomNavigationView>findViewById(R.id.home_navView).setSelectedItemId(R.id.navigation_upload);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private HouseActivity reportHouse(Intent intent, String note, int photos) throws Exception {
        HouseActivity house = Robolectric.buildActivity(HouseActivity.class, intent).setup().get();
        await(() -> events(house) != null);
        click(house.findViewById(R.id.house_btnType));
        choose(0);
        click(house.findViewById(R.id.house_btnEvent));
        choose(1);
        ((RadioButton) house.findViewById(R.id.house_cb2)).setChecked(true);
        ((EditText) house.findViewById(R.id.house_et)).setText(note);
        for (int i = 1; i <= photos; i++) {
            // The app names its copy of a photo to the second.
            if (i > 1) Thread.sleep(1100);
            takePhoto(house, house.findViewById(R.id.house_recyclerView), (note + " photo " + i).getBytes());
        }
        submit(house.findViewById(R.id.house_btnSubmit));
        return house;
    }

    static Object events(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("mPresenter");
            field.setAccessible(true);
            return ((UploadPresenter) field.get(activity)).getListEarthquake();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void houseReportsReachTheServerTwicePerEvent() throws Exception {
        Intent intent = fromUploadTab(R.id.fragmentUpload_btnHouse);
        assertEquals(HouseActivity.class.getName(), intent.getComponent().getClassName());
        HouseActivity first = reportHouse(intent, "walls cracked", 2);
        await(() -> server.posted("v1/feedback/buildings").size() == 1);
        JsonObject report = server.posted("v1/feedback/buildings").get(0);
        assertEquals(PHONE, report.get("phone").getAsString());
        assertEquals(0, report.get("type").getAsInt());
        assertEquals(20261128001L, report.get("eventId").getAsLong());
        assertEquals(1, report.get("degree").getAsInt());
        assertEquals("walls cracked", report.get("note").getAsString());
        assertPictures(report, "walls cracked photo 1".getBytes(), "walls cracked photo 2".getBytes());
        await(first::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        reportHouse(intent, "second", 1);
        await(() -> server.posted("v1/feedback/buildings").size() == 2);
        reportHouse(intent, "third", 1);
        await(() -> "已经上传过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.posted("v1/feedback/buildings").size());
    }

    @Test
    public void casualtyTrafficAndOtherReportsReachTheServer() throws Exception {
        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class, fromUploadTab(R.id.fragmentUpload_btnPeople)).setup().get();
        click(people.findViewById(R.id.people_btnType));
        choose(1);
        assertEquals(View.GONE, people.findViewById(R.id.people_btnEvent).getVisibility());
        ((EditText) people.findViewById(R.id.people_etCount)).setText("3");
        ((EditText) people.findViewById(R.id.people_et)).setText("school roof fell");
        byte[] photo = takePhoto(people, people.findViewById(R.id.people_recyclerView), "casualties".getBytes());
        submit(people.findViewById(R.id.people_btnSubmit));
        await(() -> server.posted("v1/feedback/casualties").size() == 1);
        JsonObject casualties = server.posted("v1/feedback/casualties").get(0);
        assertEquals(1, casualties.get("type").getAsInt());
        assertFalse(casualties.has("eventId"));
        assertEquals(3, casualties.get("quantity").getAsInt());
        assertEquals("school roof fell", casualties.get("note").getAsString());
        assertEquals(PHONE, casualties.get("phone").getAsString());
        assertPictures(casualties, photo);

        TrafficActivity traffic = Robolectric.buildActivity(TrafficActivity.class, fromUploadTab(R.id.fragmentUpload_btnTraffic)).setup().get();
        await(() -> events(traffic) != null);
        click(traffic.findViewById(R.id.traffic_btnType));
        choose(0);
        click(traffic.findViewById(R.id.traffic_btnEvent));
        choose(0);
        ((EditText) traffic.findViewById(R.id.traffic_et)).setText("bridge down");
        photo = takePhoto(traffic, traffic.findViewById(R.id.traffic_recyclerView), "traffic".getBytes());
        submit(traffic.findViewById(R.id.traffic_btnSubmit));
        await(() -> server.posted("v1/feedback/traffic").size() == 1);
        JsonObject road = server.posted("v1/feedback/traffic").get(0);
        assertEquals(0, road.get("type").getAsInt());
        assertEquals(20261212001L, road.get("eventId").getAsLong());
        assertEquals("bridge down", road.get("note").getAsString());
        assertPictures(road, photo);

        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, fromUploadTab(R.id.fragmentUpload_btnOther)).setup().get();
        ((EditText) other.findViewById(R.id.other_et)).setText("landslide on the hill");
        submit(other.findViewById(R.id.other_btnSubmit));
        assertEquals("至少上传一张照片", ShadowToast.getTextOfLatestToast());
        photo = takePhoto(other, other.findViewById(R.id.other_recyclerView), "other".getBytes());
        submit(other.findViewById(R.id.other_btnSubmit));
        await(() -> server.posted("v1/feedback/others").size() == 1);
        JsonObject others = server.posted("v1/feedback/others").get(0);
        assertEquals("landslide on the hill", others.get("note").getAsString());
        assertEquals(104.07f, others.get("longitude").getAsFloat(), 0.001f);
        assertPictures(others, photo);
        await(other::isFinishing);
    }

    @Test
    public void safetySurveysReachTheServerAndTheRecordListShowsThem() throws Exception {
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, fromUploadTab(R.id.fragmentUpload_btnSurvey)).setup().get();
        await(() -> events(survey) != null);
        click(survey.findViewById(R.id.survey_btnEvent));
        choose(2);
        ((EditText) survey.findViewById(R.id.survey_etFloor)).setText("5");
        ((RadioButton) survey.findViewById(R.id.survey_cbVoice1)).setChecked(true);
        ((RadioButton) survey.findViewById(R.id.survey_cbMeasure2)).setChecked(true);
        ((RadioButton) survey.findViewById(R.id.survey_cbSensor3)).setChecked(true);
        ((EditText) survey.findViewById(R.id.survey_et)).setText("ran outside");
        submit(survey.findViewById(R.id.survey_btnSubmit));
        await(() -> server.posted("v1/feedback/safety").size() == 1);
        JsonObject safety = server.posted("v1/feedback/safety").get(0);
        assertEquals(PHONE, safety.get("phone").getAsString());
        assertEquals(20261105001L, safety.get("eventId").getAsLong());
        assertEquals(5, safety.get("floor").getAsInt());
        assertEquals(1, safety.get("alarm").getAsInt());
        assertEquals(0, safety.get("safetyMeasures").getAsInt());
        assertEquals(2, safety.get("seisesthesia").getAsInt());
        assertEquals("ran outside", safety.get("note").getAsString());
        await(survey::isFinishing);

        // The detail screen and the survey overlay name the event under "id".
        Intent fromDetail = new Intent(app, SurveyActivity.class).putExtra("id", (Long) 20261128001L);
        SurveyActivity preset = Robolectric.buildActivity(SurveyActivity.class, fromDetail).setup().get();
        await(() -> ((TextView) preset.findViewById(R.id.survey_tvEvent)).getText().toString().contains("四川芦山县"));
        ((EditText) preset.findViewById(R.id.survey_etFloor)).setText("2");
        submit(preset.findViewById(R.id.survey_btnSubmit));
        await(() -> server.posted("v1/feedback/safety").size() == 2);
        assertEquals(20261128001L, server.posted("v1/feedback/safety").get(1).get("eventId").getAsLong());

        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, fromUploadTab(R.id.fragmentUpload_btnRecord)).setup().get();
        RecyclerView list = records.findViewById(R.id.record_recyclerView);
        await(() -> list.getAdapter().getItemCount() == 2);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        String row = ((TextView) list.getChildAt(0).findViewById(R.id.itemUploadRecord_tv)).getText().toString();
        assertTrue(row, row.endsWith("上传了避险调查"));
        assertEquals(2, MhDatebase.Companion.getInstance(app).recordDao().getRecords().size());
    }

    @Test
    public void notLoggedInLeadsToLogin() throws Exception {
        PreferencesHelper.INSTANCE.putString("username", "");
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        ((EditText) other.findViewById(R.id.other_et)).setText("flood");
        submit(other.findViewById(R.id.other_btnSubmit));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        HomeActivity home = uploadTab();
        click(home.findViewById(R.id.fragmentUpload_btnRecord));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.posted("v1/feedback/others").isEmpty());
    }

    @Test
    public void thePickImagePromptOpensTheCameraOrTheGallery() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        RecyclerView grid = feedback.findViewById(R.id.feedback_recyclerView);
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        click(grid.getChildAt(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.media_camera));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(feedback).getNextStartedActivityForResult().intent.getAction());

        click(grid.getChildAt(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.media_album));
        ShadowActivity.IntentForResult gallery = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(feedback.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("picked".getBytes()));
        shadowOf(feedback).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> grid.getAdapter().getItemCount() == 2);
        Object added = ((MultiTypeAdapter) grid.getAdapter()).getItems().get(0);
        assertArrayEquals("picked".getBytes(), Files.readAllBytes(new File(((Pic) added).getPath()).toPath()));
    }

    @Test
    public void otherDisasterCasualtiesAreNotCappedByEarlierOnes() throws Exception {
        // Two earlier casualty reports of other disasters, which have no earthquake event.
        PreferencesHelper.INSTANCE.putInt("people_0", 2);
        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class, fromUploadTab(R.id.fragmentUpload_btnPeople)).setup().get();
        click(people.findViewById(R.id.people_btnType));
        choose(1);
        ((EditText) people.findViewById(R.id.people_etCount)).setText("1");
        ((EditText) people.findViewById(R.id.people_et)).setText("flood in the valley");
        takePhoto(people, people.findViewById(R.id.people_recyclerView), "flood".getBytes());
        submit(people.findViewById(R.id.people_btnSubmit));
        await(() -> server.posted("v1/feedback/casualties").size() == 1);
    }
}
