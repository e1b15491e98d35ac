/*
 * Drives SolbeDex's indoor path under Robolectric. After a tick and an on-foot detection, the
 * library asks Android for IBeaconService. scan() builds and starts that service by hand, then
 * hands the adapter's LE scan callback one advertisement. What the library posts is read back from
 * server.beacons() and server.locations(). Each scan() consumes one started-service intent, so
 * every scan needs a fresh request for the service.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;
import com.solbedex.ibeacon.service.IBeaconService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Map;

public class IBeaconTest extends DeviceTestBase {

	/** Flags, then Apple's iBeacon data: UUID 0102...10, major 0x1234, minor 7, measured power -59. */
	private static final byte[] IBEACON = {
			0x02, 0x01, 0x06,
			0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
			0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10,
			0x12, 0x34, 0x00, 0x07, (byte) 0xc5, 0x00 };

	private ShadowBluetoothAdapter adapter() {
		return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
	}

	/** Android runs the IBeaconService that was asked for, and the radio hears one advertisement. */
	private void scan(byte[] advertisement, int rssi) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IBeaconService.class.getName(), started.getComponent().getClassName());
		// Robolectric runs no started service on its own, so the service is built from the
		// requested intent and taken through onCreate and onStartCommand, which must leave a
		// single LE scan callback on the adapter.
		Robolectric.buildService(IBeaconService.class, started).create().startCommand(0, 1);
		adapter().getSingleLeScanCallback().onLeScan(null, rssi, advertisement);
		idle();
	}

	@Before
	public void indoor() throws Exception {
		setBluetoothLe();
		SolbeDex.setIndoorLocationService("yes");
		SolbeDex.setOutdoorLocationService("no");
	}

	@Test
	public void indoorSendsTheBeaconOnceTwoReadingsAgree() throws Exception {
		tick();
		detect(DetectedActivity.ON_FOOT);
		scan(IBEACON, -70);
		assertTrue("a first reading is checked against a rescan", server.beacons().isEmpty());
		// This second scan() needs another IBeaconService start, so the first reading must have
		// requested a rescan.
		scan(IBEACON, -72);

		assertEquals(1, server.beacons().size());
		Map<String, String> checkin = server.beacons().get(0);
		assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10", checkin.get("uuid"));
		// The bytes 0x12, 0x34 read big-endian give 0x1234, which is sent as 4660; the bytes 0x00,
		// 0x07 give the minor 7.
		assertEquals("4660", checkin.get("major"));
		assertEquals("7", checkin.get("minor"));
		// The rssi comes from the second reading, -72, not from the first, -70.
		assertEquals("-72", checkin.get("rssi"));
		// The measured-power byte 0xc5 read as a signed byte is -59.
		assertEquals("-59", checkin.get("txPower"));
		assertTrue(adapter().getLeScanCallbacks().isEmpty());
	}

	@Test
	public void indoorAndOutdoorSendTheLocationWhenNoBeaconComes() throws Exception {
		// Outdoor is on alongside indoor, and with the adapter disabled no beacon can be heard, so
		// the first fix must reach the server by itself.
		SolbeDex.setOutdoorLocationService("yes");
		adapter().setEnabled(false);
		tick();
		detect(DetectedActivity.ON_FOOT);
		locate(40.4, -3.7);
		assertEquals("Bluetooth off: at once", 1, server.locations().size());

		adapter().setEnabled(true);
		tick();
		detect(DetectedActivity.ON_FOOT);
		// Seven seconds pass on the main looper with no advertisement heard; the next fix must
		// still be sent, and no beacon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		locate(51.5, -0.12);

		assertEquals(2, server.locations().size());
		assertEquals("51.5", server.locations().get(1).get("latitude"));
		assertTrue(server.beacons().isEmpty());
	}

	@Test
	public void advertisementThatIsNoIBeaconSendsNothing() throws Exception {
		byte[] other = IBEACON.clone();
		// Index 5 holds 0x4c, the first byte after the 0xff data type, so the company code no
		// longer matches the iBeacon one.
		other[5] = 0x06; // another maker's data
		tick();
		detect(DetectedActivity.ON_FOOT);
		scan(other, -70);

		assertFalse("still scanning", adapter().getLeScanCallbacks().isEmpty());
		assertTrue(server.beacons().isEmpty());
	}
}
