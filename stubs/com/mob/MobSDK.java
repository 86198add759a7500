// Stand-in for MobSDK: getContext() gives the running Application, read from the framework's
// ActivityThread.currentApplication() (null if that cannot be read).
package com.mob;

import android.content.Context;

public class MobSDK {
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
