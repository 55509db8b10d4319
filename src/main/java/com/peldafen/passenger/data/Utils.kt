package com.peldafen.passenger.data

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.managers.ManagerTranslations
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.Translation
import com.snappydb.SnappydbException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.joda.time.DateTime
import java.io.IOException
import java.lang.reflect.Type
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Helpers the screens share: JSON parsing, empty checks, formatting, location, the saved places
 * and the translation download.
 */
object Utils {

    private const val TAG = "Utils"
    /** SnappyDB key of the user's saved places. */
    private const val SAVED_PLACES = "saved_places"
    /** How long getTranslation waits for the download before the screen goes on without it. */
    private const val TRANSLATION_WAIT_MS = 5000L

    /**
     * Skips the fields of APIError that are no JSON data: those of its exception base and its OkHttp
     * response.
     */
    private val gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        // Matching on the declaring class for Throwable still reads the fields APIError declares
        // itself.
        override fun shouldSkipField(f: FieldAttributes) =
            f.declaringClass == Throwable::class.java || f.declaredClass == Response::class.java

        override fun shouldSkipClass(clazz: Class<*>) = false
    }).create()

    /**
     * Parses json into cls; null for null or unparsable input, such as an exception message that
     * is no error JSON.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T? = try {
        // Null input gives null without throwing. A JsonSyntaxException is a JsonParseException,
        // so malformed text lands in the catch.
        gson.fromJson(json, cls)
    } catch (e: JsonParseException) {
        null
    }

    /**
     * Parses json into a generic type such as a TypeToken's; null for null or unparsable input.
     * Java calls it as fromJson and gets the type it assigns to.
     */
    @JvmStatic
    @JvmName("fromJson")
    fun <T> fromJsonAs(json: String?, type: Type): T? = try {
        gson.fromJson<T>(json, type)
    } catch (e: JsonParseException) {
        null
    }

    /**
     * fromJson for Kotlin callers, who cast the result to the type they parse.
     */
    @JvmSynthetic
    @JvmName("fromJsonAny")
    fun fromJson(json: String?, type: Type): Any? = fromJsonAs<Any>(json, type)

    /**
     * True for null, an empty text, an empty collection or map, and the number 0 (such as a
     * resource id that was not found).
     */
    @JvmStatic
    fun isNull(value: Any?): Boolean = when (value) {
        // -0.0 counts as zero and NaN does not. A Boolean or other object is never empty.
        null -> true
        is CharSequence -> value.isEmpty()
        is Collection<*> -> value.isEmpty()
        is Map<*, *> -> value.isEmpty()
        is Number -> value.toDouble() == 0.0
        else -> false
    }

    /**
     * The amount in whole currency units as a price in the device locale, e.g. "€ 12,50".
     */
    @JvmStatic
    fun priceFormat(amount: Float, currencyCode: String?): String {
        // Without a code, the locale's own currency is used. An unknown code makes
        // Currency.getInstance throw IllegalArgumentException.
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        if (!isNull(currencyCode)) format.currency = Currency.getInstance(currencyCode)
        // The float is widened first, e.g. 12.1f becomes 12.100000381…. The currency's two digits
        // round it back to 12,10.
        return format.format(amount.toDouble())
    }

    /**
     * Uses the system display metrics, e.g. 10 dp at density 2.625 gives 26.25, rounded to 26 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    /**
     * The text with its first letter upper-cased; null stays null.
     */
    @JvmStatic
    fun capitaliseString(text: String?): String? =
        if (text.isNullOrEmpty()) text else text.substring(0, 1).uppercase(Locale.getDefault()) + text.substring(1)

    @JvmStatic
    fun logFireBaseEvent(name: String, params: Bundle) {
        // Does nothing while analytics is not set up.
        Application.sFirebaseAnalytics?.logEvent(name, params)
    }

    @JvmStatic
    val locationService: FusedLocationProviderClient
        get() = LocationServices.getFusedLocationProviderClient(Application.getSharedInstance())

    /**
     * An ISO date from the backend in the device's time zone.
     */
    @JvmStatic
    fun getReadableTime(isoDate: String?): DateTime = DateTime(isoDate)

    /**
     * The user's saved places, in the order they were saved.
     */
    @JvmStatic
    fun getSavedPlaces(): ArrayList<Address> = try {
        @Suppress("UNCHECKED_CAST")
        Application.snappyDB.get(SAVED_PLACES, ArrayList::class.java) as? ArrayList<Address> ?: ArrayList()
    } catch (e: SnappydbException) {
        ArrayList()
    }

    /**
     * Adds the place, or replaces the one at editPosition.
     */
    @JvmStatic
    fun savePlace(place: Address?, editPosition: Int?) {
        // A null place is ignored.
        val saved = place ?: return
        val places = getSavedPlaces()
        // An editPosition outside the list appends instead, e.g. 5 in a three-place list adds a
        // fourth.
        if (editPosition != null && editPosition in places.indices) places[editPosition] = saved else places.add(saved)
        storeSavedPlaces(places)
    }

    @JvmStatic
    fun removeSavedPlace(position: Int) {
        val places = getSavedPlaces()
        // A position outside the list changes nothing.
        if (position in places.indices) {
            places.removeAt(position)
            storeSavedPlaces(places)
        }
    }

    /**
     * A failed write is only logged; the change is then lost at the next read.
     */
    private fun storeSavedPlaces(places: ArrayList<Address>) {
        try {
            Application.snappyDB.put(SAVED_PLACES, places)
        } catch (e: SnappydbException) {
            Log.e(TAG, "storeSavedPlaces", e)
        }
    }

    /**
     * Downloads the translation tables ({"default": {key: text}, "nl": {...}}) into
     * ManagerTranslations, waiting a few seconds for them so the screen being built can use them.
     */
    @JvmStatic
    fun getTranslation(context: Context, client: OkHttpClient) {
        // backend_url must end with "/", because "translations" is appended directly.
        val request = Request.Builder().url(context.getString(R.string.backend_url) + "translations").build()
        // A separate thread, so join can bound the wait on the blocking call.
        val download = Thread {
            try {
                client.newCall(request).execute().use { response ->
                    val tables: HashMap<String, Translation>? =
                        fromJsonAs(response.body?.string(), object : TypeToken<HashMap<String, Translation>>() {}.type)
                    // A failed or unparsable download keeps the tables already set.
                    if (response.isSuccessful && tables != null) ManagerTranslations.getInstance().setTranslations(tables)
                }
            } catch (e: IOException) {
                Log.e(TAG, "getTranslation", e)
            }
        }
        download.start()
        try {
            // After the timeout the download keeps running and may still set the tables later.
            download.join(TRANSLATION_WAIT_MS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that catching cleared.
            Thread.currentThread().interrupt()
        }
    }
}
