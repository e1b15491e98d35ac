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


/**
 * Checks Internet and Google Play Services when created, showing an alert if either is missing;
 * otherwise each start schedules the repeating broadcast.
 */
public class SolbedexStartService extends Service{
	// Global Variables
	
	private static final String TAG = "SolbedexStartService";
	/**
	 * 1000 * 10 = 10 000 ms between alarms.
	 */
	private static final long REPEAT_TIME = 1000 * 10;
	/**
	 * onCreate sets it once both checks pass, and onStartCommand uses it as the alarm's repeat
	 * interval; while it is zero no alarm is scheduled.
	 */
	private long updateIntervalMillis;
	private static final String VERSION = "2.3";
	
	// Alarm manager Service
	public AlarmManager Alarmservice = null;
	
	/**
	 * Static so the most recent scheduled PendingIntent stays reachable after this service stops.
	 */
	public static PendingIntent pending = null;
	public void toto()
	{
		
		
	}
	@Override   
	public void onCreate() {
		super.onCreate();
		
		// Check whether Internet connection available
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		if ( ! cd.isConnectingToInternet()) {
			Log.e(TAG,"No working Internet connection...");
			// No Internet access, Display error message
			Intent mapIntent = new Intent(this, DisplayAlert.class);
			mapIntent.putExtra("title", "Internet Connection Error");
			mapIntent.putExtra("message", "Please connect to working Internet connection");
			mapIntent.putExtra("type", DisplayAlert.TYPE_INTERNET);
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mapIntent);
			return;
		}
		
		// Check whether Play services available
		if (! checkPlayServices()) {
			Log.e(TAG, "Google Play Services are not enabled...");
			// No Google Play Services! Display error message
			Intent mapIntent = new Intent(this, DisplayAlert.class);
			mapIntent.putExtra("title", "Google Play Services Settings");
			mapIntent.putExtra("message", "Google Play Services are not enabled. You must install it using Google Play");
			mapIntent.putExtra("type", DisplayAlert.TYPE_PLAY_SERVICES);
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mapIntent);
			return;
		}
		
		// Get delay interval in milliseconds
		if (Integer.parseInt(ReadProperties.readProperties(getApplicationContext(), "updateIntervalSeconds")) < 60) {
			// Min Time updates every 30 seconds by default
			updateIntervalMillis = 30000;
		}
		else {
			// A configured value under 60 falls back to 30000 ms. Otherwise seconds become
			// milliseconds, so 120 gives 120000. A non-numeric value makes parseInt throw.
			updateIntervalMillis = Integer.parseInt(ReadProperties.readProperties(getApplicationContext(), "updateIntervalSeconds")) * 1000;
		}
	
		
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * True only when Google Play Services report SUCCESS.
	 */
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
		
	    String dev_mode = ReadProperties.readProperties(this, "dev_mode");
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
		Alarmservice = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
		
		// Setting up the intent
		Intent i = new Intent(this, SolbedexNotifyServiceReceiver.class);
				
        // The receiver intent and request code 0 must match SolbedexStopService so its cancel finds
        // this alarm; FLAG_UPDATE_CURRENT reuses an existing PendingIntent instead of adding a
        // second.
		pending = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
	    // Getting current time and add the seconds in it 
	    Calendar cal = Calendar.getInstance();
	    // The first alarm is due about one second from now. Request code 0 with
	    // FLAG_UPDATE_CURRENT gives the same PendingIntent on every start, so each call replaces
	    // the earlier alarm instead of adding another.
	    cal.add(Calendar.SECOND, 1);
	
        // InexactRepeating allows Android to optimize the energy consumption 
	    // Starting alarm service
	    if (updateIntervalMillis > 0) {
	    	Alarmservice.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), updateIntervalMillis, pending);
	    }
	    
	    
	    
	    // Stop the service itself
	    stopSelf();
		
	      // The alarm keeps firing after stopSelf, because AlarmManager holds the PendingIntent.
	      return START_STICKY;
		
	}
	

}
