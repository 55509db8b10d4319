package com.peldafen.passenger.fragments

import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.data.models.VehicleType

// Gson type of the vehicle type list in the ride response
internal class VehicleTypeListType : TypeToken<java.util.ArrayList<VehicleType?>?>() {
}
