package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyServiceReceiver;
import com.solbedex.utils.ReadProperties;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;

public class SolbedexStartService extends Service{
	// Global Variables
	
	private static final String TAG = "SolbedexStartService";
	/**
	 * Holds milliseconds, not seconds. onCreate sets it, and onStartCommand uses it as the alarm's
	 * repeat interval.
	 */
	private static long updateIntervalSeconds;
	private static final String VERSION = "2.3";
	
	// Alarm manager Service
	public AlarmManager Alarmservice = null;
	
	// Pending intent 
	public static PendingIntent pending = null;
	
	public void onCreate() {
		super.onCreate();
		
		// Check whether Internet connection available
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		if ( ! cd.isConnectingToInternet()) {
			Log.e(TAG,"No working Internet connection...");
			return;
		}
		
		// Check whether Play services available
		if (! checkPlayServices()) {
			Log.e(TAG, "Google Play Services are not enabled...");
			return;
		}
		
		// Get delay interval in milliseconds
		if (Integer.parseInt(ReadProperties.readProperties(getApplicationContext(), "updateIntervalSeconds")) < 60) {
			// Min Time updates every 30 seconds by default
			updateIntervalSeconds = 30000;
		}
		else {
			// A configured value under 60 falls back to 30000 ms. Otherwise seconds become
			// milliseconds, so 120 gives 120000. A non-numeric value makes parseInt throw.
			updateIntervalSeconds = Integer.parseInt(ReadProperties.readProperties(getApplicationContext(), "updateIntervalSeconds")) * 1000;
		}
	
		
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	// Google Play Services availability
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				return false;
			}
			else {
				return false;
			}
		}		
		return true;
	}
	
	// This method is called by another applications or by itself
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"Starting SolbeDex service ...");
		
	    Context context = this;
	    String dev_mode = ReadProperties.readProperties(context, "dev_mode");
	    // Only the exact string "yes" turns dev mode on, and here it only changes logging.
	    if (dev_mode.equals("yes")) {
	    	Log.i(TAG, "Dev Mode is ON" );
	    }
	    else {
	    	Log.i(TAG, "Dev Mode is OFF" );
	    }
	    	
	    
	    // Print SDK Version
	    Log.i(TAG, "Android SDK Version: " + VERSION);
		
		
	    // getting the alarm manager 
		Alarmservice = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		
		// Setting up the intent
		Intent i = new Intent(context, SolbedexNotifyServiceReceiver.class);
				
		// Getting the pending intent
		pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
	    // Getting current time and add the seconds in it 
	    Calendar cal = Calendar.getInstance();
	    // The first alarm is due about one second from now. Request code 0 with
	    // FLAG_UPDATE_CURRENT gives the same PendingIntent on every start, so each call replaces
	    // the earlier alarm instead of adding another.
	    cal.add(Calendar.SECOND, 1);
	
	    // Starting alarm service
	    Alarmservice.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), updateIntervalSeconds, pending);
	    
	    
	    
	    // Stop the service itself
	    stopSelf();
		
	      // The alarm keeps firing after stopSelf, because AlarmManager holds the PendingIntent.
	      return START_STICKY;
		
	}
	

}
