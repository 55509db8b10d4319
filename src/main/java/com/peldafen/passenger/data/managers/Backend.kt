package com.peldafen.passenger.data.managers

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.events.NoNetworkEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException

/**
 * The app's REST client. Every call goes to the `backend_url` setting with the stored access token
 * as its Authorization header. A 2xx answer reaches the callback's onResponse; any other answer
 * reaches onFailure as an IOException whose message is the server's error JSON, which the callers
 * parse with Utils.fromJson(message, APIError.class). A call made with no network (the check
 * BaseActivity.isOnline makes) also posts a NoNetworkEvent on the main thread.
 */
class Backend private constructor() {

    val userManager = UserManager()
    val orderManager: OrderManager = OrderManager.getInstance()

    /**
     * Built on first use rather than when the singleton is made.
     */
    private val client: OkHttpClient by lazy { createClient() }
    private val gson = Gson()

    /**
     * Builds an HTTP client that adds the stored access token to every request.
     */
    fun createClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = Application.getPrefString(R.string.property_access_token, null)
            // The token is read again for every request, so a token stored after login applies to
            // the next call without rebuilding the client.
            val request = chain.request()
            // With no stored token the request goes out with no Authorization header. The stored
            // value is sent exactly as kept, with no scheme prefix added.
            chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", token).build())
        }
        .build()

    /** GET path */
    fun get(path: String, callback: Callback) = send("GET", url(path), null, callback)

    /** GET path/id */
    fun get(path: String, id: String?, callback: Callback) = send("GET", url(path, id), null, callback)

    /** GET path/id/action */
    fun get(path: String, id: String?, action: String, callback: Callback) =
        send("GET", url(path, id, action), null, callback)

    /** GET path?key=value, keys and values paired by position */
    fun get(path: String, keys: List<String>, values: List<String>, callback: Callback) =
        send("GET", url(path, keys = keys, values = values), null, callback)

    /** GET path/id?key=value */
    fun get(path: String, id: String?, keys: List<String>, values: List<String>, callback: Callback) =
        send("GET", url(path, id, keys = keys, values = values), null, callback)

    /** POST path with body as JSON; a String body is instead a path suffix ("id/action") with no body. */
    fun post(path: String, body: Any?, callback: Callback) =
        if (body is String) send("POST", url(path, body), null, callback)
        else send("POST", url(path), body, callback)

    /** POST path/idOrAction with body as JSON; idOrAction may itself be "id/action". */
    fun post(path: String, body: Any?, idOrAction: String?, callback: Callback) =
        send("POST", url(path, idOrAction), body, callback)

    /** POST path?key=value, keys and values paired by position, with no body */
    fun post(path: String, keys: List<String>, values: List<String>, callback: Callback) =
        send("POST", url(path, keys = keys, values = values), null, callback)

    /** POST path/id/action with body as JSON */
    fun post(path: String, body: Any?, id: String?, action: String, callback: Callback) =
        send("POST", url(path, id, action), body, callback)

    /** PATCH path/id with body as JSON; without an id, PATCH path. */
    fun patch(path: String, body: Any?, id: String?, callback: Callback) =
        send("PATCH", url(path, id), body, callback)

    /** DELETE path/id */
    fun delete(path: String, id: String?, callback: Callback) = send("DELETE", url(path, id), null, callback)

    /**
     * addPathSegments splits on "/", so a segment "42/cancel" becomes two segments. Null segments
     * are skipped, so a null id yields the path alone. Example: url("rides", "42", "cancel") gives
     * backend_url/rides/42/cancel. Values are read by the index of their key, so a values list
     * shorter than keys throws IndexOutOfBoundsException, and extra values are ignored.
     */
    private fun url(path: String, vararg segments: String?, keys: List<String> = emptyList(), values: List<String> = emptyList()): String {
        // toHttpUrl throws IllegalArgumentException when backend_url is not an http or https URL.
        val builder = Application.getSharedInstance().getString(R.string.backend_url).toHttpUrl().newBuilder()
            .addPathSegments(path)
        segments.filterNotNull().forEach { builder.addPathSegments(it) }
        keys.forEachIndexed { i, key -> builder.addQueryParameter(key, values[i]) }
        return builder.build().toString()
    }

    private fun send(method: String, url: String, body: Any?, callback: Callback) {
        // A JsonElement is already a JSON tree and is written as it stands. Other objects go
        // through Gson, which leaves null fields out.
        val json = when (body) {
            null -> null
            is JsonElement -> body.toString()
            else -> gson.toJson(body)
        }
        // OkHttp rejects a body on GET and requires one on POST and PATCH, so a call with no JSON
        // sends an empty body for those methods.
        val requestBody: RequestBody? = json?.toRequestBody(JSON)
            ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody()
        val connectivity = Application.getSharedInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This check only posts the event. The call is still enqueued, and its failure then
        // reaches onFailure.
        if (connectivity.activeNetworkInfo?.isConnectedOrConnecting != true) {
            BackgroundExecutor.executeOnMainThread { EventBus.getDefault().post(NoNetworkEvent()) }
        }
        // Both callbacks run on OkHttp's background thread, not on the main thread.
        client.newCall(Request.Builder().url(url).method(method, requestBody).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(call, e)

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    callback.onResponse(call, response)
                } else {
                    // The error response is closed here because the caller never sees it. On
                    // success the caller receives the response and must close it.
                    val message = response.use { errorJson(it) }
                    callback.onFailure(call, IOException(message))
                }
            }
        })
    }

    /** The error body as APIError JSON; a body without a statusCode gets the HTTP status. */
    private fun errorJson(response: Response): String {
        val text = response.body?.string().orEmpty()
        // When fromJson yields null, the text is wrapped as {"message": text}. An empty body takes
        // the HTTP reason phrase instead.
        val error = Utils.fromJson(text, JsonObject::class.java)
            ?: JsonObject().apply { addProperty("message", text.ifEmpty { response.message }) }
        // Example: a 404 with body {"message":"x"} becomes {"message":"x","statusCode":404}. A
        // statusCode the server sent is kept.
        if (!error.has("statusCode")) error.addProperty("statusCode", response.code)
        return error.toString()
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Kotlin's lazy is synchronized by default, so threads share one instance.
         */
        private val sDefault by lazy { Backend() }

        @JvmStatic
        fun getDefault(): Backend = sDefault
    }
}
