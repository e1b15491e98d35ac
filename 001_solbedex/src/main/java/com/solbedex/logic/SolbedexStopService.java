package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.service.SolbedexNotifyServiceReceiver;

public class SolbedexStopService extends Service { 
	
	private static final String TAG = "SolbedexStopService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		AlarmManager Alarmservice = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE); 
        Intent i = new Intent(getApplicationContext(), SolbedexNotifyServiceReceiver.class); 
        // Same receiver intent and request code 0 as SolbedexStartService, so this PendingIntent
        // matches and cancel removes that alarm.
        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Alarmservice.cancel(pending);
        Log.d(TAG, "Stopping SolbeDex service...");
         
        // stop the notify service too
        stopService(new Intent(this, SolbedexNotifyService.class)); 
        this.stopSelf();
        // Not sticky: the system should not restart this one-off stop request.
        return START_NOT_STICKY;
	}
	
}
