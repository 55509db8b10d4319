package com.peldafen.passenger.fragments

/**
 * Posted on the fragment's handler after the camera goes idle; each run starts one geocoding
 * lookup.
 */
internal class CameraChangeRunnable(val owner: FragmentAddressMapSelection) : Runnable {

    override fun run() {
        // geocoding blocks, so the lookup runs off the main thread
        Thread(AddressLookupRunnable(this)).start()
    }
}
