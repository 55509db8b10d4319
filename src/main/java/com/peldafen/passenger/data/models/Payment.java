/*
 * Payment record for an order: amount as a string, status, creation and processing dates, the ids
 * of the company, user, order, payment data and payment method, plus embedded PaymentMethod and
 * PaymentData objects and a free-form callback map. It has plain getters and setters; save creates
 * or updates it under "payments", patching when an id is given and posting otherwise.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Callback;

public class Payment extends Model {
    private HashMap<String, Object> adyenCallback;
    private String amount;
    private String companyId;
    private Date created;
    private String foreignId;
    private String orderId;
    private String paymentDataId;
    /**
     * paymentMethod and paymentMethodId are set independently and nothing here keeps them in step;
     * the same holds for usedPaymentData and paymentDataId.
     */
    private PaymentMethod paymentMethod;
    private String paymentMethodId;
    private Date processingDate;
    private String status;
    private PaymentData usedPaymentData;
    private String userId;

    public HashMap<String, Object> getAdyenCallback() {
        return adyenCallback;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public String getCompanyId() {
        return companyId;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this payment;
     * getProcessingDate works the same way.
     */
    public Date getCreated() {
        return created;
    }

    public String getForeignId() {
        return foreignId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentDataId() {
        return paymentDataId;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public Date getProcessingDate() {
        return processingDate;
    }

    public String getStatus() {
        return status;
    }

    public PaymentData getUsedPaymentData() {
        return usedPaymentData;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void save(Callback callback, String id) {
        if (id != null) {
            Backend.getDefault().patch("payments", this, id, callback);
        } else {
            Backend.getDefault().post("payments", this, callback);
        }
    }

    public void setAdyenCallback(HashMap<String, Object> adyenCallback) {
        this.adyenCallback = adyenCallback;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentDataId(String paymentDataId) {
        this.paymentDataId = paymentDataId;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setProcessingDate(Date processingDate) {
        this.processingDate = processingDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUsedPaymentData(PaymentData usedPaymentData) {
        this.usedPaymentData = usedPaymentData;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
