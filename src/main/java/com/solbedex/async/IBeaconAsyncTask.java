/*
 * Posts one iBeacon reading to the server off the main thread by handing its ten arguments to
 * SolbedexRESTService.searchIBeacon and discarding the answer.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;

public class IBeaconAsyncTask extends AsyncTask<Object, Void, Void> {
Context mCtx;
public IBeaconAsyncTask(Context ctx) { mCtx=ctx; }

	@Override
	protected Void doInBackground(Object... params) {
		try {
			// Expects ten arguments in this order: String, four Integers, Double, four Strings
			// (regID, androidID, business_key, tags); a wrong type or count throws.
			new SolbedexRESTService().searchIBeacon((String)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Integer)params[4], (Double)params[5], (String)params[6], (String)params[7], (String)params[8], (String)params[9]);
		} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		// The result is null either way; a server that cannot be reached is only logged by
		// SolbedexRESTService, which then returns null.
		return null;
	}
}
