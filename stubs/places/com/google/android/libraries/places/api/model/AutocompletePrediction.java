// Stand-in for the Google Places SDK's AutocompletePrediction: one suggestion for the typed text.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.List;

/**
 * One place suggested for a query. The texts mark where the query appears in them with the given style.
 */
public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final String mFullText;
    private final List<Place.Type> mPlaceTypes;
    private final String mQuery;

    /**
     * Made by the PlacesClient from the service's answer to query.
     */
    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, String fullText,
                                  List<Place.Type> placeTypes, String query) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mFullText = fullText;
        mPlaceTypes = placeTypes;
        mQuery = query;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    /**
     * Never null; empty when the service named no type.
     */
    public List<Place.Type> getPlaceTypes() {
        return mPlaceTypes;
    }

    /**
     * The place's name, with the query marked in matchStyle (none if null).
     */
    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return marked(mPrimaryText, matchStyle);
    }

    /**
     * The rest of the address, with the query marked in matchStyle (none if null).
     */
    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return marked(mSecondaryText, matchStyle);
    }

    /**
     * Name and address in one text, with the query marked in matchStyle (none if null).
     */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        return marked(mFullText, matchStyle);
    }

    private SpannableString marked(String text, CharacterStyle matchStyle) {
        SpannableString result = new SpannableString(text);
        if (matchStyle == null || mQuery.isEmpty()) {
            return result;
        }
        for (int start = 0; start + mQuery.length() <= text.length(); start++) {
            if (text.regionMatches(true, start, mQuery, 0, mQuery.length())) {
                result.setSpan(CharacterStyle.wrap(matchStyle), start, start + mQuery.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only the first match is marked in this stub, while the Places SDK marks every
                // range the service reports as matching.
                break;
            }
        }
        return result;
    }
}
