// Stand-in for the Xiaomi push SDK: there is no push service; registerPush only records what it
// is given. Registration results reach PushMessageReceiver only when someone broadcasts them.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    /** Command name of a registration result. */
    public static final String COMMAND_REGISTER = "register";

    /** Arguments of the last registerPush call (null before any). */
    public static volatile String appId;
    public static volatile String appKey;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
    }
}
