package com.peldafen.passenger.fragments

/**
 * The Facebook login callback that LoginFragment registers in onCreate: FacebookLoginCallback.
 */
typealias LoginFragmentOnCreateCallback = FacebookLoginCallback
