/*
 * Play services deliver each activity update to this IntentService as an intent. It keeps only the
 * most probable activity, maps its type to a name, and sends that name as the activityName extra
 * of a local broadcast. Only receivers registered with this process's LocalBroadcastManager get
 * the broadcast; a system-wide broadcast with the same action starts no check-in, as CheckInTest
 * shows.
 */
package com.solbedex.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives Play services' activity updates and broadcasts the most probable activity, named as
 * the motion filter spells it, to SolbedexNotifyService.
 */
public class ActivityRecognitionIntentService extends IntentService {

	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents without a recognition result, such as a plain start, are ignored.
		if (ActivityRecognitionResult.hasResult(intent)) {
			DetectedActivity mostProbable = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
			Intent detected = new Intent("com.solbedex.activity.detected");
			detected.putExtra("activityName", getNameFromType(mostProbable.getType()));
			LocalBroadcastManager.getInstance(this).sendBroadcast(detected);
		}
	}

	private static String getNameFromType(int activityType) {
		switch (activityType) {
		case DetectedActivity.IN_VEHICLE:
			return "in_vehicle";
		case DetectedActivity.ON_BICYCLE:
			return "on_bicycle";
		case DetectedActivity.ON_FOOT:
			return "on_foot";
		case DetectedActivity.STILL:
			return "still";
		case DetectedActivity.TILTING:
			return "tilting";
		default:
			// Any type not listed, including Play services' own UNKNOWN, becomes unknown.
			return "unknown";
		}
	}
}
