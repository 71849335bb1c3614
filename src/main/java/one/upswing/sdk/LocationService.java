/*
 * Takes a one-off location fix for the given Context. The constructor calls findLocation at once,
 * which reads the last known position from the network provider and falls back to GPS only when
 * that gave nothing. Each provider is briefly registered for updates and then unregistered at the
 * end. The result stays in lastLocation, latitude and longitude for callers to read, and the
 * object is built with new rather than started as a Service.
 */
package one.upswing.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public final class LocationService extends Service implements LocationListener {

    public final Context context;

    /**
     * gpsEnabled mirrors the GPS provider switch; providerEnabled becomes true when either GPS or
     * network is on.
     */
    public boolean gpsEnabled = false;
    public boolean providerEnabled = false;

    public Location lastLocation;

    /**
     * Both stay 0.0 when no provider returned a last known fix.
     */
    public double latitude;
    public double longitude;

    public LocationManager locationManager;

    public LocationService(Context context) {
        this.context = context;
        findLocation();
    }

    public final Location findLocation() {
        try {
            this.locationManager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
            this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (this.gpsEnabled || network_enabled) {
                this.providerEnabled = true;
                if (network_enabled) {
                    // context is cast to Activity only when both permissions are missing, so a
                    // non-Activity context then throws and the catch takes over. The request is
                    // asynchronous, and 101 is the request code its result carries back to the
                    // Activity.
                    if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                    }
                    // 60000 ms and 10 m are the minimum time and distance between updates for this
                    // listener.
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
                    if (this.locationManager != null) {
                        lastLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            this.latitude = lastLocation.getLatitude();
                            this.longitude = lastLocation.getLongitude();
                        }
                    }
                }
                // GPS is tried only when the network provider left lastLocation null.
                if (this.gpsEnabled && lastLocation == null) {
                    if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                    }
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
                    if (this.locationManager != null) {
                        lastLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastLocation != null) {
                            this.latitude = lastLocation.getLatitude();
                            this.longitude = lastLocation.getLongitude();
                        }
                    }
                }
                // The last known location is all a caller reads, so the updates are not kept.
                this.locationManager.removeUpdates(this);
            }
        } catch (Exception e) {
            // Any failure, including a SecurityException while permission is still missing, is
            // only printed, and whatever lastLocation holds, possibly null, is returned.
            e.printStackTrace();
        }
        return lastLocation;
    }

    @Override
    public final IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Left empty, so live fixes never change lastLocation, latitude or longitude.
     */
    @Override
    public final void onLocationChanged(Location location) {

    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public final void onProviderEnabled(String provider) {
        // Shows the provider's name as a short toast on the stored context.
        Toast.makeText(this.context, provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Toast.makeText(this.context, provider, Toast.LENGTH_SHORT).show();

    }
}
