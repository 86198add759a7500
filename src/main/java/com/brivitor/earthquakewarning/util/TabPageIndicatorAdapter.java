package com.brivitor.earthquakewarning.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

/**
 * 主界面五个标签页的适配器，标签文字供TabPageIndicator显示。
 */
public class TabPageIndicatorAdapter extends FragmentPagerAdapter {
	private static final String[] TITLES = { "预警记录", "通知", "灾情上传", "分享", "知识" };
	private final List<SherlockFragment> fragments;

	public TabPageIndicatorAdapter(FragmentManager fm, List<SherlockFragment> fragments, int index) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position % TITLES.length];
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
