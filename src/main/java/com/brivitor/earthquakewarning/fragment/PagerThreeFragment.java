package com.brivitor.earthquakewarning.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;

/**
 * 科普文字页：显示参数"text"。
 */
public class PagerThreeFragment extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pager_three, container, false);
		((TextView) view.findViewById(R.id.text)).setText(getArguments().getString("text"));
		return view;
	}
}
