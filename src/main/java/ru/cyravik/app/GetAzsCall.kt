/*
 * Fetches fuel stations near a point with an authenticated GET and returns a deferred block that
 * runs it. The position, radius and limit go into the query string, and the reply is parsed by
 * HttpApi.parseAzsList after a status check.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import org.json.JSONObject

private class GetAzsCall(
    private val lat: Double, private val lng: Double, private val radiusKm: Int, private val limit: Int
,
    private val context: Context?,
) : Callable<List<Azs>> {
    override fun call(): List<Azs> {
        // The Doubles go in through toString, so 55.75, 37.62, radius 10 and limit 20 give
        // "?lat=55.75&lng=37.62&radius_km=10&limit=20". Very small values would be written in E
        // notation, such as 1.0E-4.
        val url =
            "${HttpApi.BASE_URL}/api/v1/azs?lat=$lat&lng=$lng" + "&radius_km=$radiusKm&limit=$limit"
        val req = HttpApi.authedBuilder(url, context).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return HttpApi.parseAzsList(JSONObject(s))
        }
    }
}

internal fun getAzsBlock(lat: Double, lng: Double, radiusKm: Int, limit: Int, context: Context?): () -> List<Azs> =
    GetAzsCall(lat, lng, radiusKm, limit, context)::call
