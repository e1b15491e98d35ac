/*
 * Stand-in for Google Play services, which no registry here serves: one activity that the
 * device may be in, with its confidence from 0 to 100.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {

	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;

	private final int mType;
	private final int mConfidence;

	public DetectedActivity(int type, int confidence) {
		mType = type;
		mConfidence = confidence;
	}

	public int getType() {
		return mType;
	}

	public int getConfidence() {
		return mConfidence;
	}
}
