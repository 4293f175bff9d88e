/*
 * Fetches fuel stations for one region with an authenticated GET and returns a deferred block that
 * runs it. HttpApi.parseAzsList turns the reply into a list of Azs, after a non-success status has
 * raised HttpApi.ApiException.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import org.json.JSONObject

private class GetAzsByRegionCall(
    private val regionId: Int, private val limit: Int, private val context: Context?,
) : Callable<List<Azs>> {
    override fun call(): List<Azs> {
        // The integers need no escaping, so regionId 77 and limit 50 give
        // ".../api/v1/azs?region_id=77&limit=50".
        val url = "${HttpApi.BASE_URL}/api/v1/azs?region_id=$regionId&limit=$limit"
        val req = HttpApi.authedBuilder(url, context).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return HttpApi.parseAzsList(JSONObject(s))
        }
    }
}

internal fun getAzsByRegionBlock(regionId: Int, limit: Int, context: Context?): () -> List<Azs> =
    GetAzsByRegionCall(regionId, limit, context)::call
