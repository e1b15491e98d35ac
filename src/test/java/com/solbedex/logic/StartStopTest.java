/*
 * Covers SolbeDex.start and stop through the services they queue, and the alert screen that start
 * opens when something is missing. start and stop only queue a service, so each test takes that
 * intent from the shadow application and runs the service itself. Only then does it check the
 * alarms, the started activities or the stopped services.
 */
package com.solbedex.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.solbedex.SolbeDex;
import com.solbedex.service.DeviceTestBase;
import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.service.SolbedexNotifyServiceReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartStopTest extends DeviceTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private SolbedexStartService runStartService() {
		// Takes the oldest queued service intent, here the one SolbeDex.start just asked for.
		Intent started = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(SolbedexStartService.class, started).create().startCommand(0, 1).get();
	}

	@Test
	public void startSchedulesTheRepeatingCheckInAlarmAndStopsItself() {
		SolbeDex.start();
		SolbedexStartService service = runStartService();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// No interval was set in this test, so 60000 ms is what start schedules by default.
		assertEquals(60000, alarm.getIntervalMs());
		// A window length equal to WINDOW_HEURISTIC marks an inexact repeating alarm.
		assertEquals("inexact", ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
		assertEquals(SolbedexNotifyServiceReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The start service stops itself once the alarm is set.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void startShowsAnAlertWhenInternetOrPlayServicesAreMissing() {
		setNetwork(false);
		SolbeDex.start();
		runStartService();
		// Without a network, the start service opens DisplayAlert with type 2 instead of
		// scheduling the alarm.
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(DisplayAlert.class.getName(), alert.getComponent().getClassName());
		assertEquals(2, alert.getIntExtra("type", 0));
		assertEquals("Internet Connection Error", alert.getStringExtra("title"));

		setNetwork(true);
		setPlayServices(false);
		// The first alert was already taken from the queue, so the read below gets the one from
		// this second start.
		SolbeDex.start();
		runStartService();
		alert = shadowOf(app).getNextStartedActivity();
		assertEquals(3, alert.getIntExtra("type", 0));
		assertEquals("Google Play Services Settings", alert.getStringExtra("title"));
		// Neither failed start scheduled the check-in alarm.
		assertTrue("no alarm", alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void alertShowsItsTextsOffersTheSettingsAndClosesWhenDismissed() {
		Intent intent = new Intent(app, DisplayAlert.class).putExtra("title", "No network")
				.putExtra("message", "Please connect").putExtra("type", 2);
		DisplayAlert activity = Robolectric.buildActivity(DisplayAlert.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No network", shadowOf(dialog).getTitle().toString());
		assertEquals("Please connect", shadowOf(dialog).getMessage().toString());

		// The dialog handles the click through the main looper, so the looper must idle before the
		// settings activity and the finish can be seen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stopCancelsTheAlarmAndStopsTheNotifyService() {
		SolbeDex.start();
		runStartService();
		SolbeDex.stop();
		Intent stop = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SolbedexStopService.class, stop).create().startCommand(0, 1);

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// Besides cancelling the alarm, stop asks Android to stop the notify service.
		assertEquals(SolbedexNotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
