/*
 * Runs a whole SolbeDex session as a host app would, then plays Android's and Play services' part
 * by hand and prints what each step produced. Each getNextStartedService or getNextStartedActivity
 * call takes the oldest intent queued so far, so the steps must stay in this order. A location
 * reaches the server only after the notify service has run and an activity has been detected.
 */
package com.solbedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;
import com.solbedex.logic.SolbedexStartService;
import com.solbedex.logic.SolbedexStopService;
import com.solbedex.service.DeviceTestBase;
import com.solbedex.service.SolbedexNotifyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A host app that embeds SolbeDex, run under Robolectric on a device with a network and Play
 * services, with the SolbeDex server stand-in on this machine. The host calls init, a few
 * setters and start; Android's, Play services' and the user's parts follow as they would on a
 * phone. Run: mvn -q test -Dtest=SolbeDexExample
 */
public class SolbeDexExample extends DeviceTestBase {

	@Test
	public void hostApp() throws Exception {
		// The host app's part
		SolbeDex.init(app);
		// The key is sent with each check-in as business_key and the tags as tags, as CheckInTest
		// asserts.
		SolbeDex.setApiKey("demo-business-key");
		SolbeDex.setTags("coffee,books");
		// The interval is passed as text. Without this call the alarm repeats every 60000 ms, so
		// the interval printed below shows what this value became.
		SolbeDex.setUpdateInterval("120");
		SolbeDex.start();

		// Android runs the service that start asked for
		Robolectric.buildService(SolbedexStartService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// An alert activity is started only when the network or Play services are missing, so on
		// this device the line prints none.
		Intent alert = shadowOf(app).getNextStartedActivity();
		System.out.println("Alert: " + (alert == null ? "none" : alert.getStringExtra("title")));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Unlike get, peek leaves the alarm scheduled, so it can still be fired and is still there
		// for stop to cancel.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		System.out.println("Alarm: " + (alarm.getType() == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.getType())
				+ ", every " + alarm.getIntervalMs() + " ms, to " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());

		// The alarm fires; Android runs the notify service that its receiver starts
		alarms.fireAlarm(alarm);
		idle();
		Intent notify = shadowOf(app).getNextStartedService();
		// This service is built here rather than through tick, so it is not in DeviceTestBase's
		// running list and idle never destroys it.
		Robolectric.buildService(SolbedexNotifyService.class, notify).create().get().onStartCommand(notify, 0, 1);
		idle();

		// Play services see the user walking; the device gets a location fix
		detect(DetectedActivity.ON_FOOT);
		locate(48.8584, 2.2945);
		System.out.println("Server received: " + server.locations());

		// The host app stops SolbeDex
		SolbeDex.stop();
		// Like start, stop only queues a service; running it cancels the check-in alarm, so the
		// next line prints 0.
		Robolectric.buildService(SolbedexStopService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("Alarms after stop: " + alarms.getScheduledAlarms().size());
	}
}
