package com.brivitor.earthquakewarning.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;

/**
 * 常见问题：问答列表（R.array.faq），底部按钮调用所在界面的feedback()（布局里的onClick）。
 */
public class FAQFragment extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_faq, container, false);
		((ListView) view.findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.faq)));
		return view;
	}
}
