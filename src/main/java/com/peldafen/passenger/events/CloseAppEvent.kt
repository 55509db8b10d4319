package com.peldafen.passenger.events

/**
 * Asks the main activity to close the app.
 */
class CloseAppEvent
