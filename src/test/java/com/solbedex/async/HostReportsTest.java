/*
 * Checks what the server reports back to a host: click counts per message, the redeem screen and
 * its answers, and the GeoMessage parcel format. Each test talks to the server set up by
 * DeviceTestBase.
 */
package com.solbedex.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.solbedex.nfc.DisplayRedeem;
import com.solbedex.rest.SolbedexRESTService;
import com.solbedex.service.DeviceTestBase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HostReportsTest extends DeviceTestBase {

	private Intent redeem(String code, String device) {
		// setUpDevice makes AsyncTasks run on this thread, so the task has run by the time execute
		// returns; a null result means it started no activity.
		new RedeemAsyncTask(app).execute(code, device);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void clickThroughsAreCountedPerMessage() {
		new ClickThroughAsyncTask(app).execute(7);
		new ClickThroughAsyncTask(app).execute(7);
		new ClickThroughAsyncTask(app).execute(8);
		// Message 7 is counted twice, so the server keeps a count per id rather than a flag.
		assertEquals(2, server.clicks(7));
		assertEquals(1, server.clicks(8));
	}

	@Test
	public void redeemShowsTheServersStatusAndACodeRedeemsOncePerDevice() {
		Intent shown = redeem("SPRING10", "device-1");
		assertEquals(DisplayRedeem.class.getName(), shown.getComponent().getClassName());
		assertEquals("accepted", shown.getStringExtra("status"));
		// The same code from the same device is refused the second time, while another device may
		// still redeem it.
		assertEquals("already redeemed", redeem("SPRING10", "device-1").getStringExtra("status"));
		assertEquals("accepted", redeem("SPRING10", "device-2").getStringExtra("status"));

		DisplayRedeem screen = Robolectric.buildActivity(DisplayRedeem.class, shown).setup().get();
		assertEquals("accepted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The dismiss listener's finish takes effect only once the main looper runs.
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void redeemAnswerThatIsNotJsonShowsNothing() {
		// Points the client at a path of the server that gives no redeem answer, so redeemCheck
		// has no JSON to read.
		System.setProperty(SolbedexRESTService.SERVER_PROPERTY, server.url() + "/nowhere");
		assertThrows(JSONException.class, () -> new SolbedexRESTService().redeemCheck("SPRING10", "device-1"));
		// The task then starts no activity at all.
		assertNull(redeem("SPRING10", "device-1"));
	}

	@Test
	public void geoMessageComesBackFromAParcelWithAllItsFields() {
		Parcel in = Parcel.obtain();
		// The fields are written in the order the GeoMessage parcel constructor reads them: six
		// strings, then the id.
		for (String field : new String[] { "Title", "http://site", "Message", "http://image", "48.85", "2.35" }) {
			in.writeString(field);
		}
		in.writeInt(42);
		in.setDataPosition(0);
		Parcel out = Parcel.obtain();
		// The message is written out by writeToParcel and read back by CREATOR, so the test fails
		// if the two orders differ.
		new GeoMessage(in).writeToParcel(out, 0);
		out.setDataPosition(0);

		GeoMessage message = (GeoMessage) GeoMessage.CREATOR.createFromParcel(out);
		assertEquals("Title", message.title);
		assertEquals("http://site", message.siteURL);
		assertEquals("Message", message.message);
		assertEquals("http://image", message.imageURL);
		assertEquals("48.85", message.latitude);
		assertEquals("2.35", message.longitude);
		assertEquals(42, message.id);
	}
}
