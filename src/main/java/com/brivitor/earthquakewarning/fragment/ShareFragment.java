/*
 * Lists share targets and opens the matching share screen when a row is tapped, passing a fixed
 * message text and a numeric target code in the Intent. Row 0 needs authorization first. If the
 * open-share library reports none, authorization is started and its result arrives as a
 * "com.open.share.auth" broadcast. For type 1, the returned code is exchanged for a token on a
 * background thread. The exchange reports back through a "com.open.share.token" broadcast, which
 * then opens the share screen. Both receivers are registered in onResume and unregistered in
 * onPause, and isSwitch keeps them registered across the pause caused by the authorization screen.
 */
package com.brivitor.earthquakewarning.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.ContactsActivity;
import com.brivitor.earthquakewarning.activity.ShareMessageActivity;
import com.brivitor.earthquakewarning.util.Util;
import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.sina.SinaShareImpl;
import com.open.share.sina.api.S_AccessToken;
import com.open.share.tencent.TenShareImpl;

public class ShareFragment extends SherlockFragment implements AdapterView.OnItemClickListener{
	private SinaShareImpl sinaImpl;
	private TenShareImpl tenImpl;
	private ListView listView;
	private ProgressDialog progressDialog;
	private ArrayAdapter<String> adapter;
	/**
	 * False only between starting authorization and the next onResume. While false, onPause skips
	 * unregistering and onResume skips registering, so the receivers stay registered exactly once
	 * and can catch the result broadcast.
	 */
	private boolean isSwitch = true;
	
