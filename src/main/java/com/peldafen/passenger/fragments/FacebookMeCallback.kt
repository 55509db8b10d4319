package com.peldafen.passenger.fragments

/**
 * Answer of the Graph "me" request after a Facebook login: FacebookGraphCallback logs in to the
 * backend with the Facebook id and token.
 */
internal typealias FacebookMeCallback = FacebookGraphCallback
