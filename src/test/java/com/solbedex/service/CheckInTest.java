/*
 * Drives single check-ins with tick, detect and locate from DeviceTestBase and reads what reached
 * the server. A location is sent only after a detected activity that passes the filter, and only
 * while the notify service runs. For that reason each test chains the steps in that order.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;

import org.junit.Test;

import java.util.Map;

public class CheckInTest extends DeviceTestBase {

	@Test
	public void outdoorTickSendsTheLocationToTheServer() throws Exception {
		SolbeDex.setApiKey("key-42");
		SolbeDex.setTags("coffee,books");
		tick();
		// This broadcast has the right action and extra but is global; the service listens only
		// through LocalBroadcastManager, so the next location sends nothing.
		app.sendBroadcast(new Intent("com.solbedex.activity.detected").putExtra("activityName", "on_foot"));
		idle();
		locate(48.85, 2.35);
		assertTrue("another app's broadcast is no detection", server.locations().isEmpty());
		detect(DetectedActivity.ON_FOOT);
		locate(48.8566, 2.3522);

		assertEquals(1, server.locations().size());
		Map<String, String> checkin = server.locations().get(0);
		// Coordinates reach the server as the decimal text of the doubles.
		assertEquals("48.8566", checkin.get("latitude"));
		assertEquals("2.3522", checkin.get("longitude"));
		assertEquals("key-42", checkin.get("business_key"));
		assertEquals("coffee,books", checkin.get("tags"));
		assertEquals("a fix as old as the last known one", "0.0", checkin.get("speed"));
		// The last position sent is also saved in preferences under latitude and longitude.
		assertEquals("48.8566", app.getSharedPreferences("SolbeDexPrefs", 0).getString("latitude", null));
		assertEquals("2.3522", app.getSharedPreferences("SolbeDexPrefs", 0).getString("longitude", null));
	}

	@Test
	public void filteredActivityLowBatteryOrChargingSendNothing() throws Exception {
		SolbeDex.setMotionFilter("walking");
		SolbedexNotifyService service = tick();
		// With the filter set to walking, a still user ends the check-in.
		detect(DetectedActivity.STILL);
		assertTrue("the service stops", shadowOf(service).isStoppedBySelf());

		// A level of 5 of 100 while discharging ends the tick at once, and charging at 90 ends it
		// too.
		setBattery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertTrue(shadowOf(tick()).isStoppedBySelf());

		setBattery(90, BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue(shadowOf(tick()).isStoppedBySelf());

		// Every service has stopped and been destroyed by idle, so nothing is left to send this
		// position.
		locate(1, 2);
		assertTrue(server.locations().isEmpty());
	}

	@Test
	public void neitherIndoorNorOutdoorStopsTheService() {
		// With both location kinds turned off there is nothing to do, and the service stops at
		// once.
		SolbeDex.setIndoorLocationService("no");
		SolbeDex.setOutdoorLocationService("no");
		SolbedexNotifyService service = tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withoutPlayServicesNoActivityRecognitionIsAsked() throws Exception {
		setPlayServices(false);
		tick();
		// No PendingIntent was handed to Play services and no local receiver waits for an
		// activity, so no send can start.
		assertNull(activityUpdates());
		assertFalse(listensForActivity());
		locate(1, 2);
		assertTrue(server.locations().isEmpty());
	}
}
