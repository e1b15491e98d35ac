/*
 * setUpDevice gives every test a new application and LocalBroadcastManager, a new server on a free
 * port with SolbedexRESTService pointed at it, and AsyncTasks that run at once. It also makes the
 * device connected and charged, with location permissions, before SolbeDex.init. Tests then play
 * the outside world: tick for an alarm, detect for Play services and locate for the location
 * provider. Each helper ends in idle, so posted work and local broadcasts are delivered.
 * Robolectric never runs a started service by itself, so the helpers take the queued intent and
 * build the service.
 */
package com.solbedex.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;
import com.solbedex.rest.SolbedexRESTService;
import com.solbedex.stub.SolbedexServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A device with a network, Play services and a charged battery, the SolbeDex server stand-in on
 * a free loopback port, and the parts that Android and Play services play in a check-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

	protected Application app;
	protected SolbedexServerStub server;
	/**
	 * Holds only the notify services built by tick; services built elsewhere are never destroyed
	 * by idle.
	 */
	private final List<ServiceController<SolbedexNotifyService>> running = new ArrayList<>();

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		localBroadcasts("mInstance").set(null, null); // a new app gets a new LocalBroadcastManager
		// Port 0 lets the server take any free port, and url() then reports the one it took.
		server = new SolbedexServerStub(0);
		// Every post reads this property, so all REST calls in the test go to this server.
		System.setProperty(SolbedexRESTService.SERVER_PROPERTY, server.url());
		// Each AsyncTask's background work runs on the calling thread, so a task's request has
		// finished when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setNetwork(true);
		setPlayServices(true);
		// 80 of 100 while discharging is neither low nor charging, so ticks go ahead.
		setBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		SolbeDex.init(app);
	}

	@After
	public void stopServer() {
		// Frees the port after each test.
		server.stop();
	}

	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets a Wi-Fi network in the connected or disconnected state; ConnectionDetector reads
		// exactly this state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	protected void setPlayServices(boolean installed) {
		if (installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.google.android.gms";
			// Only the package's presence changes; no version or other detail is set.
			shadowOf(app.getPackageManager()).installPackage(info);
		} else {
			shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
		}
	}

	protected void setBattery(int level, int status) {
		// The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED still
		// receives this last value; level over scale gives the percentage, for example 5 of 100 is
		// 5%.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	protected void setBluetoothLe() {
		// Sets both the LE feature flag and an enabled adapter, so a check for either finds
		// Bluetooth LE ready.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
	}

	/** Runs the main looper; Android then destroys each notify service that stopped itself. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		running.removeIf(service -> {
			if (!shadowOf(service.get()).isStoppedBySelf()) {
				return false;
			}
			// Destroying the service runs its onDestroy, as Android would after stopSelf.
			service.destroy();
			return true;
		});
	}

	/** An alarm tick: the receiver, then the notify service it starts, as Android runs them. */
	protected SolbedexNotifyService tick() {
		// The intent carries no action, so onReceive takes the tick branch; with no silence window
		// set, it starts the notify service.
		new SolbedexNotifyServiceReceiver().onReceive(app, new Intent(app, SolbedexNotifyServiceReceiver.class));
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<SolbedexNotifyService> service = Robolectric.buildService(SolbedexNotifyService.class, started).create();
		running.add(service);
		// onStartCommand is called directly on the created service with the same intent, as
		// Android would after create.
		service.get().onStartCommand(started, 0, 1);
		idle();
		// The instance is returned even if idle destroyed it, so tests can still ask whether it
		// stopped itself.
		return service.get();
	}

	private static Field localBroadcasts(String name) throws Exception {
		Field field = LocalBroadcastManager.class.getDeclaredField(name);
		// Both fields are private, so reflection must open them.
		field.setAccessible(true);
		return field;
	}

	/** Whether a notify service waits for a detected activity. */
	protected boolean listensForActivity() throws Exception {
		Map<?, ?> receiversByAction = (Map<?, ?>) localBroadcasts("mActions").get(LocalBroadcastManager.getInstance(app));
		// mActions maps each action to its registered receivers; the key is present only while
		// some receiver for that action is registered.
		return receiversByAction.containsKey("com.solbedex.activity.detected");
	}

	/** The activity-recognition PendingIntent that the notify service handed to Play services, or null. */
	protected PendingIntent activityUpdates() {
		// FLAG_NO_CREATE returns an existing PendingIntent with request code 0 and an equal
		// service intent, or null, and never makes a new one.
		return PendingIntent.getService(app, 0, new Intent(app, ActivityRecognitionIntentService.class), PendingIntent.FLAG_NO_CREATE);
	}

	/** Play services' part: delivers a detected activity, and the intent service broadcasts it. */
	protected void detect(int activityType) throws Exception {
		Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
				new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(activityType, 90))));
		// Activity updates must have been requested first: if activityUpdates returns null, this
		// line throws NullPointerException.
		activityUpdates().send(app, 0, result);
		Intent started = shadowOf(app).getNextStartedService();
		// The PendingIntent only queued a start, so the intent service is built and handles the
		// intent on this thread, and idle then delivers its local broadcast.
		Robolectric.buildService(ActivityRecognitionIntentService.class, started).create().get().onHandleIntent(started);
		idle();
	}

	/** The device's location provider gets a fix. */
	protected void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(ShadowSystem.currentTimeMillis()); // the device's clock
		// The location is delivered to the listeners registered with the location manager, and
		// idle then lets whatever check-in follows run.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}
}
