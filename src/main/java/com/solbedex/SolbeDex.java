/*
 * Static front for the library. It keeps one Context, starts or stops background services by
 * sending intents, and writes settings into a private SharedPreferences file named by PREF. init
 * must run before any other method, because every method uses mCtx and would throw
 * NullPointerException while it is null. Each setter saves one key with apply, so the value is
 * seen in memory at once and written to disk in the background. Every value is stored as a string,
 * including the reboot flag.
 */
package com.solbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solbedex.logic.SolbedexStartService;
import com.solbedex.logic.SolbedexStopService;

public class SolbeDex extends Activity {

	/**
	 * Name of the preferences file that every setter writes to; any reader must open this same
	 * name to see the values.
	 */
	private static final String PREF = "SolbeDexPrefs";
	
	/**
	 * Keys in the preferences file; both the setters and any reader must use the same strings.
	 */
	public final static String SETTINGS_SILENCE_START = "silence_start";
	public final static String SETTINGS_SILENCE_STOP = "silence_stop";
	/**
	* SolbeDex API key (string)
	*/
	public final static String SETTINGS_API_KEY = "business_key";
	public final static String SETTINGS_MOTION = "motion_filter";
	public final static String SETTINGS_INTERVAL = "updateIntervalSeconds";
	public final static String SETTINGS_INDOOR = "indoor";
	public final static String SETTINGS_OUTDOOR = "outdoor";
	public final static String SETTINGS_MODE = "dev_mode";
	public final static String SETTING_TAGS = "tags";
	public final static String SETTINGS_REBOOT = "reboot";

	
	/**
	 * Set only by init and kept for the life of the process; an application context avoids holding
	 * on to a short-lived Activity.
	 */
	private static Context mCtx;
	
	/**
	 * Must be called before start, stop or any setter.
	 */
	public static void init(Context ctx) {
		
		SolbeDex.mCtx = ctx;
	}
	
	/**
	 * Sends an intent to start SolbedexStartService; nothing is started here directly.
	 */
	public static void start() {
		
		mCtx.startService(new Intent(mCtx, SolbedexStartService.class));
	}
	/**
	 * Stopping is also a service start: SolbedexStopService cancels the check-in alarm and stops
	 * the notify service.
	 */
	public static void stop() {
		
		mCtx.startService(new Intent(mCtx, SolbedexStopService.class));
	}
		
	public static void setApiKey(String apikey) {
		
        // MODE_PRIVATE is inherited from Context through Activity, so it needs no class prefix
        // inside this class.
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_API_KEY, apikey);
        editor.apply();		
	}
	public static void setSilenceTimeStart(String silenceStart) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_SILENCE_START, silenceStart);
        editor.apply();		
	}
	public static void setSilenceTimeStop(String silenceStop) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_SILENCE_STOP, silenceStop);
        editor.apply();		
	}	
	public static void setTags(String tags) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTING_TAGS, tags);
        editor.apply();		
	}
	public static void setReboot(boolean reboot) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    // The flag is saved as the string "true" or "false", so a reader must use getString for
	    // this key, not getBoolean.
	    editor.putString(SETTINGS_REBOOT, String.valueOf(reboot));
        editor.apply();		
	}
	public static void setMotionFilter(String motion) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_MOTION, motion);
        editor.apply();		
	}
	public static void setDevMode(String mode) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_MODE, mode);
        editor.apply();		
	}

	public static void setUpdateInterval(String interval) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_INTERVAL, interval);
        editor.apply();		
	}
	public static void setIndoorLocationService(String locationProvider) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_INDOOR, locationProvider);
        editor.apply();		
	}
	public static void setOutdoorLocationService(String locationProvider) {
		
        SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString(SETTINGS_OUTDOOR, locationProvider);
        editor.apply();		
	}	
}
