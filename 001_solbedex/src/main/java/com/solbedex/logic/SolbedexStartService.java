package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyServiceReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;


/**
 * Checks Internet and Google Play Services when created, showing an alert if either is missing;
 * each start schedules the repeating broadcast.
 */
public class SolbedexStartService extends Service { 
	
	private static final String TAG = "SolbedexService";
	/**
	 * 1000 * 10 = 10 000 ms between alarms.
	 */
	private static final long REPEAT_TIME = 1000 * 10;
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
		
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		// Check if Internet present
		if (!cd.isConnectingToInternet()) { 
			// No Internet access, Display error message
			Intent mapIntent = new Intent(this, DisplayAlert.class);
			mapIntent.putExtra("title", "Internet Connection Error");
			mapIntent.putExtra("message", "Please connect to working Internet connection");
			// type 2 here and 3 below tell DisplayAlert which of the two alerts to show.
			mapIntent.putExtra("type", 2);
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mapIntent);
			return;
		}
		if (!checkPlayServices())
		{
			// No Google Play Services! Display error message
			Intent mapIntent = new Intent(this, DisplayAlert.class);
			mapIntent.putExtra("title", "Google Play Services Settings");
			mapIntent.putExtra("message", "Google Play Services are not enabled. You must install it using Google Play");
			mapIntent.putExtra("type", 3);
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mapIntent);
			return;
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
			GooglePlayServicesUtil.isUserRecoverableError(resultCode);
		    return false;  
		}
		return true;
	}
 	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId ) {
        Log.d(TAG, "Starting SolbeDex service ..."); 
        Context ctx = this;
        
		Alarmservice = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE); 
        Intent i = new Intent(ctx, SolbedexNotifyServiceReceiver.class); 
        // The receiver intent and request code 0 must match SolbedexStopService so its cancel finds
        // this alarm; FLAG_UPDATE_CURRENT reuses an existing PendingIntent instead of adding a
        // second.
        pending = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // First trigger is wall-clock now plus one second, matching the RTC_WAKEUP clock used
        // below, which also wakes the device.
        Calendar cal = Calendar.getInstance();
        // start 1 second from now
        cal.add(Calendar.SECOND, 1);
        // fetch every REPEAT_TIME milliseconds
        // InexactRepeating allows Android to optimize the energy consumption 
        Alarmservice.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
        
        // stop because now handled by AlarmManager
        this.stopSelf();
        
        return Service.START_STICKY;
    }      
    
    
}
