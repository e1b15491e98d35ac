/*
 * Sends one click-through request for an Integer id off the main thread and only logs the returned
 * status; the stored context is not read.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solbedex.rest.SolbedexRESTService;

public class ClickThroughAsyncTask extends AsyncTask<Object, Void, Void> {
	private final String TAG = "** ClickThroughAsyncTask **";
	Context mCtx = null;
	public ClickThroughAsyncTask(Context ctx) { mCtx=ctx; }
	
	@Override
	protected Void doInBackground(Object... params) {
		Log.d(TAG, "doInBackground - redeem check... ");
		// params[0] must be an Integer, or the cast throws before any request.
		String status = new SolbedexRESTService().clickThrough((Integer)params[0]);
		Log.d(TAG, "RESULT- clickthrough check: " + status);
		return null;
	}

}
