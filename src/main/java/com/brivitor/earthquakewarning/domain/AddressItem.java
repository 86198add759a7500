/*
 * Plain holder for one address entry: a display name, a Pcode string and an index, each read and
 * set through its own accessor pair.
 */
package com.brivitor.earthquakewarning.domain;

public class AddressItem {
	private String mName;
	private String mPcode;
	private int mIndex;
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPcode() {
		return mPcode;
	}

	public void setPcode(String pcode) {
		mPcode = pcode;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}
}
