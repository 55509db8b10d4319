package com.peldafen.passenger.events

/**
 * The result of a payment made outside the app (e.g. iDEAL): paid or not.
 */
class EventPaymentSuccessful(val isPaid: Boolean)
