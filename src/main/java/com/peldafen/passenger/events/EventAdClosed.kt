package com.peldafen.passenger.events

/**
 * The advertisement screen was closed.
 */
class EventAdClosed
