/*
 * Lets the user set earthquake-warning thresholds and a work address, saving each change to shared
 * preferences through Util.getPref and showing it in a label. onCreate restores every label from
 * stored values, then builds a province → city → district chain of spinners filled from a local
 * SQLite database by readDataFromDB. The spinner listeners save the chosen names. When the
 * user-defined area option is on, the district listener posts a SearchRunnable for the selected
 * address. Threshold pickers are LevelFragment dialogs, and the ThresholdAware setters near the
 * end save the picked index and refresh its label.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DBManager;
import com.brivitor.earthquakewarning.domain.AddressAdapter;
import com.brivitor.earthquakewarning.domain.AddressItem;
import com.brivitor.earthquakewarning.domain.AddressList;
import com.brivitor.earthquakewarning.fragment.LevelFragment;
import com.brivitor.earthquakewarning.util.SearchRunnable;
import com.brivitor.earthquakewarning.util.Util;

import java.util.Iterator;

public class ReceivingSettingsActivity extends SherlockFragmentActivity
	implements LevelFragment.ThresholdAware, CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Passed as the last AddressAdapter argument, one value per spinner level.
	 */
	private static final int SPINNER_TV_ID_POVINCE = 11;
	private static final int SPINNER_TV_ID_CITY = 12;
	private static final int SPINNER_TV_ID_DISTRICT = 13;
	
	RelativeLayout RlayoutDistance;

	private TextView magnitudeView, darkMagnitudeView;
	private TextView intensityView, darkIntensityView;
	private TextView distanceView, trialTimesView;
	private TextView magnLevelView;
	
	/**
	 * Labels that the stored magnitude, intensity and distance preference values index into.
	 */
	private String[] magnitudeLevels, intensityLevels, distanceLevels;
	
	private View rowOne;
	private View rowTwo;
	
	private CheckBox chkUserDefined;
	
	/**
	 * Both fields are replaced on every readDataFromDB call rather than kept open between queries.
	 */
	private SQLiteDatabase mDB;
	
	private DBManager mDBManager;
	
	private Spinner spinnerProvince=null;
	private Spinner spinnerCity=null;
	private Spinner spinnerDistrict=null;
	
	/**
	 * Normalized names of the current selection, held here so the district listener and the
	 * checkbox listener can hand all three to searchLocaton.
	 */
	private String province = null;
	private String city = null;
	private String district = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiving_settings);
		
		changeActionBarStyle();
		
		magnitudeView = (TextView) findViewById(R.id.magnitude);
		darkMagnitudeView = (TextView) findViewById(R.id.dark_magnitude);
		magnitudeLevels = getResources().getStringArray(R.array.magnitude_levels);
		// The preference holds an index into the string array, not the label, and the defaults
		// differ per field (night magnitude 2, day intensity 4, night intensity 6). An index
		// outside the array throws here.
		magnitudeView.setText(magnitudeLevels[Util.getPref(this).getInt("magnitudeLevel", 0)]);
		darkMagnitudeView.setText(magnitudeLevels[Util.getPref(this).getInt("darkMagnitudeLevel", 2)]);
		
		intensityView = (TextView) findViewById(R.id.intensity);
		darkIntensityView = (TextView) findViewById(R.id.dark_intensity);
		intensityLevels = getResources().getStringArray(R.array.intensity_levels);
		intensityView.setText(intensityLevels[Util.getPref(this).getInt("intensityLevel", 4)]);
		darkIntensityView.setText(intensityLevels[Util.getPref(this).getInt("DarkIntensityLevel", 6)]);

		RlayoutDistance = (RelativeLayout) findViewById(R.id.RlayoutDistance);
		distanceView = (TextView) findViewById(R.id.distance);
		distanceLevels = getResources().getStringArray(R.array.distance_levels);
		distanceView.setText(distanceLevels[Util.getPref(this).getInt("distanceLevel", 0)]);
		
		magnLevelView = (TextView) findViewById(R.id.magnitude_level);
		// This level is stored as the level number itself, not an index, and shown with a unit
		// suffix; it defaults to 5.
		magnLevelView.setText(Util.getPref(this).getInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5) + "级");

		rowOne = findViewById(R.id.rowOne);
		rowTwo = findViewById(R.id.rowTwo);
		trialTimesView = (TextView) findViewById(R.id.trial_times);
		trialTimesView.setText(Util.getPref(this).getInt("PREF_KEY_TRIAL_TIMES", 0) + "次");
		CompoundButton participate = (CompoundButton) findViewById(R.id.participate);
		// The listener is attached before setChecked, so restoring the stored value runs
		// onCheckedChanged and sets row visibility whenever that value differs from the layout's
		// initial state.
		participate.setOnCheckedChangeListener(this);
		participate.setChecked(Util.getPref(this).getBoolean("PREF_KEY_PARTICIPATE", true));
		
		// Must run before the checkbox setup below, because setAddressSpinnerEnabled uses the
		// spinner fields assigned here.
		initAddress();
		
		UserDefinedOnCheckedChangeListener userDefinedOnCheckedChangeListener = new UserDefinedOnCheckedChangeListener();
		chkUserDefined = (CheckBox) findViewById(R.id.chkUserDefined);
		// chkUserDefined must be assigned before setAddressSpinnerEnabled, which calls setChecked
		// on it. With a stored true, that setChecked fires the listener, which reapplies the state
		// and calls searchLocaton once for the restored address.
		chkUserDefined.setOnCheckedChangeListener(userDefinedOnCheckedChangeListener);
		//当上次操作的时候开启了自定义则 在设置地址时要切换到手动模式
		userDefinedOnCheckedChangeListener.setAddressSpinnerEnabled(
				Util.getPref(getApplicationContext()).getBoolean("useUserDefinedAreaEW", false));
	}
	
	/**
	 * Public and taking a View, the shape of an onClick handler; opens a single-choice dialog for
	 * the advanced trigger magnitude.
	 */
	public void setMagitudeLevel(View v){
		new SherlockDialogFragment(){
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				//选项列表从5级开始，所以下标与级别相差5
				builder.setTitle(R.string.trigger_magnitude)
					.setSingleChoiceItems(R.array.advanced_magnitude_levels,
						Util.getPref(getActivity()).getInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5) - 5, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The tapped item is committed only by OK; Cancel keeps the stored level.
							int level = ((AlertDialog) dialog).getListView().getCheckedItemPosition() + 5;
							Util.getPref(getActivity()).edit()
								.putInt("PREF_KEY_ADVANCED_MAGN_LEVEL", level).commit();
							magnLevelView.setText(level + "级");
						}
					})
					.setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
		}.show(getSupportFragmentManager(), null);
	}
	
	/**
	 * Keeps the three spinners, the distance row and the checkbox in step with one flag, and saves
	 * it as useUserDefinedAreaEW.
	 */
	class UserDefinedOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView.getId() == R.id.chkUserDefined){
				setAddressSpinnerEnabled(isChecked);
				// Turning the option on searches right away, using the address currently held in
				// the province, city and district fields.
				if(isChecked){
					searchLocaton(province, city, district);
				}
			}
		}
		
		private void setAddressSpinnerEnabled(boolean bEnabled){
			
			spinnerProvince.setEnabled(bEnabled);
			spinnerCity.setEnabled(bEnabled);
			spinnerDistrict.setEnabled(bEnabled);
			RlayoutDistance.setEnabled(bEnabled);			
			// When this is reached from onCheckedChanged the box already has this state, so no
			// second event fires. A direct call can fire the listener once.
			chkUserDefined.setChecked(bEnabled);
			if(bEnabled){
				// The distance text colour marks whether the distance row is editable.
				distanceView.setTextColor(getResources().getColor(R.color.littleBlue));
			}else{
				distanceView.setTextColor(getResources().getColor(R.color.deepGray));
			}
			Util.getPref(getApplicationContext()).edit().
			putBoolean("useUserDefinedAreaEW", bEnabled).commit();
		}
	}
	
	class SpinnerOnSelectedListenerCity implements AdapterView.OnItemSelectedListener{ 
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        	// The city's own code becomes the parent code for the district query. Only the name is
        	// saved; this listener starts no search itself.
        	city = ((AddressItem)adapter.getItemAtPosition(position)).getName();
        	city = Util.deleteCharFromString(city, "市");
        	String pcode = ((AddressItem)adapter.getItemAtPosition(position)).getPcode();
  
        	//显示区县信息
        	initSpinnerDistrictData(pcode);
        	Util.getPref(getApplicationContext()).edit().
			putString("workAddressCity", city).commit();
        } 
       
        public void onNothingSelected(AdapterView<?> adapterView) { 
        } 
	}
	
	class SpinnerOnSelectedListenerDistrict implements AdapterView.OnItemSelectedListener{ 
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        	district = ((AddressItem)adapter.getItemAtPosition(position)).getName();
        	// All whitespace is removed first. The suffix deletions then run only when more than
        	// two characters remain, so two-character names are saved as they are.
        	district = district.trim().replaceAll("\\s*", "");
        	if(district.length() > 2 ){
            	district = Util.deleteCharFromString(district, "市");
            	district = Util.deleteCharFromString(district, "区");
            	district = Util.deleteCharFromString(district, "县");        		
        	}
        	
        	((AddressItem)adapter.getItemAtPosition(position)).getPcode();
        	Util.getPref(getApplicationContext()).edit().
			putString("workAddressDistrict", district).commit();
        	// The search depends on the stored flag, not on the checkbox view, and runs only while
        	// that flag is true.
        	boolean isOpenUserDefine = Util.getPref(getApplicationContext()).getBoolean("useUserDefinedAreaEW", false);
        	if(isOpenUserDefine){
				searchLocaton(province, city, district);        		
        	}
        	
        } 
       
        public void onNothingSelected(AdapterView<?> adapterView) { 
        } 
	}
	
	/**
	 * 省份下拉框的事件处理
	 *
	 */
	class SpinnerOnSelectedListenerProvince implements AdapterView.OnItemSelectedListener{
        /**
         * A province selection reloads both child spinners. Cities are loaded by this province's
         * code, and districts by the same code until the city listener reloads them with the
         * chosen city's code.
         */
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        	province = ((AddressItem)adapter.getItemAtPosition(position)).getName();
        	province = Util.deleteCharFromString(province, "省");
        	province = Util.deleteCharFromString(province, "市");
        	
        	// getPcode holds the row's own code column, set in readDataFromDB, which the child
        	// tables reference in their pcode column.
        	String pcode = ((AddressItem)adapter.getItemAtPosition(position)).getPcode();
        	//显示城市信息
        	initSpinnerCityData(pcode);
        	//显示区县信息
        	initSpinnerDistrictData(pcode);
        	Util.getPref(getApplicationContext()).edit().
			putString("workAddressProvince", province).commit();
        }  
        public void onNothingSelected(AdapterView<?> adapterView) { 
        }
	}
	
	/**
	 * Only the province listener is attached here. The city and district listeners are attached
	 * each time their spinners are refilled.
	 */
	private void initAddress(){
		
		spinnerProvince = (Spinner)this.findViewById(R.id.spinnerProvince);
		spinnerCity = (Spinner)this.findViewById(R.id.spinnerCity);
		spinnerDistrict = (Spinner)this.findViewById(R.id.spinnerDistrict);
		spinnerProvince.setPrompt("省份");
		spinnerCity.setPrompt("城市");
		spinnerDistrict.setPrompt("区县");
		initSpinnerProvinceData();
		spinnerProvince.setOnItemSelectedListener(new SpinnerOnSelectedListenerProvince());
		
	}
	
	/**
	 * Fills the province spinner and preselects the saved province, taken from
	 * workAddressProvince, then from the province key, then from a fixed default.
	 */
	private void initSpinnerProvinceData(){
		
		AddressList addressListProvince = new AddressList();
		String sql = "select * from province";
		if(readDataFromDB(sql, addressListProvince)){
			AddressAdapter arrayAdapterProvince = 
					new AddressAdapter(this, addressListProvince.getAddressList(), SPINNER_TV_ID_POVINCE);
			initAddressData(spinnerProvince, arrayAdapterProvince, addressListProvince);
			//设置默认项
			province = Util.getPref(this).getString("workAddressProvince", "");
			if(province.equals("")){
				province = Util.getPref(this).getString("province", "四川省");
			}
			
			Iterator<AddressItem> iterator = addressListProvince.getAddressList().iterator();
			for(AddressItem ai; iterator.hasNext();){
				ai=iterator.next();
				// The first item whose full name contains the saved name wins, so a name stripped
				// of its suffix still matches. getIndex equals the list position because
				// readDataFromDB numbers rows in cursor order. If nothing matches, the spinner
				// keeps its default selection.
				if(ai.getName().indexOf(province) != -1){
					spinnerProvince.setSelection(ai.getIndex());
					break;
				}
			}
						
			return;
		}
 		
		return;
	}
	
	/**
	 * Follows the province loader for cities whose pcode equals the given code, and registers the
	 * city listener again on each refill.
	 */
	private void initSpinnerCityData(String pcode){
		
		AddressList addressListCity = new AddressList();
		String sql = "select * from city where pcode='"+ pcode+"'";
		if(readDataFromDB(sql, addressListCity)){
			AddressAdapter arrayAdapterCity = 
					new AddressAdapter(this, addressListCity.getAddressList(), SPINNER_TV_ID_CITY);
			initAddressData(spinnerCity, arrayAdapterCity, addressListCity);
			spinnerCity.setOnItemSelectedListener(new SpinnerOnSelectedListenerCity());
			
			city = Util.getPref(this).getString("workAddressCity", "");
			if(city.equals("")){
				city = Util.getPref(this).getString("city", "成都市");			
			}
			
			Iterator<AddressItem> iterator = addressListCity.getAddressList().iterator();
			for(AddressItem ai; iterator.hasNext();){
				ai=iterator.next();
				if(ai.getName().indexOf(city) != -1){
					spinnerCity.setSelection(ai.getIndex());
					break;
				}
			}
			
			return;
		}
 		
		return;
	}
	
	/**
	 * Unlike the other loaders, this one compares against names with all whitespace removed,
	 * matching how the district listener normalizes the name it saves.
	 */
	private void initSpinnerDistrictData(String pcode){
		
		AddressList addressListDistrict = new AddressList();
		String sql = "select * from district where pcode='"+ pcode + "'";
		if(readDataFromDB(sql, addressListDistrict)){
			AddressAdapter arrayAdapterDistrict = 
					new AddressAdapter(this, addressListDistrict.getAddressList(), SPINNER_TV_ID_DISTRICT);
			initAddressData(spinnerDistrict, arrayAdapterDistrict, addressListDistrict);
			spinnerDistrict.setOnItemSelectedListener(new SpinnerOnSelectedListenerDistrict());
			
			// Fallback order is workAddressDistrict, then the district key, then a fixed default.
			district = Util.getPref(this).getString("workAddressDistrict", "");
			if(district.equals("")){
				district = Util.getPref(this).getString("district", "武侯区");				
			}
			
			Iterator<AddressItem> iterator = addressListDistrict.getAddressList().iterator();
			for(AddressItem ai; iterator.hasNext();){
				ai=iterator.next();
				String tmp = ai.getName();
				tmp = tmp.trim().replaceAll("\\s*", "");
				if(tmp.indexOf(district) != -1){
					spinnerDistrict.setSelection(ai.getIndex());
					break;
				}
			}
			
			return;
		}
 		
		return;
	}
	
	/**
	 * 根据查询出的地址，填充下拉列表
	 * @param sp 传入填充的spinner
	 * @param arrayAdapter 传入地址的数组
	 */
	private void initAddressData(Spinner sp, AddressAdapter arrayAdapter, AddressList addresslist){
		sp.setAdapter(arrayAdapter);	
	}
	
	/**
	 * 根据SQL查询出表中已存在的地址
	 * @param sql 传入查找的SQL
	 * @param addressList 传入存放查询结果的链表
	 * @return
	 */
	private boolean readDataFromDB(String sql, AddressList addressList){
		// Each query opens its own DBManager and stores it and its database in the fields.
		mDBManager = new DBManager(this);
		mDBManager.openDatabase();
		mDB = mDBManager.getDatabase();		
		
		try
		{	
			Cursor cursor = mDB.rawQuery(sql, null);
			cursor.moveToFirst();
			addressList.clear();
			int index = 0;
			String code = null;
			byte blob[];
			String provinceName = null;
			// Rows are read only while the cursor is not on the last one, and the last row is
			// handled after the loop. Each item takes its code from the code column and its name
			// from the third column, decoded from GBK bytes.
			while(!cursor.isLast()){
				code = cursor.getString(cursor.getColumnIndex("code"));				
				blob =cursor.getBlob(2);
				provinceName = new String(blob, "gbk");
				
				AddressItem ai = new AddressItem();
				ai.setName(provinceName);
				ai.setPcode(code);
				// Indices run 0, 1, 2 and so on in cursor order, which is what the loaders pass to
				// setSelection.
				ai.setIndex(index++);
				addressList.getAddressList().add(ai);
				cursor.moveToNext();
			}
			
			//执行到此处说明已到最后一行，此行没有处理
			code = cursor.getString(cursor.getColumnIndex("code"));				
			blob =cursor.getBlob(2);
			provinceName = new String(blob, "gbk");
			if(provinceName != null){
				AddressItem ai = new AddressItem();
				ai.setName(provinceName);
				ai.setPcode(code);
				ai.setIndex(index);
				addressList.getAddressList().add(ai);
			}
		}
		catch(Exception e){
			// Any failure, including a decoding error, returns false. The caller then skips
			// setting the adapter and the preselection.
			mDBManager.closeDatabase();
			return false;	
		}
		
		mDBManager.closeDatabase();
		mDB.close();
		
		return true;
	}
	
	/**
	 * The search is posted rather than run inline. A Handler created here uses this thread's
	 * looper, so the search runs after the current listener callback returns.
	 */
	private void searchLocaton(String province, String city, String district){
		Runnable r=  new SearchRunnable(getApplicationContext(), 
			province, city, district);
		
		new Handler().post(r);
	}
	
	
	/**
	 * Replaces the action bar title with a custom layout; the back button and title view inside it
	 * are then reached through findViewById.
	 */
	private void changeActionBarStyle(){
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.warning_policy);
		
	}
	
	public void back(View v){
		finish();
		// Called right after finish so that the slide animation applies to this exit.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		     case android.R.id.home:
		        finish();
		        return true;
		  }
		  return super.onOptionsItemSelected(item);
	}
	
	public void setDayMagnitude(View view){
		setMagnitude(true);
	}
	
	public void setDayIntensity(View view){
		setIntensity(true);
	}
	
	public void setDarkMagnitude(View view){
		setMagnitude(false);
	}
	
	public void setDarkIntensity(View view){
		setIntensity(false);
	}
	
	/**
	 * The three flags tell LevelFragment which threshold it edits, and isDaytime picks the day or
	 * night slot. The ThresholdAware setters below save an index for each combination.
	 */
	private void setMagnitude(boolean isDaytime){
		LevelFragment lf = new LevelFragment();
		Bundle args = new Bundle();
		args.putBoolean("isForMagnitude", true);
		args.putBoolean("isForIntensity", false);
		args.putBoolean("isForDistance", false);
		args.putBoolean("isDaytime", isDaytime);
		lf.setArguments(args);
		lf.show(getSupportFragmentManager(), null);
	}
	
	private void setIntensity(boolean isDaytime){
		LevelFragment lf = new LevelFragment();
		Bundle args = new Bundle();
		args.putBoolean("isForMagnitude", false);
		args.putBoolean("isForIntensity", true);
		args.putBoolean("isForDistance", false);
		args.putBoolean("isDaytime", isDaytime);
		lf.setArguments(args);
		lf.show(getSupportFragmentManager(), null);
	}
	
	/**
	 * No isDaytime flag is passed, since distance has a single threshold.
	 */
	public void setDistance(View view){
		LevelFragment lf = new LevelFragment();
		Bundle args = new Bundle();
		args.putBoolean("isForMagnitude", false);
		args.putBoolean("isForIntensity", false);
		args.putBoolean("isForDistance", true);
		lf.setArguments(args);
		lf.show(getSupportFragmentManager(), null);
	}
	
	public void setTrialTimes(View view){
		LevelFragment lf = new LevelFragment();
		lf.show(getSupportFragmentManager(), null);
	}
	
	public void advanceSetting(View view){
		startActivity(new Intent(this, AdvancedSettingsActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * levelIndex is both the saved value and the index into magnitudeLevels, so it must lie within
	 * that array. Day and night use separate keys, the same ones onCreate reads.
	 */
	@Override
	public void setMagnitudeThreshold(int levelIndex, boolean isDaytime) {
		if(isDaytime){
			Util.getPref(this).edit().putInt("magnitudeLevel", levelIndex).commit();
			magnitudeView.setText(magnitudeLevels[levelIndex]);
		}else{
			Util.getPref(this).edit().putInt("darkMagnitudeLevel", levelIndex).commit();
			darkMagnitudeView.setText(magnitudeLevels[levelIndex]);
		}
	}

	/**
	 * The night key is spelled DarkIntensityLevel, the same spelling onCreate reads; renaming one
	 * without the other loses the saved value.
	 */
	@Override
	public void setIntensityThreshold(int levelIndex, boolean isDaytime) {
		if(isDaytime){
			Util.getPref(this).edit().putInt("intensityLevel", levelIndex).commit();
			intensityView.setText(intensityLevels[levelIndex]);
		}else{
			Util.getPref(this).edit().putInt("DarkIntensityLevel", levelIndex).commit();
			darkIntensityView.setText(intensityLevels[levelIndex]);
		}
		
	}

	@Override
	public void setDistanceThreshold(int levelIndex) {
		Util.getPref(this).edit().putInt("distanceLevel", levelIndex).commit();
		distanceView.setText(distanceLevels[levelIndex]);
	}

	/**
	 * Saves a count rather than an index, shown with the same suffix as in onCreate.
	 */
	@Override
	public void setTrialTimes(int times) {
		Util.getPref(this).edit().putInt("PREF_KEY_TRIAL_TIMES", times).commit();
		trialTimesView.setText(times + "次");
	}

	/**
	 * Handles only the participate switch, since the user-defined checkbox has its own listener.
	 * The saved flag shows or hides the second row.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Util.getPref(this).edit().putBoolean(
				"PREF_KEY_PARTICIPATE", isChecked).commit();
		if (isChecked) {
			rowTwo.setVisibility(View.VISIBLE);
			rowOne.setBackgroundResource(R.drawable.preference_single_item);
		} else {
			rowTwo.setVisibility(View.GONE);
			rowOne.setBackgroundResource(R.drawable.preference_single_item);
		}
	}
	
}
