/*
 * Shows the network history of up to the last 24 hours in two ways: a row of coloured buttons, and
 * a two-row list that totals abnormal and normal minutes. refresh rebuilds both from StatusStore
 * items. initViewData fills mainContain with a head button for the current state, one button per
 * stored item and an end button, and measureWidth then gives the first button maxWidth and shares
 * the rest equally. A refresh runs at creation, on each ACTION_CONNECT_CHANGED broadcast and once
 * a minute through refreshRunnable. Clicking a button shows its time range and animates its width
 * through mHandler ticks, with every button unclickable until the animation stops.
 */
package com.brivitor.earthquakewarning.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.StatusItem;
import com.brivitor.earthquakewarning.domain.StatusStore;
import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

public class StatusActivity extends SherlockFragmentActivity implements View.OnClickListener{

	public static final String ACTION_CONNECT_CHANGED = "com.brivitor.ACTION_CONNECT_CHANGED";
	/**
	 * Refresh period in milliseconds: 1000 * 60 = 60000, one minute.
	 */
	public static final int INTERVAL = 1000 * 60;
	
	/**
	 * Pixels added or removed per animation tick; ticks are 20 ms apart.
	 */
	private final static int STEP = 10;
	private final static int OPE_BIG = 1;
	private final static int OPE_SMALL = 2;
	/**
	 * -1 means no animation is running; stopAnimation restores it.
	 */
	private int currentOpe = -1;
	private int screentWidth = 0;
	private int maxWidth;
	private int minWidth;
	private int height;
	/**
	 * Mirrored onto every button's clickable flag by onOffClickable, so no click lands
	 * mid-animation.
	 */
	private boolean animationIsEnd = true;
	/**
	 * Button treated as holding the wide slot: measureWidth sets it to child 0, and clickEvent
	 * sets it to each clicked button.
	 */
	private View preView;
	private View currentView;
	private LinearLayout mainContain;
	private TextView hint;

	private BroadcastReceiver receiver;
	/**
	 * Loaded by initStatusData; the time getters and the list adapter iterate it, so it must be
	 * loaded before they run.
	 */
	private List<StatusItem> items;
	
