/*
 * Reports a traffic camera with an authenticated POST and returns a deferred block that runs it.
 * The coordinates and camera type are always sent, while the speed limit, direction and comment
 * are added only when given. A non-success status raises HttpApi.ApiException, and a success
 * returns the reply as a raw JSONObject.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private class CreateCameraCall(
    private val context: Context?,
    private val lat: Double,
    private val lng: Double,
    private val camType: String,
    private val speedLimit: Int?,
    private val direction: Int?,
    private val comment: String?,
) : Callable<JSONObject> {
    override fun call(): JSONObject {
        val body = JSONObject().apply {
            put("lat", lat)
            put("lng", lng)
            put("cam_type", camType)
            // The test is for null, not zero, so a speed limit of 0 is still sent, and the same
            // holds for direction.
            if (speedLimit != null) put("speed_limit", speedLimit)
            if (direction != null) put("direction", direction)
            // A comment that is empty or only whitespace is left out entirely.
            if (!comment.isNullOrBlank()) put("comment", comment)
        }
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/cameras", context)
            .post(body.toString().toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return JSONObject(s)
        }
    }
}

internal fun createCameraBlock(context: Context?, lat: Double, lng: Double, camType: String, speedLimit: Int?, direction: Int?, comment: String?): () -> JSONObject =
    CreateCameraCall(context, lat, lng, camType, speedLimit, direction, comment)::call
