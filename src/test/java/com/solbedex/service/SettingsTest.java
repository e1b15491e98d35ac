/*
 * Checks, from outside the library, what SolbeDex's setters change: the alarm interval, which
 * service an alarm, a boot broadcast or a detection starts, and what reaches the server.
 * Robolectric starts no service itself, so helpers take the next started-service intent off its
 * queue. Each read removes that intent, so every check sees only what was started since the
 * previous one.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;
import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.logic.SolbedexStartService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Locale;

/** The setters' effect on the services; the API key, tags and motion filter are in CheckInTest. */
public class SettingsTest extends DeviceTestBase {

	/**
	 * Calls start(), then runs the SolbedexStartService that start() requested through onCreate
	 * and onStartCommand, since Robolectric would not; the interval is read off the next alarm on
	 * the shadow AlarmManager.
	 */
	private long alarmInterval() {
		SolbeDex.start();
		Robolectric.buildService(SolbedexStartService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs();
	}

	private String startedService() {
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	/**
	 * Shifts a copy so the caller's now stays put, and prints 24-hour HH:mm with ASCII digits; for
	 * example, 23:58 plus 5 minutes gives 00:03.
	 */
	private static String time(Calendar now, int minutes) {
		Calendar at = (Calendar) now.clone();
		at.add(Calendar.MINUTE, minutes);
		return String.format(Locale.ROOT, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
	}

	@Test
	public void settersChangeWhatTheServicesDo() throws Exception {
		SolbeDex.setUpdateInterval("120");
		assertEquals(120000, alarmInterval());
		SolbeDex.setUpdateInterval("20");
		// A setting of 20, under 60 seconds, yields 30000 ms rather than 20000.
		assertEquals("under 60 s", 30000, alarmInterval());

		setBattery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		SolbeDex.setDevMode("yes");
		tick();
		// The battery is at level 5 and discharging; with dev mode on, the tick must still make
		// the library listen for activity.
		assertTrue("dev mode passes the battery gate", listensForActivity());

		setBluetoothLe();
		SolbeDex.setIndoorLocationService("yes");
		SolbeDex.setOutdoorLocationService("no");
		detect(DetectedActivity.ON_FOOT);
		assertEquals(IBeaconService.class.getName(), startedService());
	}

	@Test
	public void alarmTickInsideTheSilenceWindowStartsNoNotifyService() {
		Calendar now = Calendar.getInstance();
		Intent alarm = new Intent(app, SolbedexNotifyServiceReceiver.class);
		// Now lies inside a window from 5 minutes back to 5 ahead; at 23:58 that window is 23:53
		// to 00:03, which wraps past midnight.
		SolbeDex.setSilenceTimeStart(time(now, -5));
		SolbeDex.setSilenceTimeStop(time(now, 5));
		new SolbedexNotifyServiceReceiver().onReceive(app, alarm);
		assertNull(startedService());

		// A window from 5 to 10 minutes ahead leaves now outside, so the same alarm starts the
		// notify service.
		SolbeDex.setSilenceTimeStart(time(now, 5));
		SolbeDex.setSilenceTimeStop(time(now, 10));
		new SolbedexNotifyServiceReceiver().onReceive(app, alarm);
		assertEquals(SolbedexNotifyService.class.getName(), startedService());
	}

	@Test
	public void silenceWindowMayPassMidnight() {
		SolbeDex.setSilenceTimeStart("22:00");
		SolbeDex.setSilenceTimeStop("06:30");
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 23);
		// Hour 23 keeps the current minute, and every such minute is after the 22:00 start.
		assertTrue(SolbedexNotifyServiceReceiver.isSilenceTime(app, at));
		at.set(Calendar.HOUR_OF_DAY, 6);
		at.set(Calendar.MINUTE, 29);
		assertTrue(SolbedexNotifyServiceReceiver.isSilenceTime(app, at));
		at.set(Calendar.MINUTE, 30);
		// 06:29 is still silent but 06:30 is not, so the stop time itself lies outside the window.
		assertFalse(SolbedexNotifyServiceReceiver.isSilenceTime(app, at));
	}

	@Test
	public void rebootRestartsSolbeDexOnlyWhenAsked() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app.sendBroadcast(boot);
		idle();
		assertNull(startedService());

		SolbeDex.setReboot(false);
		app.sendBroadcast(boot);
		idle();
		assertNull(startedService());

		SolbeDex.setReboot(true);
		app.sendBroadcast(boot);
		idle();
		assertEquals(SolbedexStartService.class.getName(), startedService());
	}

	@Test
	public void motionFilterShorterThanFiveCharactersFallsBackToOnFoot() throws Exception {
		// With the filter set to x, the in-vehicle fix at 10, 20 must not be sent, while the
		// on-foot fix after a new tick must be.
		SolbeDex.setMotionFilter("x");
		tick();
		detect(DetectedActivity.IN_VEHICLE);
		locate(10, 20);
		assertTrue(server.locations().isEmpty());

		tick();
		detect(DetectedActivity.ON_FOOT);
		locate(10, 20);
		assertEquals(1, server.locations().size());
	}
}
