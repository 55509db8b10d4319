// Stand-in for the Google Places SDK's FindAutocompletePredictionsRequest: the text to find places for.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

/**
 * Asks for the places that match a typed text.
 */
public final class FindAutocompletePredictionsRequest {

    private final String mQuery;

    private FindAutocompletePredictionsRequest(String query) {
        mQuery = query;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The typed text; null asks for nothing in particular and is sent as an empty text.
     */
    public String getQuery() {
        return mQuery;
    }

    /**
     * Builds a FindAutocompletePredictionsRequest.
     */
    public static final class Builder {
        private String mQuery;

        private Builder() {
        }

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        /**
         * The place service keeps no sessions, so the token groups nothing here.
         */
        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            // The token is dropped, whereas the SDK's request keeps it and returns it from
            // getSessionToken.
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(mQuery);
        }
    }
}
