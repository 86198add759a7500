/*
 * Supplies ViewPager pages from a count and text array given at construction. Position 2 shows the
 * map fragment. Every other position in range gets a PagerTwoFragment that receives its own
 * position as pageNumber.
 */
package com.brivitor.earthquakewarning.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brivitor.earthquakewarning.fragment.PagerMapFragment;
import com.brivitor.earthquakewarning.fragment.PagerOneFragment;
import com.brivitor.earthquakewarning.fragment.PagerTwoFragment;

public class PagerAdapter extends FragmentPagerAdapter {
	protected int picCount;
	protected String[] texts;

	/**
	 * This constructor leaves picCount at 0 and texts null, so getCount reports no pages.
	 */
	public PagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public PagerAdapter(FragmentManager fm, int count, String[] texts) {
		super(fm);
		this.picCount = count;
		this.texts = texts;
	}

	@Override
	public Fragment getItem(int position) {
		// PagerOneFragment is built only when position equals picCount, and it receives texts with
		// page 1.
		if (position == getCount()) {
			PagerOneFragment fragment = new PagerOneFragment();
			Bundle args = new Bundle();
			args.putStringArray("texts", texts);
			args.putInt("page", 1);
			fragment.setArguments(args);
			return fragment;
		} else {
			// The map page is created without arguments.
			if (2 == position) {
				PagerMapFragment fragment = new PagerMapFragment();
				return fragment;
			} else {
				PagerTwoFragment fragment = new PagerTwoFragment();
				Bundle args = new Bundle();
				// For example, position 0 yields pageNumber 0 and position 3 yields pageNumber 3.
				args.putInt("pageNumber", position);
				fragment.setArguments(args);
				return fragment;
			}
		}
	}

	@Override
	public int getCount() {
		return picCount;
	}
}
