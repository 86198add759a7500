/*
 * Hosts three knowledge tabs (sound, guide and FAQ), drawn by an AnimTabsView above a shared
 * container. Each onCreateView builds new fragment instances, adds the first one to the activity's
 * fragment manager and then labels the tabs. The tab change listener shows the selected fragment,
 * hides the rest and broadcasts galvovia.ACTION_FRAGMENT_CHANGED.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.widget.AnimTabsView;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeFragment extends SherlockFragment {
	private AnimTabsView mTabsView;
	/**
	 * A fragment's position in this list matches the tab order set in setupViews, and the listener
	 * uses that position to pick the fragment.
	 */
	public List<SherlockFragment> fragments;
	private StepZeroFragment soundFragment;
	private GuidePagerFragment guideFragment;
	private FAQFragment faqFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_knowledge_animtab, container, false);
		initListFragment();
		setupViews(view);
		return view;
	}
	private void initListFragment() {
		fragments = new ArrayList<SherlockFragment>();
		
		soundFragment = new StepZeroFragment();
		guideFragment = new GuidePagerFragment();
		faqFragment = new FAQFragment();
		
		fragments.add(soundFragment);
		fragments.add(guideFragment);
		fragments.add(faqFragment);
		
		SherlockFragment fragmet = fragments.get(0);
		if (!fragmet.isAdded()) { // 判断Fragment 是否已经被添加过了，如果没有被添加则添加。
			// Uses the activity's fragment manager, so these fragments are not children of this
			// fragment.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add(R.id.tab_content_knowledge, fragmet);
			ft.commit();
		}
	}

	private void setupViews(View rootView) {
		
		mTabsView = (AnimTabsView) rootView.findViewById(R.id.publiclisten_tab);
		// Labels are added in the same order as the fragments, index 0 to 2.
		mTabsView.addItem("预警声音");
		mTabsView.addItem("预警科普");
		mTabsView.addItem("常见问题");
		mTabsView.setOnAnimTabsItemViewChangeListener(new AnimTabsView.IAnimTabsItemViewChangeListener() {
			@Override
			public void onChange(AnimTabsView tabsView, int oldPosition, int currentPosition) {
				// One transaction shows the fragment at currentPosition and hides every other one,
				// so a single tab is ever visible.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				for(int i = 0; i < fragments.size(); i++) {
					SherlockFragment fragment = fragments.get(i);
					if(currentPosition == i) {
						// Fragments other than the first are attached only when their tab is first
						// selected.
						if(!fragment.isAdded()) {
							ft.add(R.id.tab_content_knowledge, fragment);
						}
						ft.show(fragment);
					} else {
						ft.hide(fragment);
					}
				}
				ft.commit();
				// Announces each tab change to any receiver registered for this action.
				getActivity().sendBroadcast(new Intent("galvovia.ACTION_FRAGMENT_CHANGED"));
			}
		});

	}
	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
