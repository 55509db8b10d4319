package com.peldafen.passenger.events

/**
 * Asks the active ride screen to stop polling the ride.
 */
class CancelPollerEvent
