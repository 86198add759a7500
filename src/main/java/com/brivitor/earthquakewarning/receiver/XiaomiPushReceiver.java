/*
 * Handles Xiaomi push callbacks: the content of pass-through messages goes to the shared push
 * manager, notification events are only logged, and a registration result may upload the
 * registration id to the server. Preferences hold the last id under "regId" and the upload outcome
 * under "isUploadSuc". Together they decide whether a later registration result sends the id
 * again. The upload runs on a new thread, and its subscriber updates the stored flag.
 */
package com.brivitor.earthquakewarning.receiver;

import android.content.Context;

import com.blankj.utilcode.util.DeviceUtils;
import com.brivitor.earthquakewarning.http.HttpClient;
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber;
import com.brivitor.earthquakewarning.http.subscriber.Response;
import com.brivitor.earthquakewarning.push_manager.IPushManager;
import com.brivitor.earthquakewarning.utils.Logger;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class XiaomiPushReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Logger.INSTANCE.d("xiaomi onReceivePassThroughMessage:" + message);
        // Only the content string is passed on, and the manager is looked up with the application
        // context rather than the receiver's context.
        IPushManager.Companion.getInstance(context.getApplicationContext()).onMessageReceived(message.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Logger.INSTANCE.d("xiaomi onNotificationMessageClicked:" + message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.INSTANCE.d("xiaomi onNotificationMessageArrived:" + message);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }


    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Logger.INSTANCE.d("onReceiveRegisterResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Null when the argument list is null or empty; for a successful register command this
        // first argument is taken as the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            // On a failed or non-register result, mRegId keeps the value it already held, possibly
            // null, and the null check below then skips the upload.
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mRegId = cmdArg1;
            }
        }
        String oldPushId = PreferencesHelper.INSTANCE.getString("regId");
        // The flag defaults to false when never written, so the first known id is always uploaded.
        boolean isUploadPushIdSuc = PreferencesHelper.INSTANCE.getBoolean("isUploadSuc", false);
        Logger.INSTANCE.d(oldPushId + "    " + mRegId + "   " + isUploadPushIdSuc);
        // Upload only when an id is known and the stored id differs or the last upload did not succeed
        if (mRegId != null && (oldPushId == null || !oldPushId.equals(mRegId) || !isUploadPushIdSuc)) {
            // For example, with stored "a" and the flag true, a new id "a" skips this block, while
            // "b" is stored and uploaded. The id is saved before the request completes, so the
            // flag alone tracks whether this stored id reached the server.
            PreferencesHelper.INSTANCE.putString("regId", mRegId);
            PreferencesHelper.INSTANCE.putString("device", DeviceUtils.getManufacturer());
            HttpClient.Companion.getInstance().api().uploadPushId(mRegId)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(
                            new NetworkSubscriber<Response<String>>() {
                                @Override
                                protected void onSuccess(Response<String> stringResponse) {
                                    // Reached only when the Response reports success, since
                                    // NetworkSubscriber filters failures.
                                    PreferencesHelper.INSTANCE.putBoolean("isUploadSuc", true);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    // Clearing the flag makes the next registration result resend
                                    // the same id.
                                    PreferencesHelper.INSTANCE.putBoolean("isUploadSuc", false);
                                }
                            }
                    );
        }
        Logger.INSTANCE.d("xiaomi mRegId:" + mRegId);
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        super.onRequirePermissions(context, permissions);
    }
}