	/**
	 * OPE_BIG is the tick code for both growing and shrinking; the direction is read from
	 * currentOpe inside setCurrentViewParams.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == OPE_BIG){
				setCurrentViewParams();
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		
		changeActionBarStyle();
		
		mainContain = (LinearLayout) findViewById(R.id.main_contain);
		hint = (TextView) findViewById(R.id.tv_hint);
		
		// Must precede refresh, because button heights and widths come from screentWidth and
		// height.
		initCommonData();
		
		refresh();
		
		receiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
            	refresh();
            }
		};
		
		registerReceiver(receiver, new IntentFilter(ACTION_CONNECT_CHANGED));
		
		// First scheduling only; refreshRunnable reposts itself after each run.
		mHandler.postDelayed(new refreshRunnable(), StatusActivity.INTERVAL);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes both pending refresh runnables and animation ticks, so neither
		// touches the views after destruction.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
	}
	
	/**
	 * initViewData loads items and builds the buttons, which initListView and measureWidth then
	 * read.
	 */
	private void refresh(){
		initViewData();
		initListView();
		measureWidth(screentWidth);
	}
	
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(
		        LayoutInflater.from(this)
		                .inflate(R.layout.title, null));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        (findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.actionbar_title)).setText(R.string.status);
	}
	
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	private class ViewHolder{
		Button statusColor;
		TextView timeView;
	}
	
	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.list);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		  (this, R.layout.row_status_item, R.id.text, getResources().getStringArray(R.array.status)){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The holder is cached in the row's tag, so recycled rows skip the findViewById
				// lookups.
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					holder.statusColor = (Button) view.findViewById(R.id.status_color);
					holder.timeView = (TextView) view.findViewById(R.id.time);
					view.setTag(holder);
				}
				switch (position) {
				case 0:
					holder.statusColor.setBackgroundColor(getResources().getColor(R.color.deepRed));
					// Row 0 totals abnormal minutes, disconnect plus useless: with 3 and 5 it
					// shows 0 hours 8 minutes.
					holder.timeView.setText(secs2HourAndMin(getDisconnectTime() + getNetworkUesslessTime()));
					break;
				case 1:
					holder.statusColor.setBackgroundColor(getResources().getColor(R.color.clearGreen));
					holder.timeView.setText(secs2HourAndMin(getNormalTime()));
					break;
				}
				
				view.setClickable(false);
				
				return view;
			}
		};
		listView.setAdapter(adapter);
	}
	
	private int getNormalTime(){
		// The default is the current time, so with no stored first start the elapsed minutes are 0
		// and the result is 0.
		long startTime = Util.getPref(this).getLong("PREF_KEY_FIRST_START_TIME", Util.getCalibratedTime(this));
		long time;
		//day=>mins
		time = (int)((Util.getCalibratedTime(this) - startTime)/(1000 * 60));
		
		// Elapsed minutes are capped at one day (1440). First start 2 days ago with 5 useless and
		// 3 disconnect minutes gives 1440 - 8 = 1432; first start 30 minutes ago gives 30 - 8 =
		// 22.
		if(time >= (60 * 24)){
			time = (60 * 24) - getNetworkUesslessTime() - getDisconnectTime();
		}else{
			time = (int) (time - getNetworkUesslessTime() - getDisconnectTime());
		}
		
		// Negative results, where recorded outages exceed elapsed time, are floored at 0.
		return time > 0 ?  (int)time : 0;
	}
	
	private int getNetworkUesslessTime(){
		int time = 0;
		
		// Sums the minute durations of type 1 items.
		for(int i = 0; i < items.size(); i ++){
			StatusItem item = items.get(i);
			if(item.getStatusType() == 1){
				time += item.getKeepTime();
			}
		}
		
		//当网络不连接，当前网络不通的时间是最后的一个网络正常状态的结束时间到当前的时间
        if(!Util.isConnected(this)){
        	long currentTime = Util.getCalibratedTime(this);
        	long endTime = Util.getPref(this).getLong("PREF_KEY_STATUS_CHANGED_TIME", currentTime);
            // Minutes since the last status change; when the preference is missing the default
            // yields 0 and nothing is added.
            int keepTime = (int) ((currentTime - endTime)/(1000 * 60));
            if(keepTime > 0){
            	time += keepTime;
            }
        }
        
		return time;
	}
	
	private int getDisconnectTime(){
		int time = 0;
		
		for(int i = 0; i < items.size(); i ++){
			StatusItem item = items.get(i);
			// Sums the minute durations of type 2 items.
			if(item.getStatusType() == 2){
				time += item.getKeepTime();
			}
		}
        
		return time;
	}
	
	@SuppressLint("DefaultLocale")
	private String secs2HourAndMin(int time){
		// Treats its input as minutes: 135 gives hour 2 and mins 15.
		int hour = time/60;
		int mins = time % 60;
		return String.format("%d小时%d分钟", hour, mins);
	}
	
	private int initStatusData(){
		items = StatusStore.sharedInstance(this).getLatest24HoursItems();
		
		return items.size();
	}
	
	private void setHint() {
		int time = getNormalTime() + getDisconnectTime() + getNetworkUesslessTime();
		
		// The hint is updated only for windows under a day; otherwise the text from the layout
		// stays.
		if(time < 60 * 24){
			hint.setText(String.format("最近%s网络状况：", secs2HourAndMin(time)));
		}
	}
	
	private void initViewData(){
		mainContain.removeAllViews();
		int statusItemCounts = initStatusData();
		setHint();
		
		// Single-button case with tag 0, its child index. measureWidth skips a lone child, so it
		// keeps the full screentWidth.
		if(statusItemCounts < 1 && Util.isConnected(this)){
			final Button btn = new Button(this);
			btn.setBackgroundColor(getResources().getColor(R.color.clearGreen));
			btn.setTextSize(15);
			LinearLayout.LayoutParams btParams = 
					new LinearLayout.LayoutParams(screentWidth, height);
			mainContain.addView(btn, btParams);
			btn.setTag(0);
			
			if(getNormalTime() < 24*60){
				btn.setText(String.format("最近%s未出现异常", secs2HourAndMin(getNormalTime())));
			}else{
				btn.setText("最近24小时未出现异常");
			}
			// This click only recomputes the text; the button is not wired to the shared onClick,
			// so it never animates.
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int time = getNormalTime();
					if(time < 60 * 24){
						btn.setText(String.format("最近%s未出现异常", secs2HourAndMin(time)));
					}else{
						btn.setText("最近24小时未出现异常");
					}
				}
			});
		}else{
			//先加头部btn
			addHeadBtn();
			
			// Re-read because addHeadBtn may have removed the first item.
			statusItemCounts = items.size();
			final Button[] Btn = new Button[statusItemCounts];
			
			for(int i = 0; i < statusItemCounts; i ++){
				Btn[i] = new Button(this);
				StatusItem item = items.get(i);
				if(item.getStatusType() == 0){
					Btn[i].setBackgroundColor(getResources().getColor(R.color.clearGreen));
				}else{
					Btn[i].setBackgroundColor(getResources().getColor(R.color.deepRed));
				}
				Btn[i].setTextSize(15);
				
				LinearLayout.LayoutParams btParams = 
						new LinearLayout.LayoutParams(50, height); //初始化宽度为50
				mainContain.addView(Btn[i], btParams);
			}
			
			//最后加一个正常button
			addEndBtn();
			
			for(int j = 0; j <= Btn.length -1; j ++){
				// The head button is child 0, so item j sits at child j + 1; onClick uses the tag
				// as that child index.
				Btn[j].setTag(j + 1);
				Btn[j].setOnClickListener(this);
			}
		}
	}
	
	private void addHeadBtn(){
		Button btn = new Button(this);
		// 0 means connected and 1 means not; the value is compared against the latest stored
		// item's status type.
		int type = 1;
		if(Util.isConnected(this)){
			type = 0;
			btn.setBackgroundColor(getResources().getColor(R.color.clearGreen));
		}else{
			type = 1;
			btn.setBackgroundColor(getResources().getColor(R.color.deepRed));
		}
		btn.setTextSize(15);
		
		LinearLayout.LayoutParams btParams = 
				new LinearLayout.LayoutParams(50, height); //初始化宽度为50
		mainContain.addView(btn, btParams);
		btn.setTag(0);
		
		SimpleDateFormat dateFormart = new SimpleDateFormat("HH:mm");
		long endTime;
		long startTime;
		StatusItem item = StatusStore.sharedInstance(this).getLastestItem();
		// If the latest item's type differs from the current state, the head spans from the last
		// status-change time to now. Otherwise it starts at that item's beginning and removes
		// items[0], so that entry gets no separate button.
		if(item == null || item.getStatusType() != type){
			startTime = Util.getCalibratedTime(this);
			endTime = Util.getPref(this).getLong("PREF_KEY_STATUS_CHANGED_TIME", startTime);
		}else{
			startTime = Util.getCalibratedTime(this);
			// getStartTime minus keepTime minutes: start 10:30 with keepTime 15 gives 10:15, shown
			// as "10:15 - 10:30".
			endTime = item.getStartTime() - item.getKeepTime() * 60 * 1000;
			items.remove(0);
		}
		String start = dateFormart.format(startTime);
		String end = dateFormart.format(endTime);
		
		btn.setText(String.format("%s - %s", end, start));
		btn.setOnClickListener(this);
	}
	
	private void addEndBtn() {
		Button btn = new Button(this);
		btn.setBackgroundColor(getResources().getColor(R.color.clearGreen));
		btn.setTextSize(15);
		
		LinearLayout.LayoutParams btParams = 
				new LinearLayout.LayoutParams(50, height); //初始化宽度为50
		mainContain.addView(btn, btParams);
		// Added last, so its tag equals its own child index.
		btn.setTag(mainContain.getChildCount()-1);
		btn.setOnClickListener(this);
	}
	
	private void initCommonData(){
		//获取屏幕尺寸
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		int space = 20;
		// A 20 px margin is kept off the full display width.
		screentWidth = metric.widthPixels - space;
		
		height = Util.dp2Pixel(this, 40);
	}
	
	private void measureWidth(int screenWidth){
		
		int viewCounts = mainContain.getChildCount();
		
		// The count is 1 only in the single green case. The else branch always adds head and end
		// buttons, so the division below never sees zero.
		if(viewCounts != 1){
			
			maxWidth = screenWidth/2;
			int space = 20;
			maxWidth = maxWidth - space;
			
			// Example: screenWidth 700 gives maxWidth 350 - 20 = 330; with 5 children minWidth =
			// 370 / 4 = 92.
			minWidth = (screenWidth - maxWidth) / (viewCounts - 1);
			
			for(int i = 0; i < viewCounts; i ++){
				View v = mainContain.getChildAt(i);
				ViewGroup.LayoutParams params = v.getLayoutParams();
				if(i == 0){
					preView = v;
					params.width = maxWidth;
				}else{
					params.width = minWidth;
				}
				v.setLayoutParams(params);
			}
		}
		
	}
	
	private void setCurrentViewParams(){
		
		if(currentView == null){
			return;
		}
		
		ViewGroup.LayoutParams params = currentView.getLayoutParams();
		
		if(params == null){
			return;
		}
		
		// Steps from the layout-param width, not the measured width.
		int realWidth = params.width;
		int nextWidth = 0;
		if(currentOpe == OPE_BIG){
			nextWidth = realWidth + STEP;
		}else if(currentOpe == OPE_SMALL){
			nextWidth = realWidth - STEP;
		}
		
		// Clamps to [minWidth, maxWidth]. With currentOpe at -1, nextWidth stays 0 and clamps to
		// minWidth, which ends the loop at once.
		if(nextWidth > maxWidth){
			nextWidth = maxWidth;
		}else if(nextWidth < minWidth){
			nextWidth = minWidth;
		}
		
		params.width = nextWidth;
		currentView.setLayoutParams(params);
		
		// Growing from 92 to 330 takes 24 ticks: 322 + 10 overshoots and clamps to 330, about 480
		// ms in all.
		if(nextWidth == maxWidth || nextWidth == minWidth){
			animationIsEnd = true;
			onOffClickable();
			stopAnimation();
		}else{
			mHandler.sendEmptyMessageDelayed(OPE_BIG, 20);
		}
	}
	
	private void stopAnimation(){
		currentOpe = -1;
		currentView = null;
	}
	
	private void startAnimation(){
		if(currentView == null || currentOpe == -1){
			return;
		}
		
		// Clicks are disabled before the first tick so a second click cannot restart currentView
		// mid-animation.
		animationIsEnd = false;
		onOffClickable();
		
		mHandler.sendEmptyMessage(OPE_BIG);
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Every button's tag is its child index in mainContain.
		int id = (Integer)v.getTag();
		
		currentView = mainContain.getChildAt(id);
		if(currentView == null || !animationIsEnd){
			return;
		}
		
		int currentViewWidth = currentView.getWidth();
		
		// Compares the laid-out width; a button at any width other than maxWidth grows.
		if(currentViewWidth == maxWidth){
			currentOpe = OPE_SMALL;
		}else{
			currentOpe = OPE_BIG;
		}
		
		// Text is set first and widths reset next, so the animation starts from the reset widths.
		changeBtnText(currentView);
		
		clickEvent(currentView);
		
		startAnimation();
		
	}
	
	@SuppressLint("SimpleDateFormat")
	private void changeBtnText(View v){
		
		int viewCounts = mainContain.getChildCount();
		
		for(int i = 0; i < viewCounts; i ++){
			Button bt = (Button) mainContain.getChildAt(i);
			if(v == bt){
				SimpleDateFormat dateFormart = new SimpleDateFormat("HH:mm");
				Long startTime, endTime;
				String start, end;
				// Recomputes the head range exactly as addHeadBtn did, against the current
				// connection state.
				if(i == 0){
					int type = 1;
					if(Util.isConnected(this)){
						type = 0;
					}else{
						type = 1;
					}
					StatusItem LastestItem = StatusStore.sharedInstance(this).getLastestItem();
					if(LastestItem == null || LastestItem.getStatusType() != type){
						startTime = Util.getCalibratedTime(this);
						endTime = Util.getPref(this).getLong("PREF_KEY_STATUS_CHANGED_TIME", startTime);
					}else{
						startTime = Util.getCalibratedTime(this);
						endTime = LastestItem.getStartTime() - LastestItem.getKeepTime() * 60 * 1000;
					}
					start = dateFormart.format(startTime);
					end = dateFormart.format(endTime);
				}else if(i == (viewCounts - 1)){
					startTime = Util.getPref(this).getLong("PREF_KEY_FIRST_START_TIME", Util.getCalibratedTime(this));
					
					if(items.size() > 0){
						StatusItem lastItem = items.get(items.size() -1);
						start = dateFormart.format(lastItem.getStartTime() -  lastItem.getKeepTime() * 60 * 1000);
					}else{
						start = dateFormart.format(Util.getCalibratedTime(this));
					}
					
					// When the first start is at least a day old, the current time formatted as
					// HH:mm reads the same as 24 hours earlier.
					if ((int)((Util.getCalibratedTime(this) - startTime)/(1000 * 60)) 
							>= (60 * 24)) {
						end = dateFormart.format(Util.getCalibratedTime(this));
					}else{
						end = dateFormart.format(startTime);
					}
				}else{
					// Child i maps to items[i - 1], because child 0 is the head button.
					StatusItem item = items.get(i - 1);
					startTime = item.getStartTime();
					endTime = startTime - item.getKeepTime() * 60 * 1000;
					start = dateFormart.format(startTime);
					end = dateFormart.format(endTime);
				}
				
				bt.setText(String.format("%s - %s", end, start));
			}else{
				bt.setText("");
			}
		}
	}
	
	private void clickEvent(View v){
		
		int viewCounts = mainContain.getChildCount();
		
		for(int i = 0; i < viewCounts; i ++){
			View bt = mainContain.getChildAt(i);
			// The previous preView gets weight 1 so LinearLayout gives it spare space. Every other
			// child, v included unless it is preView, resets to weight 0 and minWidth, and the
			// animation grows v from there.
			if(preView == bt){
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bt.getLayoutParams();
				params.weight = 1;
				bt.setLayoutParams(params);
			}else{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bt.getLayoutParams();
				params.weight = 0;
				params.width = minWidth;
				bt.setLayoutParams(params);
			}
		}
		
		
		
		// The clicked view becomes the next preView.
		preView = v;
		
	}
	
	private void onOffClickable(){
		//animationEnd为true， 允许点击， 动画进行为false， 禁止点击
		boolean able = animationIsEnd;
		int Counts = mainContain.getChildCount();
		for(int i = 0; i < Counts; i ++){
			View view = mainContain.getChildAt(i);
			view.setClickable(able);
		}
	}
	
	public class refreshRunnable implements Runnable{
		@Override
		public void run() {
			refresh();

			// Reposts itself, so refreshes continue every INTERVAL until onDestroy clears the
			// handler.
			mHandler.postDelayed(this, StatusActivity.INTERVAL);
		}
		
	}
}
