// Stand-in for ShareSDK's share menu: show() lets the customize callback fill the parameters for
// its one target, then opens Android's share sheet (an ACTION_SEND chooser) with the
// text and image file. The chooser tells nothing back, so the listener only hears of errors in
// starting it; onComplete and onCancel are never called.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    /** Action code given to the listener. */
    public static final int ACTION_SHARE = 1;
    /**
     * The share sheet is offered to the callback under the name of a platform that takes the
     * picture as a file path, since a share intent carries a file and no bitmap.
     */
    public static final String SHEET_PLATFORM = "QQ";

    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    /** There is no sign-in to skip; the share sheet needs none. */
    public void disableSSOWhenAuthorize() {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public PlatformActionListener getCallback() {
        return callback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        Platform platform = new Platform(SHEET_PLATFORM);
        Platform.ShareParams params = new Platform.ShareParams();
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, params);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(params.getShareType() == Platform.SHARE_IMAGE || params.getImagePath() != null
                ? "image/*" : "text/plain");
        if (params.getText() != null) {
            send.putExtra(Intent.EXTRA_TEXT, params.getText());
        }
        if (params.getImagePath() != null) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getImagePath())));
        }
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onError(platform, ACTION_SHARE, e);
            }
        }
    }
}
