/*
 * Wraps a growable list of AddressItem; getAddressList returns the live list, so later addList and
 * clear calls are seen by anyone holding it.
 */
package com.brivitor.earthquakewarning.domain;

import java.util.ArrayList;
import java.util.List;

public class AddressList{

	private List<AddressItem> addresslist;

	public AddressList() {
		addresslist = new ArrayList<AddressItem>();
	}

	public void addList(AddressItem addressItem) {
		addresslist.add(addressItem);
	}

	public List<AddressItem> getAddressList() {
		return addresslist;
	}

	public void clear() {
		addresslist.clear();
	}
}
