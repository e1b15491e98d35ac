/*
 * Each public method hands its values to post as name, then value. post builds one form body from
 * them and sends it to the configured address plus the method's path. post reads the whole answer
 * as text, and every network failure becomes a logged null return. Only redeemCheck parses the
 * answer, as JSON with a status field.
 */
package com.solbedex.rest;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the SolbeDex server over HTTP: each call posts its values, URL-encoded, and returns
 * the server's answer, or null when the server cannot be reached. The server's address, such as
 * http://localhost:8080, is the system property "solbedex.server".
 */
public class SolbedexRESTService {

	private static final String TAG = "SolbedexRESTService";
	/**
	 * The property is read on every post, so a test can point later calls elsewhere by setting it
	 * again.
	 */
	public static final String SERVER_PROPERTY = "solbedex.server";

	public String searchLocations(String latitude, String longitude, String tags, String androidID, String regID,
			Float accuracy, Boolean useGPS, Float speed, String business_key) throws UnsupportedEncodingException {
		// Null arguments, such as a missing accuracy or speed, are left out of the form rather
		// than sent as the text null.
		return post("/locations", "latitude", latitude, "longitude", longitude, "tags", tags, "androidID", androidID,
				"regID", regID, "accuracy", accuracy, "useGPS", useGPS, "speed", speed, "business_key", business_key);
	}

	public String searchIBeacon(String proximityUuid, Integer major, Integer minor, Integer rssi, Integer txPower,
			Double accuracy, String regID, String androidID, String business_key, String tags) throws UnsupportedEncodingException {
		return post("/ibeacons", "uuid", proximityUuid, "major", major, "minor", minor, "rssi", rssi, "txPower", txPower,
				"accuracy", accuracy, "regID", regID, "androidID", androidID, "business_key", business_key, "tags", tags);
	}

	/** Reports that the user opened a message; returns the server's status. */
	public String clickThrough(int messageId) {
		try {
			// For example, message 7 posts the body id=7.
			return post("/click", "id", messageId);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "clickThrough", e);
			return null;
		}
	}

	/** Asks whether a code may be redeemed by a device; returns the status of the server's JSON answer. */
	public String redeemCheck(String code, String deviceId) throws JSONException {
		String answer;
		try {
			answer = post("/redeem", "code", code, "device", deviceId);
		} catch (UnsupportedEncodingException e) {
			// Any failure here reaches callers as a JSONException, the only checked exception this
			// method declares.
			throw new JSONException(e.toString());
		}
		// An unreachable server gives null, which is parsed as an empty string that org.json
		// rejects with a JSONException; an answer that is not JSON, or that lacks a status field,
		// throws the same.
		return new JSONObject(answer == null ? "" : answer).getString("status");
	}

	/** Posts the name and value pairs, leaving out null values. */
	private String post(String path, Object... pairs) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		// pairs must alternate name and value and have an even length; an odd length throws
		// ArrayIndexOutOfBoundsException at its last name.
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				// Only values are URL-encoded and names go in as they are: tags coffee,books
				// becomes tags=coffee%2Cbooks, and a Float 0.0 becomes speed=0.0.
				form.append(form.length() == 0 ? "" : "&").append(pairs[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
			}
		}
		try {
			// With the property unset, the address starts with null and has no protocol, so URL
			// throws MalformedURLException, an IOException handled below.
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY) + path).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
				// getInputStream waits for the response; an error status of 400 or above makes it
				// throw IOException, so the caller gets null.
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				in.close();
				Log.d(TAG, path + " -> " + body);
				// The bytes are decoded only once all have been read, so a UTF-8 character split
				// across two buffer reads stays whole.
				return body.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot reach the SolbeDex server at " + System.getProperty(SERVER_PROPERTY), e);
			return null;
		}
	}
}
