/*
 * Drives a tabbed screen in which each child button of a RadioGroup selects the fragment at the
 * same position in a list, all placed in one container of the activity. The constructor adds the
 * start fragment and registers itself as the group's listener. After that, onCheckedChanged, or
 * onFrameClicked for selection by index, builds one transaction that adds the fragment if needed,
 * shows it, hides every other fragment, and commits. When the group is the main tab bar, showTab
 * also calls setActionBarTitle to repaint the five cached buttons and set the title text.
 * currentTab is the state read by the getters and by the animation choice.
 */
package com.brivitor.earthquakewarning.widget;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;

import java.util.List;

public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<SherlockFragment> fragments; // 一个tab页面对应一个Fragment
	private RadioGroup rgs; // 用于切换tab
	private SherlockFragmentActivity fragmentActivity; // Fragment所属的Activity
	private int fragmentContentId; // Activity中所要被替换的区域的id
	/**
	 * Stays 0 until onCheckedChanged or onFrameClicked assigns it; the constructor does not set
	 * it.
	 */
	private int currentTab; // 当前Tab页面索引
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener; // 用于让调用者在切换tab时候增加新的功能
	/**
	 * Looked up only when the group's id is tabs_rg. showTab calls setActionBarTitle, which uses
	 * them, only under that same check.
	 */
	private RadioButton rb_history,rb_upload,rb_notification,rb_share,rb_read;
	/**
	 * 构造函数
	 * 
	 * @param fragmentActivity
	 * @param fragments
	 * @param fragmentContentId
	 * @param rgs
	 * @param index
	 */
	public FragmentTabAdapter(SherlockFragmentActivity fragmentActivity,
			List<SherlockFragment> fragments, int fragmentContentId,
			RadioGroup rgs, int index) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.fragmentActivity = fragmentActivity;
		this.fragmentContentId = fragmentContentId;

		// 默认显示index对应的页面
		SherlockFragment tmpFragmet = fragments.get(index);

		// Only the start fragment is added here; the others are added on their first selection.
		// Checking isAdded keeps the same fragment from being added twice.
		if (!tmpFragmet.isAdded()) { // 先判断是否被add过
			FragmentTransaction ft = fragmentActivity
					.getSupportFragmentManager().beginTransaction();
			ft.add(this.fragmentContentId, tmpFragmet);
			ft.commit();
		}

		// From here on, every check change in the group goes to onCheckedChanged.
		rgs.setOnCheckedChangeListener(this);
		if(rgs.getId() == R.id.tabs_rg) {
			rb_history = (RadioButton)rgs.findViewById(R.id.radio_hisotory);
			rb_upload =(RadioButton)rgs.findViewById(R.id.radio_upload);
			rb_notification = (RadioButton)rgs.findViewById(R.id.radio_notification);
			rb_share = (RadioButton)rgs.findViewById(R.id.radio_share);
			rb_read = (RadioButton)rgs.findViewById(R.id.radio_kownledge);
			// Only indexes 0 and 2 get a pressed icon and white text here; for other indexes the
			// buttons keep their layout look until the first switch.
			switch (index) {
			case 0:
				rb_history.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_history_pressed, 0, 0);
				rb_history.setTextColor(fragmentActivity.getResources().getColor(R.color.White));
				break;
			case 1:
				break;
			case 2:
				rb_upload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_upload_pressed, 0, 0);
				rb_upload.setTextColor(fragmentActivity.getResources().getColor(R.color.White));
				break;
			case 3:
				break;
			case 4:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 切换到被选中的RadioButton对应的tab
	 */
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The checked id is mapped to its child position, and that position is used directly as
		// the fragment index. The group's children must therefore be in the same order as the
		// fragment list and be no more numerous than it. For example, checking the third child
		// shows fragments.get(2). The loop has no break, so each child with a matching id is
		// handled.
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == checkedId) {
				currentTab = i;
				SherlockFragment fragment = fragments.get(i);	
				FragmentTransaction ft = obtainFragmentTransaction(i);
				// Fragments other than the start one are added into the same container the first
				// time they are chosen.
				if (!fragment.isAdded()) { // 先判断是否被add过
					ft.add(fragmentContentId, fragment);
				} 
				showTab(i, ft); // 切换
				// Adding, showing and hiding go into one commit, so the switch is applied as a
				// single step.
				ft.commit();
				// The hook runs after commit and receives the group, the checked id and the
				// resolved position.
				if (onRgsExtraCheckedChangedListener != null) { // 如果对切换tab时想要增加其它功能
					onRgsExtraCheckedChangedListener
							.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
				}

			}
		}
	}
	/**
	 * Switches tabs by position without checking any RadioButton, so onCheckedChanged and the
	 * extra listener are not involved. Instead, a broadcast with action
	 * com.brivitor.ACTION_SWITCH_FRAGMENT is sent after commit. id must be a valid index into the
	 * fragment list.
	 */
	public void onFrameClicked(int id) {
		currentTab = id;
		SherlockFragment fragment = fragments.get(id);
		FragmentTransaction ft = obtainFragmentTransaction(id);
		if (!fragment.isAdded()) { // 先判断是否被add过
			ft.add(fragmentContentId, fragment);
		} 
		showTab(id, ft); // 切换
		ft.commit();
		fragmentActivity.sendBroadcast(new Intent("com.brivitor.ACTION_SWITCH_FRAGMENT"));
	}

	/**
	 * 切换tab
	 * 
	 * @param idx
	 */
	private void showTab(int idx, FragmentTransaction ft) {
		// Every fragment in the list is either shown or hidden in this transaction, so only the
		// one at idx stays visible after commit.
		for (int i = 0; i < fragments.size(); i++) {
			SherlockFragment fragment = fragments.get(i);
			if (idx == i) {
				// Title and button styling apply only to the main tab bar, the only case in which
				// the button fields were looked up.
				if(rgs.getId() == R.id.tabs_rg) 
					setActionBarTitle(fragment,idx);
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}

		}
	}

	/**
	 * 必须在checkedID之后才可使用
	 * 
	 * @return
	 */
	public int getCurrentTab() {
		return currentTab;
	}

	public SherlockFragment getCurrentFragment() {
		// Returns the fragment at currentTab, which is index 0 before any switch.
		return fragments.get(currentTab);
	}

	public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener() {
		return onRgsExtraCheckedChangedListener;
	}

	public void setOnRgsExtraCheckedChangedListener(
			OnRgsExtraCheckedChangedListener onRgsExtraCheckedChanged) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChanged;
	}

	/**
	 * 切换tab额外功能功能接口
	 */
	static public class OnRgsExtraCheckedChangedListener {
		/**
		 * Does nothing by default; callers subclass it and override this method to add behaviour
		 * after each switch made through the RadioGroup.
		 */
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
				int checkedId, int index) {

		}
	}

	/**
	 * Starts a transaction whose slide animations depend on how the target index compares with
	 * currentTab at call time. A larger index uses the slide-left pair; an equal or smaller one
	 * uses the slide-right pair. For example, index 3 against currentTab 1 gives slide_left_in and
	 * slide_left_out.
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager()
				.beginTransaction();

		if (index > currentTab) {
			ft.setCustomAnimations(R.anim.slide_left_in,
					R.anim.slide_left_out);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}

		return ft;
	}
	/**
	 * For positions 0 to 4, the selected button gets its pressed icon and white text, and the
	 * other four get their normal icon and deep gray text. The matching string is then put in the
	 * actionbar_title view found in the activity. Any other index leaves the buttons unchanged and
	 * shows app_name. The button fields must already have been looked up, which the constructor
	 * does only for the tabs_rg group.
	 */
	public void setActionBarTitle(SherlockFragment fragment,int index) {
		int rID ;
		switch (index) {		
			case 0:
				rb_history.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_history_pressed, 0, 0);
				rb_history.setTextColor(fragmentActivity.getResources().getColor(R.color.White));
				rb_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_message, 0, 0);
				rb_notification.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_upload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_upload, 0, 0);
				rb_upload.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_share.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_share, 0, 0);
				rb_share.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_read.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_read, 0, 0);
				rb_read.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rID = R.string.history_shanghai;
				break;
			case 1:
				rb_history.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_history, 0, 0);
				rb_history.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_message_pressed, 0, 0);
				rb_notification.setTextColor(fragmentActivity.getResources().getColor(R.color.White));
				rb_upload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_upload, 0, 0);
				rb_upload.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_share.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_share, 0, 0);
				rb_share.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_read.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_read, 0, 0);
				rb_read.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rID = R.string.tab_notification;
				break;
			case 2:
				rb_history.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_history, 0, 0);
				rb_history.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_message, 0, 0);
				rb_notification.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_upload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_upload_pressed, 0, 0);
				rb_upload.setTextColor(fragmentActivity.getResources().getColor(R.color.White));
				rb_share.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_share, 0, 0);
				rb_share.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_read.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_read, 0, 0);
				rb_read.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rID = R.string.tab_upload;
				break;
			case 3:
				rb_history.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_history, 0, 0);
				rb_history.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_message, 0, 0);
				rb_notification.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_upload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_upload, 0, 0);
				rb_upload.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_share.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_share_pressed, 0, 0);
				rb_share.setTextColor(fragmentActivity.getResources().getColor(R.color.White));
				rb_read.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_read, 0, 0);
				rb_read.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rID = R.string.share_app;
				break;
			case 4:
				rb_history.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_history, 0, 0);
				rb_history.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_notification.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_message, 0, 0);
				rb_notification.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_upload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_upload, 0, 0);
				rb_upload.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_share.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_share, 0, 0);
				rb_share.setTextColor(fragmentActivity.getResources().getColor(R.color.deepGray));
				rb_read.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_btn_read_pressed, 0, 0);
				rb_read.setTextColor(fragmentActivity.getResources().getColor(R.color.White));
				rID = R.string.eew_kownledge;
				break;
			default:
				rID = R.string.app_name;
				break;
		}
		// The title view is looked up in the activity's layout on each call.
		TextView tv = (TextView)fragmentActivity.findViewById(R.id.actionbar_title);
		tv.setText(rID);
		
	}
}
