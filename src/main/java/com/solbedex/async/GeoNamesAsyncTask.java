/*
 * Runs a location search off the main thread and discards its result; an encoding failure is only
 * printed.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;

public class GeoNamesAsyncTask extends AsyncTask<Object, Void, Void> {
Context mCtx;
public GeoNamesAsyncTask(Context ctx) { mCtx=ctx; }
	 
	@Override
	protected Void doInBackground(Object... params) {
		try {
			// Argument order is fixed: five Strings, Float, Boolean, Float, String; a mismatched
			// type throws ClassCastException.
			new SolbedexRESTService().searchLocations((String)params[0], (String)params[1], (String)params[2], (String)params[3], (String)params[4], (Float)params[5], (Boolean)params[6], (Float)params[7], (String)params[8]); 
		} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		return null;
	}
	
	protected void onPostExecute() {
	}	
}
