package com.peldafen.passenger.events

/**
 * Asks the ordering flow to go to its next step.
 */
class OrderNextEvent
