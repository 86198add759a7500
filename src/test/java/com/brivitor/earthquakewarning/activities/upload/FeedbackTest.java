package com.brivitor.earthquakewarning.activities.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brivitor.earthquakewarning.activities.home.ServerListsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.brivitor.earthquakewarning.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import localserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Product feedback: type, text, contact and a photo reach the server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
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

    private static void submit(FeedbackActivity feedback) throws InterruptedException {
        Thread.sleep(1100); // Utils.isFastClick drops any tap within a second of the last one
        feedback.findViewById(R.id.feedback_btnSubmit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackWithAPhotoIsStoredByTheServer() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_et)).setText("太短");
        feedback.findViewById(R.id.feedback_btnType2).performClick();
        submit(feedback);
        assertEquals("文字内容不少于10个字，不超过200字", ShadowToast.getTextOfLatestToast());

        // A photo from the gallery: the add slot, the album choice, the picker's answer.
        File photo = new File(feedback.getCacheDir(), "crack.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView photos = feedback.findViewById(R.id.feedback_recyclerView);
        photos.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        photos.layout(0, 0, 1000, 1000);
        photos.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.media_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> photos.getAdapter().getItemCount() == 2);

        ((EditText) feedback.findViewById(R.id.feedback_et)).setText("预警声音在夜里太小了，希望能调大一些");
        ((EditText) feedback.findViewById(R.id.feedback_etContact)).setText("13800000021");
        submit(feedback);
        await(feedback::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.posted("v1/feedback/usage").size());
        JsonObject stored = server.posted("v1/feedback/usage").get(0);
        assertEquals("product", stored.get("type").getAsString());
        assertEquals("13800000021", stored.get("phone").getAsString());
        assertEquals("预警声音在夜里太小了，希望能调大一些", stored.get("note").getAsString());
        String uploaded = stored.getAsJsonArray("pictures").get(0).getAsString();
        assertTrue(server.uploadedFile(uploaded).isFile());
    }

    @Test
    public void feedbackWhileTheServerIsUnreachableSaysItFailed() throws Exception {
        server.stop();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_btnType2).performClick();
        ((EditText) feedback.findViewById(R.id.feedback_et)).setText("预警声音在夜里太小了，希望能调大一些");
        submit(feedback);
        await(() -> "反馈失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
