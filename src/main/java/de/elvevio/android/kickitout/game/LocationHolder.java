/*
 * Tracks the device's most recent location through the Google Play services fused location API.
 * Building the holder creates a client and starts connecting. Once onConnected fires, it reads the
 * last known location and subscribes to low-power updates, and each update overwrites the stored
 * location. stop unsubscribes and disconnects. Until the connection succeeds, or when location
 * permission is missing, getLastLocation returns null.
 */
package de.elvevio.android.kickitout.game;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationHolder implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    
    private static final String LOG_TAG = "KiO";
    
    /**
     * 1000*60*10 = 600,000 ms between requested updates.
     */
    private static final long LOCATION_UPDATE_INTERVAL_MS = 1000*60*10; // every ten minutes
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    
    public Location getLastLocation() {
        // Null before the first fix arrives, or when the provider never had one.
        return mLastLocation;
    }
    public LocationHolder(Context context) {
        init(context);
    }
    private void init(Context context) {
        Log.i(LOG_TAG, "init locationHolder");
        mGoogleApiClient = new GoogleApiClient.Builder(context)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
       
     mGoogleApiClient.connect();
    }
    public void onConnected(Bundle arg0) {
        // A SecurityException, thrown when location permission is not granted, is swallowed here.
        // The location then stays unset and no updates are registered.
        try {
            // The fused provider itself can return null here when it has no cached fix.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            Log.i(LOG_TAG, "found last location: "+mLastLocation);
            
            mLocationRequest = LocationRequest.create();
            // Low-power priority asks for coarse, battery-saving fixes rather than precise ones.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            mLocationRequest.setInterval(LOCATION_UPDATE_INTERVAL_MS);
            LocationServices.FusedLocationApi
            .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
         } catch (SecurityException ex) {
         }

        
    }
    public void onConnectionFailed(ConnectionResult ctres) {
        Log.w(LOG_TAG, "connection to apiclient failed: "+ctres.getErrorMessage());
    }
    public void onConnectionSuspended(int arg0) {
        
    }
    public void onLocationChanged(Location location) {
        mLastLocation  = location;
        Log.i(LOG_TAG, "found new location: "+mLastLocation);
        
    }
    public void stop() {
        try {
            // A removal failure, for example when the client never connected, is only logged so
            // that the disconnect below still runs.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            Log.w(LOG_TAG, "could not remove location updates", e);
        }
        mGoogleApiClient.disconnect();
    }

}
