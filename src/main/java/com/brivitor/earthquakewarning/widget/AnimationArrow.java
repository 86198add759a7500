package com.brivitor.earthquakewarning.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 状态图下方的箭头：beginScroll(x)把内容平滑滚动到x（负值向右移），指向所选的一段。
 */
public class AnimationArrow extends LinearLayout {
	private final Scroller scroller;

	public AnimationArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public void beginScroll(int x) {
		scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 300);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
