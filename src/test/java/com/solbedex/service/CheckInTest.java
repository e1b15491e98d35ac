package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		detect(DetectedActivity.ON_FOOT);
		locate(48.8566, 2.3522);

		assertEquals(1, server.locations().size());
		Map<String, String> checkin = server.locations().get(0);
		assertEquals("48.8566", checkin.get("latitude"));
		assertEquals("2.3522", checkin.get("longitude"));
		assertEquals("key-42", checkin.get("business_key"));
		assertEquals("coffee,books", checkin.get("tags"));
		assertEquals("48.8566", app.getSharedPreferences("SolbeDexPrefs", 0).getString("latitude", null));
		assertEquals("2.3522", app.getSharedPreferences("SolbeDexPrefs", 0).getString("longitude", null));
	}

	@Test
	public void filteredActivityLowBatteryOrChargingSendNothing() throws Exception {
		SolbeDex.setMotionFilter("walking");
		tick();
		detect(DetectedActivity.STILL);
		assertFalse("the service winds down", listensForActivity());

		setBattery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		tick();
		assertFalse(listensForActivity());

		setBattery(90, BatteryManager.BATTERY_STATUS_CHARGING);
		tick();
		assertFalse(listensForActivity());

		locate(1, 2);
		assertTrue(server.locations().isEmpty());
	}

	@Test
	public void neitherIndoorNorOutdoorStopsTheService() {
		SolbeDex.setIndoorLocationService("no");
		SolbeDex.setOutdoorLocationService("no");
		SolbedexNotifyService service = tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withoutPlayServicesNoActivityRecognitionIsAsked() {
		setPlayServices(false);
		tick();
		assertNull(activityUpdates());
		assertFalse(listensForActivity());
		locate(1, 2);
		assertTrue(server.locations().isEmpty());
	}
}
