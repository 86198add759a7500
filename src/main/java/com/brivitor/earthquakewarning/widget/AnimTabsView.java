package com.brivitor.earthquakewarning.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一排文字标签，所选的一个高亮；点另一个标签时回调onChange(旧位置, 新位置)。
 */
public class AnimTabsView extends LinearLayout {
	public interface IAnimTabsItemViewChangeListener {
		void onChange(AnimTabsView tabsView, int oldPosition, int currentPosition);
	}

	private IAnimTabsItemViewChangeListener listener;
	private int currentPosition;

	public AnimTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void addItem(String title) {
		final int position = getChildCount();
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setPadding(0, 20, 0, 20);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(position);
			}
		});
		addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		highlight();
	}

	public void setOnAnimTabsItemViewChangeListener(IAnimTabsItemViewChangeListener listener) {
		this.listener = listener;
	}

	private void select(int position) {
		if (position == currentPosition) {
			return;
		}
		int oldPosition = currentPosition;
		currentPosition = position;
		highlight();
		if (listener != null) {
			listener.onChange(this, oldPosition, currentPosition);
		}
	}

	private void highlight() {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setTextColor(i == currentPosition ? Color.WHITE : Color.DKGRAY);
			tab.setBackgroundColor(i == currentPosition ? Color.rgb(33, 150, 243) : Color.LTGRAY);
		}
	}
}
