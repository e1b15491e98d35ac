/*
 * Android delivers both the boot broadcast and the alarm's broadcast here. The action decides
 * which branch runs, and any intent without the boot action counts as an alarm tick. Both settings
 * come from ReadProperties on each call, so a value saved through SolbeDex's setters applies from
 * the next tick.
 */
package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solbedex.SolbeDex;
import com.solbedex.logic.SolbedexStartService;
import com.solbedex.utils.ReadProperties;

import java.util.Calendar;

/**
 * Where the check-in alarm lands: starts SolbedexNotifyService, unless the clock is inside the
 * silence window. After a reboot it starts SolbedexStartService again when setReboot(true) was
 * called.
 */
public class SolbedexNotifyServiceReceiver extends BroadcastReceiver {

	private static final String TAG = "SolbedexNotifyServiceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Only the exact text true enables the restart; a missing setting or any other value
			// leaves SolbeDex stopped after a reboot.
			if ("true".equals(ReadProperties.readProperties(context, SolbeDex.SETTINGS_REBOOT))) {
				context.startService(new Intent(context, SolbedexStartService.class));
			}
		} else if (isSilenceTime(context, Calendar.getInstance())) {
			Log.i(TAG, "Silence time - skipping this check-in");
		} else {
			context.startService(new Intent(context, SolbedexNotifyService.class));
		}
	}

	/**
	 * Times are "HH:mm", 24-hour; the window starts at its start minute, ends before its stop
	 * minute, and passes midnight when the stop comes before the start.
	 */
	static boolean isSilenceTime(Context context, Calendar now) {
		String start = ReadProperties.readProperties(context, SolbeDex.SETTINGS_SILENCE_START);
		String stop = ReadProperties.readProperties(context, SolbeDex.SETTINGS_SILENCE_STOP);
		// If either end is unset there is no window and every tick goes ahead.
		if (start == null || stop == null) {
			return false;
		}
		int from = minutes(start);
		int to = minutes(stop);
		int at = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// For example, 22:00 to 07:00 gives from 1320 and to 420; 23:30 (1410) and 06:59 (419) are
		// silent, while 07:00 (420) is not. Equal start and stop give an empty window.
		return from <= to ? at >= from && at < to : at >= from || at < to;
	}

	private static int minutes(String time) {
		String[] parts = time.trim().split(":");
		// For example, 7:05 gives 425. A value without a colon, or with non-digits, throws, and
		// the exception leaves onReceive.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}
