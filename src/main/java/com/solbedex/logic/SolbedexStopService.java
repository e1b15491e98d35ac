/*
 * Service that shuts the library down when it is started. It cancels the repeating broadcast that
 * SolbedexNotifyServiceReceiver receives, stops SolbedexNotifyService, and then stops itself, so
 * it does all of its work in one start command.
 */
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
		
		// cancel the alarm that triggers the notify service for regular checkins with SolbeDex
		AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent notifyIntent = new Intent(getApplicationContext(), SolbedexNotifyServiceReceiver.class);
        // AlarmManager.cancel removes only alarms whose PendingIntent is equal to this one, which
        // means the same request code 0 and an intent for the same receiver component.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pIntent);
        
        Log.i(TAG, "Stopping SolbeDex service...");
		stopService(new Intent(this, SolbedexNotifyService.class));
		
		stopSelf();
		
        // If the process is killed, the system does not restart this service.
        return Service.START_NOT_STICKY;		
	}

}
