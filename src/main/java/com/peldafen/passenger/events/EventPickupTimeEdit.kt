/*
 * Carries an edited pickup time as a mutable Joda DateTime.
 */
package com.peldafen.passenger.events

import org.joda.time.DateTime

class EventPickupTimeEdit(var pickupTime: DateTime)
