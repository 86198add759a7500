// Stand-in for ShareSDK: outcome of a share. OnekeyShare reports only errors it sees itself.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onCancel(Platform platform, int action);

    void onError(Platform platform, int action, Throwable throwable);
}
