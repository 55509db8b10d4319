package com.peldafen.passenger.data;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.events.AddPolyLineEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the directions service (the {@code directions_url} setting) for the route between two
 * points and posts it on the main thread as an AddPolyLineEvent, one line per route. A failed
 * request posts an empty list, so the map may ask again later.
 */
public class GetDirection {
    private static final String TAG = "GetDirection";
    /**
     * One shared client, so every request reuses its connection pool and threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    private final Context mContext;
    private final LatLng mOrigin;
    private final LatLng mDestination;

    /**
     * A null context (a screen that is gone) makes execute do nothing.
     */
    public GetDirection(Context context, LatLng origin, LatLng destination) {
        // Only the application context is kept, so a pending request does not hold on to the
        // screen that started it.
        mContext = context != null ? context.getApplicationContext() : null;
        mOrigin = origin;
        mDestination = destination;
    }

    /**
     * Starts the request in the background.
     */
    public void execute() {
        if (mContext != null) {
            // The request is a blocking call, so it must stay off the main thread.
            BackgroundExecutor.executeOnBackground(this::requestRoute);
        }
    }

    private void requestRoute() {
        // Each point is sent as "lat,lng", e.g. origin=52.1,5.2. The setting must be a full URL,
        // or HttpUrl.get throws.
        HttpUrl url = HttpUrl.get(mContext.getString(R.string.directions_url)).newBuilder()
                .addQueryParameter("origin", mOrigin.latitude + "," + mOrigin.longitude)
                .addQueryParameter("destination", mDestination.latitude + "," + mDestination.longitude)
                .build();
        ArrayList<PolylineOptions> lines = new ArrayList<>();
        // The response is closed on every path by try-with-resources.
        try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
            String body = response.body() != null ? response.body().string() : null;
            // An error status gives null JSON, and the body is then logged below.
            JsonObject json = response.isSuccessful() ? Utils.fromJson(body, JsonObject.class) : null;
            if (json != null && json.has("routes")) {
                for (JsonElement route : json.getAsJsonArray("routes")) {
                    lines.add(toLine(route.getAsJsonObject().getAsJsonArray("points")));
                }
            } else {
                Log.e(TAG, "No route: " + body);
            }
        } catch (IOException e) {
            Log.e(TAG, "Directions failed", e);
        }
        // Posted after a success and after an IOException alike, on the main thread so subscribers
        // may touch the map.
        BackgroundExecutor.executeOnMainThread(() -> EventBus.getDefault().post(new AddPolyLineEvent(lines)));
    }

    /**
     * A line through [lat, lng] points, styled like the routes the map redraws.
     */
    private PolylineOptions toLine(JsonArray points) {
        PolylineOptions line = new PolylineOptions()
                .width(mContext.getResources().getInteger(R.integer.route_line_width))
                .color(ContextCompat.getColor(mContext, R.color.route_color))
                .geodesic(true);
        for (JsonElement point : points) {
            JsonArray latLng = point.getAsJsonArray();
            // Index 0 is the latitude and index 1 the longitude.
            line.add(new LatLng(latLng.get(0).getAsDouble(), latLng.get(1).getAsDouble()));
        }
        return line;
    }
}
