/*
 * Gives app code one entry point to the background service: setters save values into the private
 * SharedPreferences file "galvovia.service", and the Start methods send action intents to
 * GalvoviaService, which passes them to its worker thread. All fields are static, so each new
 * instance replaces the context and preferences used by every instance, and one must be
 * constructed before any other call.
 */
package com.example.galvovia.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MhPush {

	/**
	 * Static and overwritten by each constructor call; methods called before any construction find
	 * these null.
	 */
	private static SharedPreferences pref_;
	private static SharedPreferences.Editor prefEdit_;
	private static Context context_;
	
	/**
	 * Must match the constants in GalvoviaService exactly, or the service ignores the intent.
	 */
	private final static String ACTION_START = "galvovia.start";
    private final static String ACTION_LOCATION = "galvovia.location";
    private final static String ACTION_AUTHENTICATION = "galvovia.authentication";
    private final static String ACTION_ORGANIZATION = "galvovia.organization";
    private final static String ACTION_DUMP = "galvovia.dump.upload";

	public MhPush(Context context) {
		context_ = context;
		pref_ = context_.getSharedPreferences("galvovia.service", Context.MODE_PRIVATE);
		prefEdit_ = pref_.edit();		
	}
	
	public void SetGuid(String guid){
		// commit writes synchronously before returning, so the service can read the value as soon
		// as this method ends.
		prefEdit_.putString("guid", guid);
		prefEdit_.commit();
	}
	
	public void SetLocation(String prov, String city, String addr){
		prefEdit_.putString("province", prov);
		prefEdit_.putString("city", city);
		prefEdit_.putString("country", addr);
		prefEdit_.commit();
	}
	
	public void SetPosition(float longitude, float latitude){
		prefEdit_.putFloat("longitude", longitude);
		prefEdit_.putFloat("latitude", latitude);
		prefEdit_.commit();
	}
	
	public void SetPasswd(String passwd){
		prefEdit_.putString("password", passwd);
		prefEdit_.commit();
	}
	
	public void SetVersion(String version){
		prefEdit_.putString("upgrade", version);
		prefEdit_.commit();
	}
	
	public void Start(){
		// startService creates the service if needed, so onCreate starts the worker thread before
		// this action is dispatched.
		Intent intent = new Intent(context_, GalvoviaService.class);
		intent.setAction(ACTION_START);
		context_.startService(intent);
	}
	
	public void Stop(){
		Intent intent = new Intent(context_, GalvoviaService.class);
		// No action is needed to stop; onDestroy cancels the heartbeat alarm and quits the worker
		// thread.
		context_.stopService(intent);
	}
	
	public void StartUploadLocation(){
		Intent intent = new Intent(context_, GalvoviaService.class);
		intent.setAction(ACTION_LOCATION);
		context_.startService(intent);
	}
	
	public void StartAuthentication(){
		Intent intent = new Intent(context_, GalvoviaService.class);
		intent.setAction(ACTION_AUTHENTICATION);
		context_.startService(intent);
	}
	
	public void StartQueryOrganization(){
		Intent intent = new Intent(context_, GalvoviaService.class);
		intent.setAction(ACTION_ORGANIZATION);
		context_.startService(intent);
	}
	
	public void StartDumpUpload(){
	    Intent intent = new Intent(context_, GalvoviaService.class);
	    intent.setAction(ACTION_DUMP);
	    context_.startService(intent);      
	}
}
