/*
 * Order model holding a company id, a user id, one payment and the rides. save creates or updates
 * it under "orders", and process and processRequest ask the backend to run a named action on an
 * order given by id.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import java.util.ArrayList;

import okhttp3.Callback;

public class Order extends Model {
    private String companyId;
    private Payment payments;
    /**
     * Starts as an empty list, so a newly constructed Order returns a non-null list from getRides.
     */
    ArrayList<Ride> rides = new ArrayList<>();
    private String userId;

    @Override
    public String getCompanyId() {
        return companyId;
    }

    public Payment getPayments() {
        return payments;
    }

    public ArrayList<Ride> getRides() {
        return rides;
    }

    public String getUserId() {
        return userId;
    }

    public void process(String id, Callback callback) {
        // The request body is a new empty Order, not this instance; only the id and the action
        // name "process" tell the calls apart.
        Order order = new Order();
        Backend.getDefault().post("orders", order, id, "process", callback);
    }

    public void processRequest(String id, Callback callback) {
        Order order = new Order();
        Backend.getDefault().post("orders", order, id, "processRequest", callback);
    }

    @Override
    public void save(Callback callback, String id) {
        if (id != null) {
            Backend.getDefault().patch("orders", this, id, callback);
        } else {
            Backend.getDefault().post("orders", this, callback);
        }
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setPayments(Payment payments) {
        this.payments = payments;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
