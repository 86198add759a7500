/*
 * Feeds a list view one row per AddressItem, read directly from the list given to the constructor,
 * so changes to that list appear when the view refreshes. Each row is a new horizontal layout
 * holding a visible text view with the item's name and a hidden text view carrying its Pcode.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AddressAdapter extends BaseAdapter {

	private List<AddressItem> mAddressList;
	private Context context;

	/**
	 * View id set on the name TextView of every row, so code holding a row can find the name with
	 * findViewById.
	 */
	private int mTvID;
	
	public AddressAdapter(Context context, List<AddressItem> list, int tvID) {
		this.context = context;
		mAddressList = list;
		mTvID = tvID;
	}
	
	@Override
	public int getCount() {
		return mAddressList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAddressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddressItem addr = mAddressList.get(position);
		return new MyAdapterView(context, addr);
	}

	class MyAdapterView extends LinearLayout {

		public final static String LOG_TAG = "MyAdapterView";

		public MyAdapterView(Context context, AddressItem addrItem) {
			super(context);
			this.setOrientation(HORIZONTAL);

			LinearLayout.LayoutParams lParam = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TextView tv = new TextView(context);
			tv.setId(mTvID);
			tv.setText(addrItem.getName());
			addView(tv, lParam);

			lParam = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			TextView tv1 = new TextView(context);
			tv1.setText(addrItem.getPcode());
			addView(tv1, lParam);
			// The Pcode view stays in the row but takes no space, so the value goes with the row
			// without being shown.
			tv1.setVisibility(View.GONE);
		}
	}

}
