/*
 * Checks a redemption with two String arguments off the main thread, then opens DisplayRedeem
 * carrying the returned status as the "status" extra; a JSON failure skips the screen and only
 * prints the trace.
 */
package com.solbedex.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solbedex.nfc.DisplayRedeem;
import com.solbedex.rest.SolbedexRESTService;

import org.json.JSONException;

public class RedeemAsyncTask extends AsyncTask<Object, Void, Void> {
	private final String TAG = "** RedeemAsyncTask **";
	Context mCtx = null;
	public RedeemAsyncTask(Context ctx) { mCtx=ctx; }
	
	@Override
	protected Void doInBackground(Object... params) {
		Log.d(TAG, "doInBackground - redeem check... ");
		SolbedexRESTService grs = new SolbedexRESTService();
		try {
			String status = grs.redeemCheck((String)params[0], (String)params[1]);
			Log.d(TAG, "RESULT- redeem check: " + status);
			Intent mapIntent = new Intent(mCtx, DisplayRedeem.class);
			mapIntent.putExtra("status", status);
			// NEW_TASK lets startActivity succeed when mCtx is not an Activity context.
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mCtx.startActivity(mapIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
