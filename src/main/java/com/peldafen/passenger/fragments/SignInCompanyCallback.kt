package com.peldafen.passenger.fragments

/**
 * Stores the signed-in user's company after a Google login; CompanyCallback does that job.
 */
typealias SignInCompanyCallback = CompanyCallback
