/*
 * Obtains one location fix and hands it to a LocationResult callback. getLocation registers GPS
 * and network listeners and schedules GetLastLocation after the timeout. A GPS fix wins at once:
 * it cancels the timer, reports, and removes both listeners. A network fix is only stored in
 * networkTemp. When the timeout fires, the stored network fix is reported; failing that, the newer
 * of the last known fixes; failing both, null. The listeners and the timer task share the fields
 * of this object.
 */
package com.eldalor;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
	Timer timer;

	LocationManager lm;

	LocationResult locationResult;
	/**
	 * Set on each getLocation call and read again by the timer task to decide which last known
	 * fixes to query.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;

	Location networkTemp;

	public boolean getLocation(Context context,
			LocationResult locationSearch, int timeout) {
		//LocationResult callback class passes the location value from MyLocation to user code.
		locationResult = locationSearch;

		// The manager is fetched once and reused across calls.
		if (lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		//exceptions will be thrown if provider is not permitted.
		try {
			// If the check throws, the flag keeps its previous value, which is false on the first
			// call.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// Don't start listeners if no provider is enabled
		if (!gps_enabled && !network_enabled) {
			Log.d("EldaLor", "No GPS or network location!");
			// With no provider the callback gets null synchronously, no timer is started and false
			// is returned.
			locationResult.gotLocation(null);
			return false;
		}

		// A minimum time and distance of 0 ask the provider for updates as often as it can deliver
		// them.
		if (gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListenerGps);
		if (network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListenerNetwork);
		timer = new Timer();
		// The delay is in milliseconds, and the task runs on the Timer's own background thread, so
		// fallback results are delivered on that thread.
		timer.schedule(new GetLastLocation(), timeout);
		return true;
	}

	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// The timer is cancelled first so GetLastLocation cannot report a second result.
			timer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
			Log.d("EldaLorGPS", "Got GPS location: " + location);

		}
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {

			networkTemp = location;
			// Only the network listener is removed; GPS keeps listening until a fix arrives or the
			// timer fires.
			lm.removeUpdates(this);

			Log.d("EldaLorGPS", "Got network location: " + location);
			Log.d("EldaLorGPS", "Waiting for GPS before returning ...");
		}


		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			//Stop listening to GPS and Network location listeners
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location gps_loc = null, network_loc = null;

			//Get stored location (if enabled and GPS did not return)
			if (networkTemp != null) {
				Log.d("EldaLorGPS", "GPS timed out. Returning network location: " + networkTemp);
				locationResult.gotLocation(networkTemp);
			}
			else {
				if (gps_enabled)
					gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (network_enabled)
					network_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				//if both values available, return the most recent one
				if (gps_loc != null && network_loc != null) {
					// getTime is in epoch milliseconds, and equal times go to the network fix; for
					// example GPS at 1000 and network at 2000 returns the network fix.
					if (gps_loc.getTime() > network_loc.getTime())
						locationResult.gotLocation(gps_loc);
					else
						locationResult.gotLocation(network_loc);
					return;
				}

				//if just one is available, use it
				if (gps_loc != null) {
					Log.d("EldaLorGPS", "GPS timed out. Returning last known GPS location: " + gps_loc);
					locationResult.gotLocation(gps_loc);
					return;
				}
				if (network_loc != null) {
					Log.d("EldaLorGPS", "GPS timed out. Returning last known network location: " + network_loc);
					locationResult.gotLocation(network_loc);
					return;
				}

				//If none is available, return null
				Log.d("EldaLorGPS", "GPS timed out. Got nothing to return :(");
				locationResult.gotLocation(null);
			}
		}
	}

	/**
	 * Callers subclass this to receive the single result, which may be null.
	 */
	public abstract static class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
