package com.peldafen.passenger.events

/**
 * The device has no network connection.
 */
class NoNetworkEvent
