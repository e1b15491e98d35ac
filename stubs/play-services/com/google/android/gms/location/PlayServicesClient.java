/*
 * Stand-in for Google Play services, which no registry here serves: what the old clients share.
 * A client connects only when Play services are available on the device and then calls
 * onConnected, else onConnectionFailed with no resolution; both come later, on the main thread.
 * Like the real clients, disconnect does not call onDisconnected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

abstract class PlayServicesClient implements GooglePlayServicesClient {

	final Context mContext;
	final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private boolean mConnected;

	PlayServicesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	@Override
	public void connect() {
		final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result == ConnectionResult.SUCCESS) {
					mConnected = true;
					mCallbacks.onConnected(null);
				} else {
					mFailedListener.onConnectionFailed(new ConnectionResult(result, null));
				}
			}
		});
	}

	@Override
	public void disconnect() {
		mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}
}
