package com.peldafen.passenger.events

import android.net.Uri

/**
 * The return address a payment provider opened the app with after a payment setup.
 */
class PaymentSetupCallbackEvent(val uri: Uri?)
