package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.PaymentData;

/**
 * The payment method chosen for a ride: its method id, with the stored payment data or the Stripe
 * card it uses, if any.
 */
public class PaymentDataSelectedEvent {
    /**
     * mPaymentData and mStripeMethod are each set by only one constructor. The id-only constructor
     * leaves both null.
     */
    private PaymentData mPaymentData;
    /**
     * Final, so every constructor sets it; it may still be null if the caller passes null.
     */
    private final String mPaymentmethodId;
    private com.stripe.android.model.PaymentMethod mStripeMethod;

    public PaymentDataSelectedEvent(PaymentData paymentData, String paymentmethodId) {
        mPaymentData = paymentData;
        mPaymentmethodId = paymentmethodId;
    }

    public PaymentDataSelectedEvent(String paymentmethodId) {
        mPaymentmethodId = paymentmethodId;
    }

    public PaymentDataSelectedEvent(com.stripe.android.model.PaymentMethod stripeMethod, String paymentmethodId) {
        mStripeMethod = stripeMethod;
        mPaymentmethodId = paymentmethodId;
    }

    public PaymentData getPaymentData() {
        return mPaymentData;
    }

    public String getPaymentmethodId() {
        return mPaymentmethodId;
    }

    public com.stripe.android.model.PaymentMethod getStripeMethod() {
        return mStripeMethod;
    }
}
