// Stand-in for ShareSDK: lets the caller adjust the parameters before OnekeyShare sends them.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
