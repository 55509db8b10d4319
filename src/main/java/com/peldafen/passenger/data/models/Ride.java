/*
 * Gson model of a ride. Utils.fromJson fills it from backend answers, as OrderManager.postRide
 * does to take the new ride's id, and the setters fill a new instance for sending. Every field is
 * a reference type, including the boxed onDemand and passengerCount, so Gson can leave unset ones
 * out of the JSON. Getters return the stored fields unchanged, except getOnDemand.
 */
package com.peldafen.passenger.data.models;

/**
 * One taxi ride of an order, stored in the "rides" collection. A new Ride is also sent as a
 * partial PATCH body, so every field stays null until it is set and Gson leaves it out.
 */
public class Ride extends Model {
    /**
     * Money fields are kept as the text the JSON carries; nothing here parses or rounds them.
     */
    private String amount;
    private String calculatedAmount;
    private String companyId;
    private String couponDiscount;
    private String couponId;
    private String currency;
    /**
     * Nested Address objects, serialized in full inside the ride's JSON when set.
     */
    private Address departure;
    private Address destination;
    /**
     * driver and vehicle have getters only; they are filled by parsing JSON, not by this class.
     */
    private Driver driver;
    private String flightNumber;
    private String foreignDispatchId;
    private String foreignId;
    private String note;
    private Boolean onDemand;
    /**
     * order holds a whole Order object, while orderId refers to one by id; each is sent only when
     * set.
     */
    private Order order;
    private String orderId;
    private Integer passengerCount;
    private String paymentMethod;
    private String paymentTrigger;
    /**
     * Kept as text; no date format is enforced here.
     */
    private String requestedDate;
    /**
     * Status is plain text with no list of allowed values here.
     */
    private String status;
    private Vehicle vehicle;
    private String vehicleType;

    public String getAmount() {
        return amount;
    }

    public String getCalculatedAmount() {
        return calculatedAmount;
    }

    /**
     * Overrides Model's getCompanyId with this ride's own companyId field.
     */
    @Override
    public String getCompanyId() {
        return companyId;
    }

    public String getCouponDiscount() {
        return couponDiscount;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getCurrency() {
        return currency;
    }

    public Address getDeparture() {
        return departure;
    }

    public Address getDestination() {
        return destination;
    }

    public Driver getDriver() {
        return driver;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getForeignDispatchId() {
        return foreignDispatchId;
    }

    public String getForeignId() {
        return foreignId;
    }

    public String getNote() {
        return note;
    }

    /**
     * An unset flag reads as false (not on demand).
     */
    public boolean getOnDemand() {
        // Null-safe unboxing: returning onDemand directly would throw NullPointerException when
        // the field was never set.
        return onDemand != null && onDemand;
    }

    public Order getOrder() {
        return order;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentTrigger() {
        return paymentTrigger;
    }

    public String getRequestedDate() {
        return requestedDate;
    }

    public String getStatus() {
        return status;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCalculatedAmount(String calculatedAmount) {
        this.calculatedAmount = calculatedAmount;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCouponDiscount(String couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDeparture(Address departure) {
        this.departure = departure;
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setForeignDispatchId(String foreignDispatchId) {
        this.foreignDispatchId = foreignDispatchId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The boolean is boxed, so even false, once set, is sent rather than left out; only a
     * never-set field stays null.
     */
    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Same as setOnDemand: any int, 0 included, makes the field appear in the JSON.
     */
    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPaymentTrigger(String paymentTrigger) {
        this.paymentTrigger = paymentTrigger;
    }

    public void setRequestedDate(String requestedDate) {
        this.requestedDate = requestedDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
