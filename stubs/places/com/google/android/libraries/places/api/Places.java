// Stand-in for the Google Places SDK entry point: makes PlacesClients that ask the app's place service.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Entry point of the place search. The service address is the app's string setting {@code places_url}.
 */
public final class Places {

    private static String sPlacesUrl;

    private Places() {
    }

    /**
     * Reads the place service address from the app's string setting {@code places_url}. The service
     * takes no key, so apiKey is not used.
     */
    public static void initialize(Context context, String apiKey) {
        int id = context.getResources().getIdentifier("places_url", "string", context.getPackageName());
        if (id == 0) {
            throw new IllegalStateException("The string setting places_url is missing");
        }
        sPlacesUrl = context.getString(id);
    }

    /**
     * Returns a client for the service read by {@link #initialize}, which must have run first.
     */
    public static PlacesClient createClient(Context context) {
        if (sPlacesUrl == null) {
            throw new IllegalStateException("Places must be initialized first");
        }
        return new PlacesClient(sPlacesUrl);
    }
}
