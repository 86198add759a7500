package com.brivitor.earthquakewarning.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;

/**
 * 引导页：用户协议，按钮调用LaunchActivity.agree()、disagree()（布局里的onClick）。
 */
public class LaunchPageTwo extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_launch_page_two, container, false);
	}
}
