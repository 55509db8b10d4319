package com.peldafen.passenger.fragments

import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.data.models.Promotion

// Gson type of the promotion list in the promotions response
internal class PromotionListType : TypeToken<java.util.ArrayList<Promotion?>?>() {
}
