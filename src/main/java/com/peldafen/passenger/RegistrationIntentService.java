/*
 * Runs on the IntentService worker thread: onHandleIntent reads or creates the installation token,
 * posts it for the current user, and the request's Callback ends in registrationComplete. That
 * helper writes the result flag and then sends the local broadcast, so listeners can read the flag
 * once they receive it.
 */
package com.peldafen.passenger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.peldafen.passenger.data.managers.Backend;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Registers this installation's push token for the current user with the backend, records in
 * the default preferences whether that worked ("sentTokenToServer") and then broadcasts
 * "registrationComplete" locally.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    private static final String PUSH_TOKEN = "pushToken";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The installation's own token, made once and kept.
        String token = prefs.getString(PUSH_TOKEN, null);
        // The first run makes a random UUID and stores it; later runs reuse it, so the backend
        // gets the same token every time.
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(PUSH_TOKEN, token).apply();
        }

        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        // Both callback branches end in registrationComplete, so the broadcast is sent whether the
        // post works or not.
        Backend.getDefault().post("users", body, Backend.getDefault().getUserManager().getCurrentUserId(), "pushToken", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                registrationComplete(context, prefs, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so the response is closed here to release its
                // connection.
                response.close();
                // A non-2xx answer, such as 404, is recorded as not sent, the same as a network
                // failure.
                registrationComplete(context, prefs, response.isSuccessful());
            }
        });
    }

    private static void registrationComplete(Context context, SharedPreferences prefs, boolean sent) {
        // Each run overwrites the flag, so a failure after an earlier success sets it back to
        // false.
        prefs.edit().putBoolean("sentTokenToServer", sent).apply();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("registrationComplete"));
    }
}
