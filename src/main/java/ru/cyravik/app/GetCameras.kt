/*
 * Loads cameras within a radius of a point. The factory captures coordinates, radius and limit,
 * and the block sends one blocking GET. It hands the JSON to Camera.listFromJson.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

/** GET /api/v1/cameras?lat=&lng=&radius_km=&limit= → List<Camera> */
private class GetCameras(
    private val lat: Double,
    private val lng: Double,
    private val radiusKm: Int,
    private val limit: Int,
    private val context: Context?
) : () -> List<Camera> {
    override fun invoke(): List<Camera> {
        // Doubles go into the query through Kotlin's toString, so 55.75 becomes "55.75", while
        // tiny values take exponent form such as 1.0E-4.
        val req = HttpApi.authedBuilder(
            "${HttpApi.BASE_URL}/api/v1/cameras?lat=$lat&lng=$lng&radius_km=$radiusKm&limit=$limit", context
        ).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return Camera.listFromJson(JSONObject(s))
        }
    }
}

internal fun getCamerasBlock(lat: Double, lng: Double, radiusKm: Int, limit: Int, context: Context?): () -> List<Camera> =
    GetCameras(lat, lng, radiusKm, limit, context)
