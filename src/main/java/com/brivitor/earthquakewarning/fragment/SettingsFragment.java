/*
 * Shows a summary of the user's settings by reading each value from the preferences returned by
 * Util.getPref and writing a display string into a TextView. onViewCreated looks up the views and
 * the label arrays, then calls refresh. onResume calls refresh again, so values changed on other
 * screens show when the fragment returns. refresh also pushes the login state into the LoginStore
 * instance, so it needs the view lookups to be done first.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.util.Util;

import java.util.Calendar;

public class SettingsFragment extends SherlockFragment {
	//个人信息
	private TextView account;
	private TextView policyView;
	private TextView cacheSettings;
	//通知
	private TextView notificationView,networkAlert,everyAlert;
	private View verificationStatusView;

	public Button button;
	private Button logout;

	/**
	 * Label arrays that refresh indexes with indices stored in preferences.
	 */
	private String[] magnitudeLevels;
	private String[] intensityLevels;
	private String[] distanceLevels;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_settings, container, false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		account = (TextView)getActivity().findViewById(R.id.account);
		button = (Button)view.findViewById(R.id.button_deactivate);
		logout = (Button)view.findViewById(R.id.button_logout);
		policyView = (TextView)view.findViewById(R.id.policy);
		cacheSettings = (TextView)view.findViewById(R.id.cache_setting);
		notificationView = (TextView)view.findViewById(R.id.notification);
		networkAlert = (TextView) view.findViewById(R.id.network_alert);
		everyAlert = (TextView) view.findViewById(R.id.every_alert);
		// Loaded before refresh is called, since refresh indexes these arrays.
		magnitudeLevels = getResources().getStringArray(R.array.magnitude_levels);
		intensityLevels = getResources().getStringArray(R.array.intensity_levels);
		distanceLevels = getResources().getStringArray(R.array.distance_levels);
		verificationStatusView = view.findViewById(R.id.verification_status);
		refresh();
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	
	}

	public  void refresh() {
		SharedPreferences pref = Util.getPref(getActivity());
		LoginStore loginStore=LoginStore.sharedInstance(getActivity());
		// A stored password marks a logged-in user. Without one, the account row shows a login
		// prompt in red, logout is hidden and the store gets the logged-out status.
		if(pref.getString("password", null)==null)
		{
			account.setText("请在此登录、注册");
			account.setTextColor(getResources().getColor(R.color.Red));
			logout.setVisibility(View.GONE);
			loginStore.setStatus("未登录");			
		}
		else 
		{
			String userName=pref.getString("username", null);
			String userPwd=pref.getString("password", null);
			account.setText(userName);
			account.setTextColor(getResources().getColor(R.color.Black));
			// Copies the stored name and password into the shared LoginStore so other code can
			// read them.
			loginStore.setUserInfo(userName, userPwd);
			loginStore.setStatus("已登录");
			logout.setVisibility(View.VISIBLE);
		}
		
		Calendar calendar = Calendar.getInstance();
		int hours=calendar.get(Calendar.HOUR_OF_DAY);
		String strPolicy;
		// From 07:00 to 21:59 the day keys are used; otherwise the night keys are used. For
		// example, at hour 22 the indices come from "darkMagnitudeLevel" (default 2) and
		// "DarkIntensityLevel" (default 6). Keys must match exactly as written, case included.
		if(hours>=7&&hours<22)
		{
			 // Each label is cut to its first four characters and the two parts are joined with a
			 // full-width comma. With day defaults, these are magnitude index 0 and intensity
			 // index 4.
			 strPolicy=new StringBuilder()
			.append(magnitudeLevels[pref.getInt("magnitudeLevel", 0)].substring(0, 4))
			.append("，")
			.append(intensityLevels[pref.getInt("intensityLevel", 4)].substring(0, 4))
			.toString();
		}else {
			 strPolicy=new StringBuilder()
			.append(magnitudeLevels[pref.getInt("darkMagnitudeLevel", 2)].substring(0, 4))
			.append("，")
			.append(intensityLevels[pref.getInt("DarkIntensityLevel", 6)].substring(0, 4))
			.toString();
		}
		policyView.setText(strPolicy);
		//安静接收
		if(pref.getBoolean("PREF_KEY_IS_EVERY_ALERT", false))
			everyAlert.setText(getString(R.string.shutup));
		else
			everyAlert.setText(getString(R.string.shutdown));
		// The cache-size label is picked by "cacheSize" (default 3) and followed by a count
		// suffix.
		cacheSettings.setText(new StringBuilder()
		           .append(getResources().getStringArray(R.array.cache_sizes)[Util.getPref(getActivity()).getInt("cacheSize", 3)])
		           .append("条")
		           .toString());
		
		// Absent the key, the notification is treated as shown in the status bar.
		if(pref.getBoolean("showInBar", true))
			notificationView.setText(getString(R.string.shown));
		else
			notificationView.setText(getString(R.string.hidden));
		
		//网络提醒
		if(pref.getBoolean("PREF_KEY_OPEN_NETWORK_ALERT", false))
			networkAlert.setText(getResources().getStringArray(R.array.time_interval)[Util.getPref(getActivity()).getInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", 1)]);
		else 
			networkAlert.setText(getString(R.string.shutdown));
		//验证身份提醒
		if(!pref.getBoolean("PREF_KEY_MOBILE_NOT_VERIFIED", true) || pref.getString("password", null) == null)
			verificationStatusView.setVisibility(View.GONE);
		else
			verificationStatusView.setVisibility(View.VISIBLE);
	}



}
