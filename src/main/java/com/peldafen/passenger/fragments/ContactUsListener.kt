package com.peldafen.passenger.fragments

import android.content.DialogInterface

/**
 * The "contact us" button of the blocked phone number dialog: calls the company, as
 * CallClickListener does.
 */
class ContactUsListener(callback: PhoneSubmitCallback) : DialogInterface.OnClickListener by CallClickListener
