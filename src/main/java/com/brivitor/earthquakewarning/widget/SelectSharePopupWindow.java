/*
 * Builds a share menu as a focusable popup. It inflates the alert_dialog layout and sends clicks
 * on the four share entries to the listener passed in. It closes itself on the cancel button or on
 * a tap released above the pop_layout panel. The caller tells which entry was chosen from the
 * clicked view, and must show the popup itself.
 */
package com.brivitor.earthquakewarning.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;

public class SelectSharePopupWindow extends PopupWindow {

	private TextView tv_tx;
	private TextView tv_sina;
	/** 微信分享 */
	private TextView tv_weixin;
	private TextView tv_wx_friend;
	private TextView tv_message;
	private Button btn_cancel;
	private View mMenuView;

	@SuppressLint("InflateParams")
	public SelectSharePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		tv_sina = (TextView) mMenuView.findViewById(R.id.sinawb);
		tv_weixin = (TextView) mMenuView.findViewById(R.id.weixin);
		tv_wx_friend = (TextView) mMenuView.findViewById(R.id.wx_friend);
		tv_message = (TextView) mMenuView.findViewById(R.id.message);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		tv_sina.setOnClickListener(itemsOnClick);
		tv_weixin.setOnClickListener(itemsOnClick);
		tv_message.setOnClickListener(itemsOnClick);
		tv_wx_friend.setOnClickListener(itemsOnClick);
		// Width fills the parent and height wraps the content, so the panel spans the full width.
		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// ARGB 0xb0000000 is black with alpha 0xb0 (176 of 255), a translucent dim behind the
		// menu.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// 点击弹出框以外的区域时关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taps are measured against the top of pop_layout in the root's coordinates;
				// releasing above it, for example at y 100 when the panel starts at y 400,
				// dismisses the popup. Returning true consumes each touch this listener receives.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

}