	public ShareFragment(){
		sinaImpl = new SinaShareImpl();
		tenImpl = new TenShareImpl();
	}
	
	
	 /**
	  * Points the library context at the current activity, then shows a modal dialog that cannot
	  * be cancelled; sendTokenReceiver is what dismisses it.
	  */
	 private void showProgressDialog() {
			ContextMgr.setContext(getActivity());
		  
	        progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage("处理授权信息中...");
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCanceledOnTouchOutside(false);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
			
		}
	
	
	//接收新浪token
	private BroadcastReceiver sendTokenReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
		     if("com.open.share.token".equals(action)){
		    	 // Assumes authResultReceiver has already opened the dialog before starting the
		    	 // token exchange.
		    	 progressDialog.dismiss();
		    	 Bundle extras = intent.getExtras();
		    	 int errcode = extras.getInt("bundle_key_ret"); 
		    	 // A "bundle_key_ret" of 0 means the token was obtained; otherwise the toast shows
		    	 // "bundle_key_err", or -1 if that extra is absent.
		    	 if(errcode == 0) {
		    		 
		    		 startActivity(new Intent(getActivity(), ShareMessageActivity.class)
		    		 .putExtra("SHARE_TO_TYPE", "分享到新浪微博")
		    		 .putExtra("share_message_content", "地震可预警，预警能救命。苹果和安卓手机均可点击链接 http://www.download.example/download 进行免费下载体验。")
		    		 .putExtra("bundle_key_open", 1));
		    	 }else{
		    		Util.showToast(getActivity(), String.format("新浪微博授权失败，errcode：%d", extras.getInt("bundle_key_err", -1)));
		    	 }
		     }
		}
	};
	
	//提交授权返回
	private BroadcastReceiver authResultReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.open.share.auth".equals(action)){
				Bundle bundle = intent.getExtras();
				// A missing open type gives 0, which falls to the default branch and does nothing.
				// A missing auth flag counts as success.
				int openType = bundle.getInt("bundle_key_open", 0);
				boolean auth_result = bundle.getBoolean("bundle_key_auth", true);
				switch(openType){ 
	    		case 1:
	    			if(auth_result){
	    				//处理授权返回数据
	    				showProgressDialog();
	    				String code = bundle.getString("bundle_key_code", "");
	    				// The code exchange is network work, so it runs on its own thread; its
	    				// outcome comes back through sendTokenReceiver.
	    				new Thread(new S_AccessToken(code, null)).start();
	    			}else{
	    				Toast.makeText(getActivity(), "新浪微博授权失败", Toast.LENGTH_LONG).show();
	    			}
	    			break;
					case 2:
						// Type 2 has no token step; a successful result opens the share screen
						// directly.
						if (auth_result) {
							// 处理授权返回数据
								startActivity(new Intent(
										getActivity(),
										ShareMessageActivity.class)
										.putExtra(
												"SHARE_TO_TYPE",
												"分享给QQ好友")
										.putExtra(
												"share_message_content",
												"地震可预警，预警能救命。苹果和安卓手机均可点击链接 http://www.download.example/download 进行免费下载体验。")
										.putExtra("bundle_key_open", 2));
						} else {
							Toast.makeText(getActivity(), "腾讯微博授权失败",Toast.LENGTH_LONG).show();
						}
						break;
					default:
	    			break;
	    	}
			}
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		// Skipped right after authorization, because the receivers were never unregistered in
		// onPause.
		if(isSwitch)
			initReceiver();
		isSwitch = true;
	}
	
	@Override
	public void onPause() {
		// Registering and unregistering must stay paired: unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if(isSwitch)
			finalizeReceiver();
		super.onPause();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_share, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView)getView().findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		// Row labels come from the share string array; getView adds a per-row icon to each row the
		// base adapter builds.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_share_item, R.id.text, getResources().getStringArray(R.array.share)){
			 
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				 // The holder is cached in the view's tag, so findViewById runs once per row view
				 // even when views are recycled.
				 ViewHolder holder = (ViewHolder)view.getTag();
				if(holder == null){
					 holder = new ViewHolder();
					 holder.buttonStatus = (ImageView)view.findViewById(R.id.button_share_type);
					 view.setTag(holder);
				 }
				switch(position){
				case 0:
					holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.sina));
					break;
				case 1:
					holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.wx_friend));
					break;
				case 2:
					holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.weixin));
					break;
				case 3:
					holder.buttonStatus.setImageDrawable(getResources().getDrawable(R.drawable.message));
					break;
				}
				return view;
			}
					
		};
		listView.setAdapter(adapter);
	}
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Rows map to target codes: 0 to 1, 1 to 8, 2 to 6. Row 3 opens ContactsActivity with only
		// the message text.
		switch (position) {
		case 0:
			// With no valid type 1 authorization, authorization starts only when a network is
			// available; otherwise a toast is shown.
			if (!OpenManager.getInstatnce().isVaild(1, getActivity())) {
				if (Util.isConnected(getActivity())) {
					// 未授权过,进行授权
					isSwitch = false;
					// Cleared before leaving for the authorization screen, so the coming onPause
					// keeps both receivers registered.
					sinaImpl.authorize(1001,getActivity());
				} else {
					Util.showToast(getActivity(), getString(R.string.no_network), 1);
				}
			} else {
				startActivity(new Intent(getActivity(),
						ShareMessageActivity.class)
						.putExtra("SHARE_TO_TYPE",
								"分享到新浪微博")
						.putExtra(
								"share_message_content",
								"地震可预警，预警能救命。苹果和安卓手机均可点击链接 http://www.download.example/download 进行免费下载体验。")
						.putExtra("bundle_key_open",
								1));
				// Applies the slide-in transition to the share screen that was just started.
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
			break;
		case 1:
			startActivity(new Intent(getActivity(),
					ShareMessageActivity.class)
					.putExtra("SHARE_TO_TYPE",
							"分享到微信朋友圈")
					.putExtra(
							"share_message_content",
							"地震可预警，预警能救命。苹果和安卓手机均可点击链接 http://www.download.example/download 进行免费下载体验。")
					.putExtra("bundle_key_open",
							8));
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case 2:
			
			startActivity(new Intent(getActivity(),
					ShareMessageActivity.class)
					.putExtra("SHARE_TO_TYPE",
							"分享给微信好友")
					.putExtra(
							"share_message_content",
							"地震可预警，预警能救命。苹果和安卓手机均可点击链接 http://www.download.example/download 进行免费下载体验。")
					.putExtra("bundle_key_open",
							6));
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		case 3:
			startActivity(new Intent(getActivity(),ContactsActivity.class)
			.putExtra("share_message_content", "地震可预警，预警能救命。苹果和安卓手机均可点击链接 http://www.download.example/download 进行免费下载体验。"));
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		}
	}
	
	private class ViewHolder{
		ImageView buttonStatus;
	}
	
	/**
	 * Each receiver is registered with its own single-action filter, so each one only sees its own
	 * broadcast.
	 */
	private void initReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.open.share.auth");
		getActivity().registerReceiver(authResultReceiver, intentFilter);
		
		IntentFilter receiveTokenIntentFilter=new IntentFilter();
		receiveTokenIntentFilter.addAction("com.open.share.token");
		getActivity().registerReceiver(sendTokenReceiver, receiveTokenIntentFilter);
	}
	private void finalizeReceiver(){
		getActivity().unregisterReceiver(authResultReceiver);
		getActivity().unregisterReceiver(sendTokenReceiver);
	}

	
}
