/*
 * Reverse-geocodes a latitude and longitude into at most maxResults addresses with the platform
 * Geocoder and the default locale, returning null rather than throwing when the lookup raises an
 * IOException.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.location.Address;
import android.location.Geocoder;

import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CustomGeocoder {

    public static List<Address> getFromLocation(final double latitude, final double longitude, final int maxResults) {
        final Geocoder geocoder = new Geocoder(BSKAppLogic.getContext(), Locale.getDefault());
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, maxResults);
        }
        catch (IOException e) {}

        return addresses;
    }
}
