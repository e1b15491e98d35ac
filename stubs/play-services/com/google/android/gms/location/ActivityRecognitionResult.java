/*
 * Stand-in for Google Play services, which no registry here serves: the activities detected at
 * one moment, as delivered in the extras of an activity-recognition PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

	public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

	private final List<DetectedActivity> mProbableActivities;

	public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
		mProbableActivities = probableActivities;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		// The result is a Serializable extra here, while Play services store it as a Parcelable.
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
	}

	/** The activity with the highest confidence. */
	public DetectedActivity getMostProbableActivity() {
		DetectedActivity most = null;
		for (DetectedActivity activity : mProbableActivities) {
			if (most == null || activity.getConfidence() > most.getConfidence()) {
				most = activity;
			}
		}
		return most;
	}
}
