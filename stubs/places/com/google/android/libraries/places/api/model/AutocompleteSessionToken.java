// Stand-in for the Google Places SDK's AutocompleteSessionToken: names one autocomplete session.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/**
 * Names one autocomplete session; each token is new and distinct.
 */
public final class AutocompleteSessionToken {

    private final String mToken;

    private AutocompleteSessionToken(String token) {
        mToken = token;
    }

    /**
     * Returns a new token.
     */
    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return mToken;
    }
}
