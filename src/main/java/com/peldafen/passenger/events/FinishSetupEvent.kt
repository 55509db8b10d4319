package com.peldafen.passenger.events

/**
 * The end of a payment-method setup: on success its data (e.g. "account" with "masked_iban" and
 * "bank"), otherwise the error.
 */
class FinishSetupEvent(val isSuccess: Boolean, val data: Map<String, Any>?, val error: Throwable?)
