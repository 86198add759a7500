package org.xclcharts.common;

import android.content.Context;

/** Stand-in for XCL-Charts (not served): dip to pixels. */
public class DensityUtil {
	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
