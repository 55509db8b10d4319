// Stand-in for the Google Places SDK's PlacesClient: asks the place service (places_url) over HTTP.
package com.google.android.libraries.places.api.net;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Place search and place details. Each call runs its HTTP request in the background and completes its
 * Task on the main thread; a failure completes it with an ApiException.
 */
public final class PlacesClient {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final String mPlacesUrl;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A client of the place service at placesUrl (ending in a slash).
     */
    public PlacesClient(String placesUrl) {
        // Unlike the Places SDK, where PlacesClient is an interface obtained only from
        // Places.createClient and requests go to Google's Places service with the API key, this
        // class can be built directly, sends every request to placesUrl with no key, and reads
        // answers in the place service's own JSON form.
        mPlacesUrl = placesUrl;
    }

    /**
     * Finds the places that match the request's text: GET autocomplete?input=TEXT.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        final String query = request.getQuery() == null ? "" : request.getQuery();
        return call("autocomplete?input=" + encode(query), json -> {
            JSONArray items = json.getJSONArray("predictions");
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                predictions.add(new AutocompletePrediction(item.getString("placeId"),
                        item.optString("primaryText"), item.optString("secondaryText"),
                        item.optString("fullText"), types(item.optJSONArray("types")), query));
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    /**
     * Fetches the requested details of one place: GET details?placeId=ID.
     */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        final List<Place.Field> fields = request.getPlaceFields();
        return call("details?placeId=" + encode(request.getPlaceId()), json -> new FetchPlaceResponse(new Place(
                fields.contains(Place.Field.ID) ? json.getString("id") : null,
                fields.contains(Place.Field.NAME) ? json.getString("name") : null,
                fields.contains(Place.Field.ADDRESS) ? json.getString("address") : null,
                fields.contains(Place.Field.LAT_LNG) ? new LatLng(json.getDouble("lat"), json.getDouble("lng")) : null,
                fields.contains(Place.Field.TYPES) ? types(json.optJSONArray("types")) : null)));
    }

    /** Turns the service's answer into a call's result. */
    private interface Reader<T> {
        T read(JSONObject json) throws JSONException;
    }

    private <T> Task<T> call(String path, Reader<T> reader) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        sExecutor.execute(() -> {
            try {
                final T result = reader.read(new JSONObject(get(mPlacesUrl + path)));
                mMainHandler.post(() -> source.setResult(result));
            } catch (ApiException e) {
                fail(source, e);
            } catch (IOException e) {
                fail(source, new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString())));
            } catch (JSONException e) {
                fail(source, new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString())));
            }
        });
        return source.getTask();
    }

    private void fail(TaskCompletionSource<?> source, ApiException e) {
        mMainHandler.post(() -> source.setException(e));
    }

    /** Returns the body of a successful GET; any other HTTP status is an ApiException. */
    private static String get(String url) throws IOException, ApiException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, "HTTP " + code + " from " + url));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Place types by name; a name without its own constant is OTHER. */
    private static List<Place.Type> types(JSONArray names) throws JSONException {
        List<Place.Type> types = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            Place.Type type = Place.Type.OTHER;
            for (Place.Type candidate : Place.Type.values()) {
                if (candidate.name().equals(names.getString(i))) {
                    type = candidate;
                }
            }
            types.add(type);
        }
        return types;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
