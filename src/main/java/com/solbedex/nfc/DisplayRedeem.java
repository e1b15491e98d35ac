/*
 * Copies its status extra into the title and message extras before DisplayAlert.onCreate reads
 * them; getIntent returns the same Intent each time, so super sees the added extras.
 */
package com.solbedex.nfc;

import android.os.Bundle;

import com.solbedex.logic.DisplayAlert;

/**
 * Shows the "status" extra, the server's answer to a redeem check, and closes when dismissed.
 */
public class DisplayRedeem extends DisplayAlert {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("title", "Redeem").putExtra("message", getIntent().getStringExtra("status"));
		super.onCreate(savedInstanceState);
	}
}
