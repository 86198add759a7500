package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.ChatFeedbackMsgStore;
import com.brivitor.earthquakewarning.domain.ChatMsgEntity;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.util.Util;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The feedback chat. A message is shown at once and settles with ConWithHttp's answer; the
 * reply comes as the push connection's advice broadcast, which NewPushReceiver stores and
 * announces as srvResponse. Both stay in the chat's history. RegServer serves the feedback path,
 * but this test doesn't start it, so nothing listens there and the send settles as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackChatTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DBOpenHelper.class, ChatFeedbackMsgStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field login = LoginStore.class.getDeclaredField("mInstance");
        login.setAccessible(true);
        login.set(null, null);
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("brivitor.addresses", "203.0.113.10:12001=127.0.0.1:" + closed);
        app = RuntimeEnvironment.getApplication();
        Util.getPref(app).edit().clear().putString("username", "13800000001").commit();
        LoginStore.sharedInstance(app).setUserInfo("13800000001", "secret");
        LoginStore.sharedInstance(app).setStatus("已登录");
    }

    @After
    public void tearDown() {
        System.clearProperty("brivitor.addresses");
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String texts(ListAdapter adapter) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.append(((ChatMsgEntity) adapter.getItem(i)).getText()).append('|');
        }
        return texts.toString();
    }

    @Test
    public void aMessageAndItsReplyShowInTheChatAndStayInItsHistory() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals("请输入您的疑问或建议！|", texts(list.getAdapter()));

        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("预警声音太小");
        activity.submit(null);
        assertEquals("请输入您的疑问或建议！|预警声音太小|", texts(list.getAdapter()));
        idle();
        ChatMsgEntity sent = (ChatMsgEntity) list.getAdapter().getItem(1);
        assertEquals(1, (int) sent.getSendStatus());

        app.sendBroadcast(new Intent("galvovia.service.advice")
                .putExtra("description", "已调大，谢谢反馈").putExtra("showMode", "notice"));
        idle();
        assertEquals("请输入您的疑问或建议！|预警声音太小|已调大，谢谢反馈|", texts(list.getAdapter()));
        assertTrue(((ChatMsgEntity) list.getAdapter().getItem(2)).getMsgType());

        // a later visit reads both back from the feedback table, the welcome last
        Field instance = ChatFeedbackMsgStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        List<ChatMsgEntity> history = ChatFeedbackMsgStore.getInstance(app).getDataArrays();
        assertEquals(3, history.size());
        assertEquals("预警声音太小", history.get(0).getText());
        assertEquals(1, (int) history.get(0).getSendStatus());
        assertEquals("已调大，谢谢反馈", history.get(1).getText());
        assertEquals("ICL", history.get(1).getName());
    }
}
