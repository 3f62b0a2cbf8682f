/*
 * Collects the device location into a map keyed by JalvilixConfig.IdentityParam, which get and put
 * read and write. fetchGeoLocation takes the last known location, from GPS when fine permission is
 * granted and otherwise from the network provider. It stores latitude and longitude as strings,
 * then reverse-geocodes them to store a postal code. Failures are logged rather than thrown. Until
 * fetchGeoLocation has stored a value, get returns null for that key.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class GeoLocationConfig fetching the location values
 *
 */
public class GeoLocationConfig {

    /**
     * Tag shared by every log line written from this class.
     */
    public static String TAG = "JalvilixConfig";
    /** Values fetched from the application environment */
    private HashMap<JalvilixConfig.IdentityParam, String> values = new HashMap<>();

    /**
     * Returns null both for a key never stored and for a key stored with a null value, such as a
     * missing postal code.
     */
    public String get( JalvilixConfig.IdentityParam param ) {
        String out = null;
        if (!values.containsKey(param)) return out;
        out = values.get( param );
        return out;
    }

    public void put( JalvilixConfig.IdentityParam param, String value ) {
        values.put( param, value );
    }


    /**
     * Fetches the location values using the given context
     *
     * @param context - The current context of the application
     */
    public void fetchGeoLocation(Context context ) {
        // Holds the one terminal failure message, which is logged once at the end. Geocoding
        // failures are logged on their own instead.
        String errorStr = null;

        if ( context == null ) {
            errorStr = "Context became null";
        } else {
            LocationManager locMan =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if ( locMan == null ) {
                errorStr = "Unable to get location manager. Location service is turned off???";
            } else {
                Location loc = null;
                int permFL = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                int permCL = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                // Either permission is enough to try a lookup. With neither, loc stays null and
                // the method falls through to the error message.
                if ( permFL == PackageManager.PERMISSION_GRANTED || permCL == PackageManager.PERMISSION_GRANTED ) {
                    // GPS is queried only when fine permission is granted, so a coarse-only grant
                    // goes straight to the network provider.
                    if ( permFL == PackageManager.PERMISSION_GRANTED ) {
                        loc = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    // Reached when GPS was skipped or had no cached fix.
                    if ( loc == null ) {
                        Logger.logDebug(TAG, "Unable to find location using GPS. Trying to use network provider!");
                        loc = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                if ( loc != null ) {
                    double lng = loc.getLongitude();
                    double lat = loc.getLatitude();
                    // String concatenation keeps the double's default text form, for example 12.5
                    // becomes "12.5".
                    put(JalvilixConfig.IdentityParam.latitude, "" + lat );
                    put(JalvilixConfig.IdentityParam.longitude, "" + lng);

                    // Latitude and longitude are already stored, so a geocoding failure below
                    // leaves them in place and only geoZip is missing.
                    try {
                        Geocoder gcd = new Geocoder(context, Locale.getDefault());
                        // At most one address is requested, and only the first result's postal
                        // code is used.
                        List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
                        if ( addresses != null && addresses.size() > 0 ) {
                            // getPostalCode can return null, which put stores as a null value.
                            String postalCode = addresses.get(0).getPostalCode();
                            put( JalvilixConfig.IdentityParam.geoZip, postalCode );
                        } else {
                            Logger.logError( TAG, "Unable to set geo zip, no addresses!" );
                        }
                    } catch ( IOException ex ) {
                        Logger.logError( TAG, "Unable to set geo zip! " + ex.getMessage() );
                    }
                } else {
                    errorStr = "Unable to determine location. GEO ZIP, GLT GLG would not be computed. !";
                }

            }
        }

        if ( errorStr != null ) {
            Logger.logError( TAG, errorStr );
        }
    }
}
