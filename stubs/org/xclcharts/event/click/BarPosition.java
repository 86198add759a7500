package org.xclcharts.event.click;

import android.graphics.RectF;

/** Stand-in for XCL-Charts (not served): where a bar of a series was drawn. */
public class BarPosition {
	private final int dataID;
	private final RectF rect;

	public BarPosition(int dataID, RectF rect) {
		this.dataID = dataID;
		this.rect = rect;
	}

	public int getDataID() {
		return dataID;
	}

	public RectF getRectF() {
		return rect;
	}
}
