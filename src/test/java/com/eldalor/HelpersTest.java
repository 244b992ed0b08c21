/*
 * Calls two helpers directly. Estaticos.sendMessageWithToast sends an SMS and shows one toast
 * chosen by the sent result. MyLocation.getLocation reports one location through its callback. The
 * location test follows the fallback order: no providers, nothing found by the timeout, the newer
 * last-known fix, a network fix, and a GPS fix.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The helpers with no caller yet, called as a caller would. */
public class HelpersTest extends RunsApp {

	@Test
	public void sendMessageSendsSmsThenToastsTheSentResult() throws Exception {
		Activity activity = Robolectric.setupActivity(About.class);
		Estaticos.sendMessageWithToast(activity, "5551234", "Please help me");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("Please help me", sms.getText());

		// Fires the sent PendingIntent with a result code, as the radio would. RESULT_OK gives the
		// sos_sent toast.
		sms.getSentIntent().send(Activity.RESULT_OK);
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.sos_sent), ShadowToast.getTextOfLatestToast());
		Estaticos.sendMessageWithToast(activity, "5551234", "Please help me");
		// RESULT_ERROR_NO_SERVICE gives the no_service toast.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
		until(() -> ShadowToast.shownToastCount() >= 2);
		assertEquals(activity.getString(R.string.no_service), ShadowToast.getTextOfLatestToast());
		// Two toasts for two results show that the first message's receiver did not answer the
		// second result.
		assertEquals("one toast a message", 2, ShadowToast.shownToastCount());
	}

	/**
	 * Only provider and time are set, and time decides which last-known fix is newer.
	 */
	static Location fix(String provider, long time) {
		Location l = new Location(provider);
		l.setTime(time);
		return l;
	}

	@Test
	public void locationFromGpsElseAtTimeoutNetworkFixElseNewerLastKnownElseNull() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		List<Location> got = Collections.synchronizedList(new ArrayList<Location>());
		MyLocation.LocationResult result = new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				got.add(location);
			}
		};
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, the call returns false and has already reported null when it
		// returns.
		assertFalse(new MyLocation().getLocation(app, result, 50));
		assertEquals(Collections.singletonList(null), got);

		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With providers on but no fix and no last-known location, the call returns true and
		// reports null after the 50 ms timeout.
		assertTrue(new MyLocation().getLocation(app, result, 50));
		until(() -> got.size() == 2);
		assertEquals(null, got.get(1));

		Location gpsOld = fix(LocationManager.GPS_PROVIDER, 2000), networkOld = fix(LocationManager.NETWORK_PROVIDER, 1000);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsOld);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, networkOld);
		new MyLocation().getLocation(app, result, 50);
		until(() -> got.size() == 3);
		// At the timeout the last-known fixes are compared by time. GPS at 2000 is newer than
		// network at 1000, so the GPS fix is reported.
		assertEquals(gpsOld, got.get(2));

		Location network = fix(LocationManager.NETWORK_PROVIDER, 500);
		new MyLocation().getLocation(app, result, 1000);
		lm.simulateLocation(network);
		until(() -> got.size() == 4);
		// A network fix that arrives before the timeout is reported even though its time of 500 is
		// older than the last-known GPS fix at 2000.
		assertEquals(network, got.get(3));

		Location gps = fix(LocationManager.GPS_PROVIDER, 3000);
		new MyLocation().getLocation(app, result, 10000);
		lm.simulateLocation(gps);
		until(() -> got.size() == 5);
		assertEquals(gps, got.get(4));
	}
}
