/*
 * Feeds device positions into DataService's static location fields. getLocation needs fine or
 * coarse permission. For each enabled provider, GPS first and network second, it seeds the last
 * known fix while no position is stored and registers this listener on the main looper.
 * onLocationChanged then overwrites the fields on every fix.
 */
package com.melrevio.TaxiMohajerBabak;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/** Keeps DataService.myLat, myLng and isAcurate on the device's latest position. */
public class MyLocation implements LocationListener {

    /** Starts the location updates; without the location permission it does nothing. */
    public void getLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!lm.isProviderEnabled(provider))
                    continue;
                Location last = lm.getLastKnownLocation(provider);
                // GPS is checked first, so once its last fix is stored, the network's last fix is
                // not used.
                if (last != null && DataService.myLat == 0)
                    onLocationChanged(last);
                // Updates come about every 5 seconds, and only after a move of 5 m.
                lm.requestLocationUpdates(provider, 5000, 5, this, Looper.getMainLooper());
                DataService.locating = true;
            }
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        DataService.myLat = location.getLatitude();
        DataService.myLng = location.getLongitude();
        // While both providers are registered, a network fix sets isAcurate back to false even
        // after a GPS fix.
        DataService.isAcurate = LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
