/*
 * Receives platform location updates for the service and forwards each fix to the user state
 * reporter. Status and provider changes are only logged, except that when a provider is disabled
 * and location is off device-wide, the service is terminated.
 */
package com.lormelin.client;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

final class PTTServiceLocationCallbacks implements LocationListener {
   private final PTT_Service service;

   PTTServiceLocationCallbacks(PTT_Service service) {
      this.service = service;
   }

   @Override
   public void onLocationChanged(Location location) {
      service.userWsStateReporter().onLocationChanged(location);
   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
      Log.d("LOCATION", "onStatusChanged( " + provider + ", " + status + ", " + extras + " )");
   }

   @Override
   public void onProviderEnabled(String provider) {
      Log.d("LOCATION", "onProviderEnabled( " + provider + " )");
   }

   @Override
   public void onProviderDisabled(String provider) {
      // Another provider may still be on, so the service is terminated only when location as a
      // whole is off.
      if (!Utilities.isLocationEnabled(service.getApplicationContext())) {
         service.terminate();
      }
      Log.d("LOCATION", "onProviderDisabled( " + provider + " )");
   }
}
