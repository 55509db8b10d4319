package com.peldafen.passenger.data.managers;

import com.google.gson.JsonObject;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Ride;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Keeps the order being booked and its ride, and creates them on the backend.
 */
public class OrderManager {

    private static OrderManager sInstance;

    /**
     * These fields are also written from the network callbacks below, which run on OkHttp's
     * thread.
     */
    private Order mCurrentOrder;
    private String mCurrentRideId;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized OrderManager getInstance() {
        if (sInstance == null) sInstance = new OrderManager();
        return sInstance;
    }

    /**
     * The order being booked, or null when there is none.
     */
    public Order getCurrentOrder() {
        return mCurrentOrder;
    }

    public String getCurrentOrderId() {
        return mCurrentOrder == null ? null : mCurrentOrder.getId();
    }

    /**
     * Makes the order with this id the current one; null ends the current order.
     */
    public void setCurrentOrderId(String orderId) {
        if (orderId == null) {
            mCurrentOrder = null;
        } else if (mCurrentOrder == null || !orderId.equals(mCurrentOrder.getId())) {
            mCurrentOrder = new Order();
            mCurrentOrder.setId(orderId);
        }
    }

    public void setCurrentRideId(String rideId) {
        mCurrentRideId = rideId;
    }

    /**
     * Creates a ride for the current user and hands the backend's Ride answer to callback. The
     * ride goes into a new order, or, with keepOrder, into the current order when there is one.
     */
    public void newRide(final Callback callback, boolean keepOrder) {
        final String userId = Backend.getDefault().getUserManager().getCurrentUserId();
        // With keepOrder but no current order, the method falls through and creates a new order.
        if (keepOrder && mCurrentOrder != null) {
            postRide(mCurrentOrder.getId(), userId, callback);
            return;
        }
        JsonObject order = new JsonObject();
        order.addProperty("userId", userId);
        Backend.getDefault().post("orders", order, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The new order becomes current before its ride is posted, and stays current if
                // posting the ride fails.
                mCurrentOrder = Utils.fromJson(response.body().string(), Order.class);
                postRide(mCurrentOrder.getId(), userId, callback);
            }
        });
    }

    private void postRide(String orderId, String userId, final Callback callback) {
        JsonObject ride = new JsonObject();
        ride.addProperty("orderId", orderId);
        ride.addProperty("userId", userId);
        Backend.getDefault().post("rides", ride, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // peekBody leaves the body for the caller to read.
                Ride created = Utils.fromJson(response.peekBody(Long.MAX_VALUE).string(), Ride.class);
                // The ride id is recorded before the caller's callback runs.
                mCurrentRideId = created.getId();
                // The body is still unread here, and the caller must consume or close the
                // response.
                callback.onResponse(call, response);
            }
        });
    }
}
