/*
 * Loads cameras for one region id, capped by limit, through a single blocking GET. It throws
 * ApiException on a failed status and otherwise leaves parsing to Camera.listFromJson.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

/** GET /api/v1/cameras?region_id=&limit= → List<Camera> */
private class GetCamerasByRegion(
    private val regionId: Int,
    private val limit: Int,
    private val context: Context?
) : () -> List<Camera> {
    override fun invoke(): List<Camera> {
        // Same endpoint as the radius query, but it sends region_id in place of coordinates.
        val req = HttpApi.authedBuilder(
            "${HttpApi.BASE_URL}/api/v1/cameras?region_id=$regionId&limit=$limit", context
        ).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return Camera.listFromJson(JSONObject(s))
        }
    }
}

internal fun getCamerasByRegionBlock(regionId: Int, limit: Int, context: Context?): () -> List<Camera> =
    GetCamerasByRegion(regionId, limit, context)
