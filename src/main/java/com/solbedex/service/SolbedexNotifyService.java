/*
 * Runs a short, one-shot pass that decides whether to report the device's position to a server,
 * and then stops itself. Each start checks the battery state and the indoor/outdoor properties,
 * connects to activity recognition and arms a timeout. An activity broadcast that matches the
 * motion filter then triggers an iBeacon scan, a location fix, or a scan that falls back to a
 * location fix. An accepted beacon is sent through IBeaconAsyncTask and a location through
 * GeoNamesAsyncTask, each with the stored tags, registration ID, ANDROID_ID and business key.
 * Handlers, receivers and the recognition client are shared as fields and are released in
 * onDestroy once stopSelf ends the service.
 */
package com.solbedex.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solbedex.async.GeoNamesAsyncTask;
import com.solbedex.async.IBeaconAsyncTask;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.logic.SolbeDexLocation;
import com.solbedex.utils.ReadProperties;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Acts as its own connection callback and failure listener for the ActivityRecognitionClient, so
 * onConnected, onDisconnected and onConnectionFailed all update the same in-progress flag that
 * onActivityReceiver checks.
 */
public class SolbedexNotifyService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    Handler mMainThreadHandler = null;
    /**
     * Set to the service itself in onCreate and used as the Context for preferences, properties,
     * services and handlers; it is null until onCreate runs.
     */
    Context mCtx = null;
    private final String TAG = "SolbedexNotifyService";

    static final String ACTION ="NotifyServiceAction";
    static final String STOP_SERVICE ="";
    static final int RQS_STOP_SERVICE = 1;

    /* SharedPrefs Settings */
    private static final String PREF = "SolbeDexPrefs";
    /**
     * Keys into the private "SolbeDexPrefs" preferences; regID and tags are only read here, while
     * coordinates, the last RSSI and the scan counter are written by this service.
     */
    private final String SETTING_REG_ID ="regID";
    private final String SETTING_TAGS ="tags";
    private final String SETTING_LNG ="longitude";
    private final String SETTING_LAT ="latitude";
    /**
     * Despite its name, this key holds the previous reading's RSSI, stored as the raw long bits of
     * a double.
     */
    private final String SETTING_ACCURACY ="accuracy";
    /**
     * Counts accuracy checks in the current scan; it is reset to 0 before each scan and allows
     * five checks.
     */
    private final String SETTING_COUNTER_ACCURACY ="counter";

    /**
     * Percent threshold; a reading below it, e.g. 9.0, counts as low battery.
     */
    private final int MIN_BATTERY_LEVEL = 10;
    /**
     * Milliseconds the service waits for an activity broadcast before stopping itself.
     */
    private final int ACTIVITY_DELAY = 10000;
    /**
     * Milliseconds an iBeacon scan may run before its timeout runnable fires.
     */
    private final int IBEACON_DETECTION_DELAY = 7000;

    Location mLocation = null;
    GeoNamesAsyncTask mTask =null;
    float mBatteryPct;

    /* ACTIVITY RECOGNITION DETECTION */
    // Constants that define the activity detection interval
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int DETECTION_INTERVAL_SECONDS = 30;
    /**
     * 1000 * 30 = 30000 ms, the interval passed to requestActivityUpdates.
     */
    public static final int DETECTION_INTERVAL_MILLISECONDS =
            MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

    // Store the PendingIntent used to send activity recognition events back to the app
    private PendingIntent mActivityRecognitionPendingIntent = null;

    // Store the current activity recognition client
    private ActivityRecognitionClient mActivityRecognitionClient = null;

    // Flag that indicates if a request is underway.
    private boolean mActivityRecognitionInProgress;
    /**
     * True while onActivityReceiver is registered with LocalBroadcastManager, so onDestroy
     * unregisters it only when it was registered.
     */
    private boolean isActivityRecognitionRegistered;
    /**
     * Shared by both detection methods and the combined timeout so the beacon receiver is
     * registered and unregistered at most once each.
     */
    private boolean isIBeaconReceiverRegistered;

    /**
     * Kept so the activity timeout can be cancelled when a beacon arrives, when the outdoor
     * fallback starts, or on destroy.
     */
    private Handler ActivityHandler;
    /**
     * Holds the handler for whichever IBeaconRunnable variant was built last; it is cancelled when
     * a beacon is detected or on destroy.
     */
    private Handler IBeaconHandler;
    private Runnable IBeaconRunnable;
    private Runnable ActivityRunnable;

    public IBeacon iBeacon;
    /**
     * Set once a beacon report has been sent, so duplicate broadcasts before the service stops
     * send nothing more.
     */
    public boolean iBeaconRequestSent;

    /**
     * Dev mode flag from the dev_mode property; it bypasses the battery checks and turns on the
     * RSSI logging.
     */
    boolean mode;

    public SolbedexNotifyService() {
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Later code uses mCtx rather than this, so it must be set before any start command;
        // Android always calls onCreate first.
        mCtx = this;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Every start resets the per-run flags, so state from an earlier run of the same instance
        // does not carry over.
        iBeaconRequestSent = false;
        isIBeaconReceiverRegistered = false;
        mActivityRecognitionInProgress = false;
        mode = false;

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryStatus = mCtx.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // For example, level 45 and scale 100 give 45.0, and level 9 gives 9.0, which is below the
        // threshold.
        float batteryPct = level / (float)scale*100;
        boolean lowBattery = batteryPct < MIN_BATTERY_LEVEL;

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A battery reporting FULL is treated like one on charge, so it also skips the update.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // Only the literal "yes" turns a setting on in the checks below.
        String dev_mode = ReadProperties.readProperties(mCtx, "dev_mode"); // User defined properties file
        String indoor = ReadProperties.readProperties(mCtx, "indoor"); // User defined properties file
        String outdoor = ReadProperties.readProperties(mCtx, "outdoor"); // User defined properties file

        // In dev mode both battery conditions are forced false, so the work runs whatever the
        // battery state and the two warnings below are not logged.
        if (dev_mode.equals("yes")) {
            mode = true;
            lowBattery = false;
            isCharging = false;
        }

        if (lowBattery && !mode){
            Log.w(TAG, "Low Level Battery - Skipping location update...");
        }

        if(isCharging && !mode){
            Log.w(TAG,"Device is charging - Skipping location update and stopping Notification Service");
        }

        // Work starts only when neither battery condition holds; otherwise the service stops at
        // once.
        if (!lowBattery && !isCharging) {

            // The flag was cleared above, so on each start this branch always runs.
            if (!mActivityRecognitionInProgress) {
                // Only begins connecting; the real work starts when onActivityReceiver gets a
                // detection broadcast, which must come within ACTIVITY_DELAY or the runnable below
                // stops the service.
                startActivityRecognition();

                // Define the code block to be executed
                ActivityRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Stop the service; onDestroy unregisters the Activity Recognition Service connection
                        stopSelf();
                    }
                };
                // Create the Handler object (on the main thread by default)
                ActivityHandler = new Handler();
                // Call the Runnable after the defined delay
                ActivityHandler.postDelayed(ActivityRunnable, ACTIVITY_DELAY);
            }

            // Activity recognition has already been started here, so this stop relies on onDestroy
            // to unregister the receiver and disconnect the client.
            if (!outdoor.equals("yes") && !indoor.equals("yes")) {
                Log.e("SolbedexNotifyService", "Check your solbedex.properties file. Looks like indoor/outdoor properties are not set properly...");
                stopSelf();
            }

        } else { // Stop Service if battery is low or device is charging

            stopSelf();

        }

        // With START_NOT_STICKY the system does not recreate the service after killing it, so each
        // pass needs a fresh start command.
        return START_NOT_STICKY;
    }

    // Listens for iBeacon detections and stops the service after the detection delay
    private void startIBeaconDetection() {

        // The guard keeps a second scan in the same run from registering the receiver twice.
        if(!isIBeaconReceiverRegistered) {
            // Register the filter
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solbedex.ibeacon.detected");
            // Register the onBroadcast receiver, for this app's own broadcasts only
            LocalBroadcastManager.getInstance(this).registerReceiver(iBeaconReceiver, filter);
            isIBeaconReceiverRegistered = true;
        }

        // Define the code block to be executed
        IBeaconRunnable = new Runnable() {
            @Override
            public void run() {
                // Here the timeout simply ends the run; unlike the combined variant, no location
                // fix follows a scan that found no beacon.
                stopSelf();
            }
        };

        // Create the Handler object (on the main thread by default)
        IBeaconHandler = new Handler();
        // Call the Runnable after the defined delay
        IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
    }

    // Listens for iBeacon detections and falls back to a location update after the detection delay
    private void startIBeaconAndOutdoorDetection() {

        if(!isIBeaconReceiverRegistered) {
            // Register the filter
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solbedex.ibeacon.detected");
            // Register the onBroadcast receiver, for this app's own broadcasts only
            LocalBroadcastManager.getInstance(this).registerReceiver(iBeaconReceiver, filter);
            isIBeaconReceiverRegistered = true;
        }

        // Define the code block to be executed
        IBeaconRunnable = new Runnable() {
            @Override
            public void run() {

                // Stops listening first, so a late beacon broadcast cannot also send a report once
                // the location path has begun.
                if (isIBeaconReceiverRegistered) {
                    // Unregister the iBeaconReceiver connection
                    LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(iBeaconReceiver);
                    isIBeaconReceiverRegistered = false;
                }

                // Cancelling the activity timeout keeps it from stopping the service while the
                // location fix is pending.
                if (ActivityHandler != null) {
                    // Cancel the pending activity timeout
                    ActivityHandler.removeCallbacks(ActivityRunnable);
                }

                try {
                    SolbeDexLocation myLocation = new SolbeDexLocation();
                    myLocation.init(mCtx, locationResult);
                    // While this flag stays set, later activity broadcasts skip the work branch in
                    // onActivityReceiver.
                    mActivityRecognitionInProgress = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // Create the Handler object (on the main thread by default)
        IBeaconHandler = new Handler();
        // Call the Runnable after the defined delay
        IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
    }

    // Activity Transition Detection
    private void startActivityRecognition(){

        // Without Play Services only a warning is logged and no receiver is registered, so the
        // activity timeout is what ends the run.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.mCtx);

        if (resultCode == ConnectionResult.SUCCESS) {

            // Instantiate the activity client object
            mActivityRecognitionClient = new ActivityRecognitionClient(this.mCtx, this, this);

            // Always taken when called from onStartCommand, which cleared the flag; the else
            // branch only disconnects the client created just above.
            if (!mActivityRecognitionInProgress) {

                mActivityRecognitionInProgress = true;
                // Set together with the registration below so that onDestroy knows to unregister
                // onActivityReceiver.
                isActivityRecognitionRegistered = true;

                //Setup IntentFilter & Register onActivityReceiver, for this app's own broadcasts only
                IntentFilter iff = new IntentFilter();
                iff.addAction("com.solbedex.activity.detected");
                LocalBroadcastManager.getInstance(this).registerReceiver(onActivityReceiver,iff);

                Intent i = new Intent(this.mCtx, ActivityRecognitionIntentService.class);
                // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating
                // a new one, so an earlier one from a previous run stops working.
                mActivityRecognitionPendingIntent = PendingIntent.getService(this.mCtx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

                // connect() returns at once; the update request is made later in onConnected.
                mActivityRecognitionClient.connect();

            } else {
                // A request is already underway.
                Log.d(TAG, "A request is already underway - Disconnecting...");
                mActivityRecognitionInProgress = false;
                mActivityRecognitionClient.disconnect();
            }

        } else {
            Log.w(TAG,"Google Play Service is not available...");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each step checks its own flag or null, since any branch, including an early stop before
        // anything was set up, can end the run here.
        if (ActivityHandler != null) {
            // Cancel the pending activity timeout
            ActivityHandler.removeCallbacks(ActivityRunnable);
        }

        if (IBeaconHandler != null) {
            // Cancel the pending iBeacon detection timeout
            IBeaconHandler.removeCallbacks(IBeaconRunnable);
        }

        if (isIBeaconReceiverRegistered) {
            // Unregister the iBeaconReceiver connection
            LocalBroadcastManager.getInstance(this).unregisterReceiver(iBeaconReceiver);
            isIBeaconReceiverRegistered = false;
        }

        if(isActivityRecognitionRegistered){
            //Unregister the Activity Recognition connection
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onActivityReceiver);
            isActivityRecognitionRegistered = false;
        }

        if (mActivityRecognitionClient != null) {
            //Unregister the Activity Recognition connection
            mActivityRecognitionClient.disconnect();
            mActivityRecognitionClient = null;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started rather than bound, so binding returns no interface.
        return null;
    }

    // iBeacon Polling
    private BroadcastReceiver iBeaconReceiver = new BroadcastReceiver() {

        // Sends a beacon at most once per run, and only after its RSSI passes
        // isAccuracyGoodEnough.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.solbedex.ibeacon.detected")) {

                //Remove ActivityRunnable from handler queue
                if (ActivityHandler != null) {
                    // Both timeouts are cancelled on the first broadcast, before accuracy is
                    // checked, so from here the run ends through an accepted report or the check
                    // limit in isAccuracyGoodEnough.
                    ActivityHandler.removeCallbacks(ActivityRunnable);
                }

                if (IBeaconHandler != null) {
                    //Remove IBeaconRunnable from handler queue
                    IBeaconHandler.removeCallbacks(IBeaconRunnable);
                }

                // The beacon arrives as a Parcelable extra under "iBeacon"; a missing extra gives
                // null and the broadcast is ignored.
                iBeacon = intent.getParcelableExtra("iBeacon");

                if(iBeacon != null && isAccuracyGoodEnough(iBeacon)){

                    //Get User's info STARTS HERE
                    SharedPreferences settingsActivity = SolbedexNotifyService.this.mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
                    String tags = getUserTags();
                    String business_key = ReadProperties.readProperties(mCtx, "business_key"); // User defined properties file
                    // Stays null when no registration ID is stored, and is sent that way.
                    String regID = null;
                    String androidID = Settings.Secure.getString(SolbedexNotifyService.this.mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // Try to retrieve regID from SharedPreferences
                    if (settingsActivity.contains(SETTING_REG_ID)) {
                        regID = settingsActivity.getString(SETTING_REG_ID, null);
                    }

                    // Simply some extra precaution (just in case Android OS has given us iBeacon's info twice)
                    if(!iBeaconRequestSent) {

                        Log.i(TAG, "Sending iBeacon location ... " +
                                " - UUID: " + iBeacon.getProximityUuid() +
                                " - Major: " + iBeacon.getMajor() +
                                " - Minor: " + iBeacon.getMinor() +
                                " - Rssi: " + iBeacon.getRssi());

                        // The ten arguments are positional, so their order must match what
                        // IBeaconAsyncTask reads.
                        new IBeaconAsyncTask(mCtx).execute(
                                iBeacon.getProximityUuid(),
                                iBeacon.getMajor(),
                                iBeacon.getMinor(),
                                iBeacon.getRssi(),
                                iBeacon.getTxPower(),
                                iBeacon.getAccuracy(),
                                regID, androidID, business_key, tags);

                        iBeaconRequestSent = true;
                        // Stopping right after sending makes onDestroy unregister this receiver;
                        // the task's completion is not awaited here.
                        stopSelf();
                    }
                }
            }
        }

        // Compares this reading's RSSI with the one saved from the previous reading, allowing a
        // difference of at most 3, and then saves the current RSSI for the next call. For example,
        // previous -70 and current -72 differ by 2 and pass, while current -75 differs by 5, so
        // the scanning service is started again for another reading.
        private boolean isAccuracyGoodEnough(IBeacon iBeacon) {

            SharedPreferences settingsActivity = SolbedexNotifyService.this.mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settingsActivity.edit();

            // RSSI is stored as a double's long bits because SharedPreferences has no putDouble.
            double previous_rssi = Double.longBitsToDouble(settingsActivity.getLong(SETTING_ACCURACY, 0));
            int counter = settingsActivity.getInt(SETTING_COUNTER_ACCURACY, 0);
            int current_rssi = iBeacon.getRssi();
            boolean acceptable_rssi = false;

            if (mode) {
                Log.i(TAG,"PREV:" + previous_rssi);
                Log.i(TAG,"CUR:" + current_rssi);
                Log.i(TAG,"Counter:" + counter);
            }

            // Five checks are allowed per scan: counts 0 to 4 compare and increment, and at 5 the
            // run stops without accepting.
            if (counter < 5) {

                if (Math.abs(current_rssi - previous_rssi) <= 3) {
                    acceptable_rssi = true;
                } else {
                    Log.i(TAG, "Bad Accuracy - Starting Scan again...");
                    // Restarting the scanning service asks for another reading, which comes back
                    // as a new broadcast and a new check.
                    startIBeaconService();
                }

                //Increase rate time 1x
                counter++;
                prefEditor.putInt(SETTING_COUNTER_ACCURACY, counter); // value to store

            } else {
                if (mode) Log.i(TAG, "Counter reached limit");
                // Stop the service; onDestroy unregisters the Broadcast Receiver
                stopSelf();
            }

            // The current reading is saved whether or not it passed, so each check compares
            // consecutive readings.
            prefEditor.putLong(SETTING_ACCURACY, Double.doubleToLongBits(current_rssi)); //Save current rssi - long cast so as to be saved with prefEditor
            // commit() writes synchronously, so the stored values are in place before the next
            // broadcast is handled.
            prefEditor.commit(); // Very important

            if (acceptable_rssi) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Ends the recognition connection on each detected-activity broadcast and, depending on the
     * motion filter and the indoor/outdoor properties, starts iBeacon scanning, a location fix, or
     * both.
     */
    private BroadcastReceiver onActivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The client is only needed to register the update request, so it is released on the
            // first broadcast.
            if (mActivityRecognitionClient != null) {
                mActivityRecognitionClient.disconnect();
                mActivityRecognitionClient=null;
            }

            // Skips the work while a connection attempt or a location fix from this run is still
            // marked in progress.
            if (!mActivityRecognitionInProgress) {

                String activityName =intent.getStringExtra("activityName");
                String motion_filter = ReadProperties.readProperties(mCtx, "motion_filter"); // User defined properties file

                // A filter shorter than five characters is treated as invalid and replaced with
                // on_foot.
                if (motion_filter.length()<5) {
                    Log.e(TAG,"Error in solbedex.properties file - Check the motion_filter attribute! Setting up to 'walking from now...'");
                    motion_filter ="on_foot";
                }

                // Maps the user-facing words to activity names, so "walking|driving" becomes
                // "on_foot|in_vehicle"; still and tilting map to themselves.
                motion_filter = motion_filter.replace("walking", "on_foot");
                motion_filter = motion_filter.replace("still", "still");
                motion_filter = motion_filter.replace("driving", "in_vehicle");
                motion_filter = motion_filter.replace("tilting", "tilting");
                motion_filter = motion_filter.replace("cycling", "on_bicycle");

                // matches() needs the whole activity name to fit the filter as a regular
                // expression, so "on_foot|in_vehicle" accepts "in_vehicle" but not "on_bicycle".
                if(activityName.matches(motion_filter)) {

                    String indoor = ReadProperties.readProperties(mCtx, "indoor"); // User defined properties file
                    String outdoor = ReadProperties.readProperties(mCtx, "outdoor"); // User defined properties file

                    //OR User wants only indoor info
                    if (indoor.equals("yes") && outdoor.equals("no")) {
                        SharedPreferences settingsActivity = SolbedexNotifyService.this.mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
                        SharedPreferences.Editor prefEditor = settingsActivity.edit();

                        // Resets the accuracy counter so the new scan gets its full five checks.
                        prefEditor.putInt(SETTING_COUNTER_ACCURACY,0); // value to store
                        prefEditor.commit(); // Very important

                        // startIBeaconService does nothing without usable BLE, but the detection
                        // timeout still stops the run after 7 seconds.
                        startIBeaconService();
                        startIBeaconDetection();
                    }

                    //OR User wants only outdoor info
                    if (indoor.equals("no") && outdoor.equals("yes")) {
                        try {
                            SolbeDexLocation myLocation = new SolbeDexLocation();
                            myLocation.init(mCtx, locationResult);
                            mActivityRecognitionInProgress = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    //OR User wants both indoor & outdoor info
                    if (indoor.equals("yes") && outdoor.equals("yes")) {

                        // Is SDK at least JellyBean MR2, and is Ble available? Then connect! Else outdoor only
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && checkBlueToothLEAvailability()) {

                            SharedPreferences settingsActivity = SolbedexNotifyService.this.mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = settingsActivity.edit();

                            prefEditor.putInt(SETTING_COUNTER_ACCURACY, 0); // value to store
                            prefEditor.commit(); // Very important

                            startIBeaconService();
                            // If no beacon broadcast arrives within 7 seconds, the combined
                            // runnable falls back to a location fix.
                            startIBeaconAndOutdoorDetection();

                        } else {

                            try {
                                SolbeDexLocation myLocation = new SolbeDexLocation();
                                myLocation.init(mCtx, locationResult);
                                mActivityRecognitionInProgress = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    // Activities outside the filter end the run without reporting.
                    stopSelf();
                }

            } else {
                Log.d(TAG, "A request for ActivityReceiver is already underway...");
            }
        }
    };

    /**
     * Starts the scanning service only on API 18 or later with Bluetooth LE present and enabled;
     * otherwise it does nothing.
     */
    public void startIBeaconService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && checkBlueToothLEAvailability()) {

            final Intent iBeaconService = new Intent(mCtx, IBeaconService.class);
            mCtx.startService(iBeaconService);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Turn off the request flag
        Log.d(TAG,"ConnectionFailed!");
        // Clearing the flag lets the next activity broadcast proceed.
        mActivityRecognitionInProgress = false;
        // Only failures without a resolution are logged with their code; resolvable ones are not
        // acted on.
        if (!connectionResult.hasResolution()) {
            // If no resolution is available, log the error code
            int errorCode = connectionResult.getErrorCode();
            Log.e(TAG,"Connection Error: " + errorCode);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Requests updates every 30 seconds, delivered to the stored PendingIntent, and then
        // disconnects, since the client is needed only to register the request.
        mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_MILLISECONDS, mActivityRecognitionPendingIntent);
        mActivityRecognitionInProgress = false;
        mActivityRecognitionClient.disconnect();
    }

    @Override
    public void onDisconnected() {
        // Turn off the request flag
        mActivityRecognitionInProgress = false;
        // Delete the client
        if (mActivityRecognitionClient != null) {
            // removeActivityUpdates cancels delivery to the stored PendingIntent, so later
            // recognition results stop reaching ActivityRecognitionIntentService.
            if(mActivityRecognitionPendingIntent != null) {
                mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
            }
            mActivityRecognitionClient = null;
        }
    }

    /**
     * The callback passed to SolbeDexLocation.init saves the fix's coordinates and sends them,
     * with tags and identifiers, through GeoNamesAsyncTask.
     */
    SolbeDexLocation.LocationResult locationResult = new SolbeDexLocation.LocationResult(){

        @Override
        public void gotLocation(Location location, float accuracy, float speed, boolean useGPS){

            if(location!=null){

                Log.i(TAG,"Sending location update to SolbeDex server...");

                String tags;
                String androidID = null;
                String regID = null;
                // Coordinates are kept as decimal strings, both for preferences and for the task
                // arguments.
                String myLatitude = Double.toString(location.getLatitude());
                String myLongitude = Double.toString(location.getLongitude());

                //Save new coordinates to Shared Preferences
                SharedPreferences settingsActivity = SolbedexNotifyService.this.mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settingsActivity.edit();
                prefEditor.putString(SETTING_LNG, myLongitude); // value to store
                prefEditor.putString(SETTING_LAT, myLatitude); // value to store
                prefEditor.commit(); // Very important

                tags = getUserTags();
                String business_key = ReadProperties.readProperties(mCtx, "business_key"); // User defined properties file
                androidID = Settings.Secure.getString(SolbedexNotifyService.this.mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);

                // Try to retrieve regID from SharedPreferences
                if (settingsActivity.contains(SETTING_REG_ID)) {
                    regID = settingsActivity.getString(SETTING_REG_ID, null);
                }

                // The arguments are positional; accuracy, useGPS and speed are passed as their raw
                // values, not as strings.
                new GeoNamesAsyncTask(mCtx).execute(
                        myLatitude,
                        myLongitude,
                        tags,
                        androidID,
                        regID,
                        accuracy,
                        useGPS,
                        speed,
                        business_key);

            } else {
                // A null fix sends nothing and saves nothing.
                Log.e(TAG,"Returned location is NULL");
            }
        }
    };

    /**
     * Returns the stored tags, or null when the key has never been saved; callers pass that null
     * straight on to the async tasks.
     */
    private String getUserTags() {

        SharedPreferences settingsActivity = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);

        // Try to retrieve tags from SharedPreferences
        if (settingsActivity.contains(SETTING_TAGS)) {

            return settingsActivity.getString(SETTING_TAGS, "");

        } else { // No tags have been saved
            return null;
        }
    }

    /**
     * Returns true only when the device has the Bluetooth LE feature and its adapter is enabled;
     * callers check the SDK level first because BluetoothManager needs API 18.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean checkBlueToothLEAvailability() {

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "Bluetooth LE not supported by this device");
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            // Ensures Bluetooth is enabled on the device.
            if (mBluetoothAdapter.isEnabled()) {
                return true;
            }
        }

        return false;
    }

}
