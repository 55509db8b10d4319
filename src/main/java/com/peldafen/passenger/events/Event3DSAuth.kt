package com.peldafen.passenger.events

/**
 * The answer of a 3D Secure check: the md and paRes the card issuer returned.
 */
class Event3DSAuth(val md: String?, val paRes: String?)
