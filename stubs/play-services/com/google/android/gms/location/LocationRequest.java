/*
 * Stand-in for Google Play services, which no registry here serves: what LocationClient is
 * asked for. The priority chooses the device's location provider.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long mInterval = 3600000;
	private long mFastestInterval = 600000;
	private long mExpirationDuration = Long.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		// Any int is kept here; Play services reject a priority other than the four constants with
		// IllegalArgumentException.
		mPriority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		mExpirationDuration = millis;
		return this;
	}

	int getPriority() {
		return mPriority;
	}

	long getInterval() {
		return mInterval;
	}

	long getExpirationDuration() {
		return mExpirationDuration;
	}
}
