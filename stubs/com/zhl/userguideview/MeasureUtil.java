// Stand-in for UserGuideView's MeasureUtil: the status bar height from the system dimen.
package com.zhl.userguideview;

import android.content.Context;

public class MeasureUtil {
    /** Status bar height in px, 0 if the system does not define it. */
    public static int getStatuBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }
}
