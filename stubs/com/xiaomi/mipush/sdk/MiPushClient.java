// Stand-in for the Xiaomi push SDK, the host's side of it: there is no push service. registerPush
// answers at once with a registration result whose id is derived from the device (its ANDROID_ID,
// maker and model), the package and the app id; pushPassThrough is how a run hands the app a
// message. Both reach the app's PushMessageReceiver the way the SDK delivers them: a broadcast of
// ACTION_RECEIVE_MESSAGE to the app's package, which its manifest routes.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    /** Command name of a registration result. */
    public static final String COMMAND_REGISTER = "register";
    /** Action of the broadcasts that carry messages and command results to the app. */
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    /** Arguments of the last registerPush call (null before any). */
    public static volatile String appId;
    public static volatile String appKey;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + context.getPackageName() + "/" + appId;
        String regId = UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString();
        deliver(context, new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), ErrorCode.SUCCESS));
    }

    /** Host side: delivers a pass-through message with this content to the app. */
    public static void pushPassThrough(Context context, String content) {
        deliver(context, new MiPushMessage(content));
    }

    private static void deliver(Context context, Serializable message) {
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }
}
