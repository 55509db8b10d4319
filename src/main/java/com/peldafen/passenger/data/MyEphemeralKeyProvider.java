package com.peldafen.passenger.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Gets Stripe's customer session its ephemeral key from the backend, which creates it for the
 * current user, and hands the key's raw JSON to Stripe.
 */
public class MyEphemeralKeyProvider implements EphemeralKeyProvider {

    @Override
    public void createEphemeralKey(@NonNull String apiVersion, @NonNull final EphemeralKeyUpdateListener keyUpdateListener) {
        JsonObject body = new JsonObject();
        body.addProperty("apiVersion", apiVersion);
        String userId = Backend.getDefault().getUserManager().getCurrentUserId();
        // Posted under users with the path made from the current user's id and "/ephemeralKey".
        Backend.getDefault().post("users", body, userId + "/ephemeralKey", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The backend's error carries its HTTP status; a network failure has none.
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                // 0 means no HTTP status, e.g. a timeout.
                int status = error != null && error.getStatusCode() != null ? error.getStatusCode() : 0;
                // Falls back to the exception text. String.valueOf turns a null message into
                // "null" rather than passing null on.
                keyUpdateListener.onKeyUpdateFailure(status, error != null && error.getMessage() != null ? error.getMessage() : String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw body goes to Stripe unchanged; Stripe parses the key JSON itself.
                keyUpdateListener.onKeyUpdate(response.body().string());
            }
        });
    }
}
