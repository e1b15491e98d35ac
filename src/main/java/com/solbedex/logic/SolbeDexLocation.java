package com.solbedex.logic;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Timer;

/**
 * This contains location info that is managed by Google Play Services
 * 
 */
public class SolbeDexLocation extends FragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,  GooglePlayServicesClient.OnConnectionFailedListener {

	private static final float MIN_MOTION_SPEED = 0.0002f;
	private static final float MAX_MOTION_SPEED = 0.005f;
	private static final String TAG = "SolbeDexLocation";
	/**
	 * Static, so all instances share one client and one request; each init call replaces both.
	 */
	private static LocationClient mLocationClient = null;
	private static LocationRequest mLocationRequest = null;

	// Request code for resolving Google Play services connection failures
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;
	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 2;
	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	// Exp duration 
	private static final long EXP_DURATION = 5000;
	
	Timer timer1;
	LocationResult locationResult = null;
	public Context mContext;
	private boolean useGPS;
	Location mCurrentLocation = null;

	/**
	 * Receives a single fix. Speed is in metres per millisecond, or zero when no earlier fix was
	 * known or it has the same time.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location, float accuracy, float speed, boolean isUseGps);
	}
	 
	/**
	 * Only starts the connection; the fix arrives later through onConnected and the listener, so
	 * true means the request was sent, not that a location exists.
	 */
	public boolean init(Context ctx, LocationResult result)  throws InterruptedException {
		mContext = ctx;
		locationResult = result;
		mLocationClient = new LocationClient(mContext, this, this); 

	    // Create the LocationRequest object
	    mLocationRequest = LocationRequest.create();
	    // Updates every 2000 ms, never faster than 1000 ms, and the request expires 5000 ms after
	    // it is made even if no fix arrived.
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	    mLocationRequest.setInterval(UPDATE_INTERVAL);
	    mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
	    mLocationRequest.setExpirationDuration(EXP_DURATION);
	    
	    mLocationClient.connect();
	    return true;
	}	
	
	public LocationListener solbeDexLocationListener = new LocationListener() 
	{		
	    @Override
		public void onLocationChanged(Location location) {
			// only a single update is needed: stop receiving location updates
			if (mLocationClient.isConnected())
			{
				// Guarded by isConnected because the client may already be disconnected when a
				// late update arrives.
				mLocationClient.removeLocationUpdates(solbeDexLocationListener);
				mLocationClient.disconnect();
			}
			 
			float motionSpeed=0;
			float distance=0;
			float timedelta=0;
			
			// mCurrentLocation is the last known fix read on connect; it can be null, or as old as
			// this fix, leaving speed at zero.
			if (mCurrentLocation != null && location.getTime() != mCurrentLocation.getTime())
			{
				distance = mCurrentLocation.distanceTo(location);
				timedelta=(location.getTime()-mCurrentLocation.getTime()); 
				// Example: 10 m between fixes 2000 ms apart gives 0.005.
				motionSpeed= distance/timedelta; 
			}
			
			locationResult.gotLocation(location, location.getAccuracy(), motionSpeed, useGPS);
		    // Dropped after the first fix so this object reports a single result.
		    solbeDexLocationListener = null;
		}

		public void onProviderDisabled(String provider) {
			 
		}

		public void onProviderEnabled(String provider) {
			 
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			 
		}
	};

	/**
	 * Google Play Services
	 */
	@Override
	public void onConnected(Bundle arg0) {
		// Read before requesting updates so the first update has an earlier fix to compare
		// against.
		mCurrentLocation = mLocationClient.getLastLocation();
		mLocationClient.requestLocationUpdates(mLocationRequest, solbeDexLocationListener);
	}

	@Override
	public void onDisconnected() {
		solbeDexLocationListener = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Google Play services can resolve some errors it detects. If the error has a resolution, try sending an Intent to start a Google Play services activity that can resolve error.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult .startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
				//Thrown if Google Play services canceled the original PendingIntent
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "No resolution is available");
			// If no resolution is available, stop location updates and disconnect
			if (mLocationClient.isConnected()) {
				mLocationClient.removeLocationUpdates(solbeDexLocationListener);
				mLocationClient.disconnect();
			}
			solbeDexLocationListener = null;
		} 
	}     
}
