/*
 * Each start gets the device's Bluetooth adapter and starts an LE scan whose callback parses every
 * scan record with IBeacon.fromScanData. Only the callback stops the scan, on the first record
 * that parses.
 */
package com.solbedex.ibeacon.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solbedex.ibeacon.IBeacon;

/**
 * Scans Bluetooth LE until it reads an iBeacon, broadcasts it within this app as
 * "com.solbedex.ibeacon.detected" with the extra "iBeacon", then stops scanning. Other advertisements are passed over.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class IBeaconService extends Service {

	private static final String TAG = "IBeaconService";
	private BluetoothAdapter mBluetoothAdapter;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);
			if (iBeacon != null) {
				Log.d(TAG, "iBeacon " + iBeacon.getProximityUuid() + " rssi " + rssi);
				// Here, this is the callback itself, the same object passed to startLeScan, which
				// the adapter needs in order to end that scan.
				mBluetoothAdapter.stopLeScan(this);
				LocalBroadcastManager.getInstance(IBeaconService.this).sendBroadcast(new Intent("com.solbedex.ibeacon.detected").putExtra("iBeacon", iBeacon));
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The adapter is kept in a field because the callback needs the same adapter to stop the
		// scan.
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		// Because the service is not sticky, Android does not restart it if the process is killed
		// mid-scan, so no scan resumes until the next start.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
