/*
 * Creates a fuel station record with an authenticated POST and returns a deferred block that runs
 * it. The name and coordinates are always in the JSON body, while the network slug, fuel types and
 * address are added only when they carry a value. A non-success status raises
 * HttpApi.ApiException, and a successful reply comes back as a raw JSONObject.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private class CreateAzsCall(
    private val context: Context?,
    private val name: String,
    private val lat: Double,
    private val lng: Double,
    private val networkSlug: String?,
    private val fuelTypes: List<String>,
    private val address: String?,
) : Callable<JSONObject> {
    override fun call(): JSONObject {
        val body = JSONObject().apply {
            put("name", name)
            put("lat", lat)
            put("lng", lng)
            // A null, empty or whitespace-only slug leaves the key out instead of sending a blank
            // string, and the same holds for the address below.
            if (!networkSlug.isNullOrBlank()) put("network_slug", networkSlug)
            // With no fuel types the key is left out rather than sent as an empty array.
            if (fuelTypes.isNotEmpty()) put("fuel_types", JSONArray(fuelTypes))
            if (!address.isNullOrBlank()) put("address", address)
        }
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/azs", context)
            .post(body.toString().toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            // A successful response with no body becomes "", and JSONObject("") throws a
            // JSONException.
            return JSONObject(s)
        }
    }
}

internal fun createAzsBlock(context: Context?, name: String, lat: Double, lng: Double, networkSlug: String?, fuelTypes: List<String>, address: String?): () -> JSONObject =
    CreateAzsCall(context, name, lat, lng, networkSlug, fuelTypes, address)::call
