/*
 * Stand-in for Google Play services, which no registry here serves: the fused location client,
 * answered from Android's LocationManager. The request's priority chooses the provider; updates
 * stop when the request expires or are removed.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationClient extends PlayServicesClient {

	private final LocationManager mLocationManager;
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest fix that any enabled provider holds, or null. */
	public Location getLastLocation() {
		Location last = null;
		for (String provider : mLocationManager.getProviders(true)) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		return last;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mListeners.put(listener, forward);
		// Only the interval reaches the provider; the request's fastest interval is dropped here,
		// while Play services honour it.
		mLocationManager.requestLocationUpdates(provider(request.getPriority()), request.getInterval(), 0, forward, Looper.getMainLooper());
		if (request.getExpirationDuration() != Long.MAX_VALUE) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removeLocationUpdates(listener);
				}
			}, request.getExpirationDuration());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mLocationManager.removeUpdates(forward);
		}
	}

	/**
	 * One provider is chosen per priority, with low power falling to network, where Play services
	 * fuse several sources.
	 */
	private static String provider(int priority) {
		switch (priority) {
		case LocationRequest.PRIORITY_HIGH_ACCURACY:
			return LocationManager.GPS_PROVIDER;
		case LocationRequest.PRIORITY_NO_POWER:
			return LocationManager.PASSIVE_PROVIDER;
		default:
			return LocationManager.NETWORK_PROVIDER;
		}
	}
}
