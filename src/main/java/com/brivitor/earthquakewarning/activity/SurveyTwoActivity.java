package com.brivitor.earthquakewarning.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;

/**
 * 主界面的灾情上传标签页：各类灾情、调查记录、危险调查和反馈按钮，点击由MainTabActivity处理（布局里的onClick）。
 */
public class SurveyTwoActivity extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_survey, container, false);
	}
}
