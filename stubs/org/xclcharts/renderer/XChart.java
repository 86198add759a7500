package org.xclcharts.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for XCL-Charts (not served): a chart's area, padding and subtitles, drawn by render().
 */
public abstract class XChart {
	protected float width, height;
	protected float padLeft, padTop, padRight, padBottom;
	protected final List<String> subtitles = new ArrayList<String>();
	protected final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public XChart() {
		titlePaint.setTextSize(28);
	}

	public void setChartRange(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void setPadding(float left, float top, float right, float bottom) {
		padLeft = left;
		padTop = top;
		padRight = right;
		padBottom = bottom;
	}

	public void addSubtitle(String title) {
		subtitles.add(title);
	}

	public void setTitleVerticalAlign(XEnum.VerticalAlign align) {
	}

	public void setTitleAlign(XEnum.HorizontalAlign align) {
	}

	public boolean render(Canvas canvas) {
		float y = titlePaint.getTextSize();
		for (String title : subtitles) {
			canvas.drawText(title, padLeft, y, titlePaint);
			y += titlePaint.getTextSize();
		}
		return true;
	}
}
