/*
 * Stand-in for Google Play services, which no registry here serves: activity recognition. The
 * PendingIntent it is given is kept, device-wide as Play services keep it, until it is removed;
 * delivering a detected activity to it is the device's part, played by a test or the example.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class ActivityRecognitionClient extends PlayServicesClient {

	private static final Set<PendingIntent> sRequested = new HashSet<PendingIntent>();

	public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		// The interval is ignored here; Play services take it as the wished delivery rate.
		sRequested.add(callbackIntent);
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		sRequested.remove(callbackIntent);
	}
}
