/*
 * Builds an AlertDialog from the starting intent's extras in onCreate and shows it at once; the
 * activity has no layout of its own. Closing the dialog by a button or by back goes through the
 * dismiss listener, so the activity finishes along with the dialog.
 */
package com.solbedex.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Shows the "title" and "message" extras to the user and closes when dismissed. "type" 2 offers
 * the device's network settings, 3 Google Play services' page in the store.
 */
public class DisplayAlert extends Activity {

	public static final int TYPE_INTERNET = 2;
	public static final int TYPE_PLAY_SERVICES = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing type reads as 0, which gets only an OK button.
		final int type = intent.getIntExtra("type", 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(intent.getStringExtra("title"))
				.setMessage(intent.getStringExtra("message"))
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
		if (type == TYPE_INTERNET || type == TYPE_PLAY_SERVICES) {
			builder.setPositiveButton(type == TYPE_INTERNET ? "Settings" : "Install", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen screen is started in a new task; the click then dismisses the
					// dialog, which finishes this activity, as StartStopTest checks.
					Intent fix = type == TYPE_INTERNET ? new Intent(Settings.ACTION_WIRELESS_SETTINGS)
							: new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
					startActivity(fix.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});
			// Cancel has no listener of its own; it only dismisses the dialog, which still
			// finishes the activity.
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}
		builder.show();
	}
}
